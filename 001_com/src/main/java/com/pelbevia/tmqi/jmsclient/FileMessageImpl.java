/*
 * Carries a file name as the message body under packet type 7. setMessageBodyToPacket encodes the
 * name as UTF-8 bytes for sending. getMessageBodyFromPacket decodes the body back into the name
 * and moves the rename flag from the message properties into a field.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.FileMessage;

import java.io.PrintStream;

import javax.jms.JMSException;

public class FileMessageImpl extends MessageImpl implements FileMessage
{
	private String file = null;
	private boolean renameFlag = false;

	public FileMessageImpl(int protocolType) throws JMSException
	{
		super(protocolType);
		setPacketType(7);	// file message packet type
	}

	public FileMessageImpl(String fileName, int protocolType) throws JMSException
	{
		super(protocolType);
		this.file = fileName;
		setPacketType(7);	// file message packet type
	}

	public void setMessageBodyToPacket() throws JMSException
	{
		// With no file name set, the body is left as it is rather than being overwritten.
		if (file == null)
		{
			return;
		}
		
		try
		{
			setMessageBody(file.getBytes("UTF8"));
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e, "C4014");
		}
	}

	public void getMessageBodyFromPacket() throws JMSException
	{
		try
		{
			byte[] value = getMessageBody();
			if (value != null)
			{
				file = new String(value,"UTF8");
			}
			
			renameFlag = getBooleanProperty("JMS_TONG_RENAME_FLAG");
			// The flag is kept in renameFlag and removed from the properties, so isRenamed reports
			// it and it no longer shows up as an ordinary property.
			properties.remove("JMS_TONG_RENAME_FLAG");
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e, "C4015");
		}
	}

	public String getFile()
	{ 
		return file; 
	}

	public void setFile(String fileName) throws JMSException
	{ 
		checkMessageAccess();
		file = fileName; 
	}
	
	public boolean isRenamed()
	{
		return renameFlag;
	}

	public String toString()
	{
		return "\nFile:\t" + file + super.toString();
	}
	
	public void dump(PrintStream  out)
	{		
	}
}
