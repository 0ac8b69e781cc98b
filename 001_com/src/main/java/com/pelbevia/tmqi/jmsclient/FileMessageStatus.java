package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.remote.protocol.command.MessageId;

/**
 * Reports the transfer state of one file message, identified by its MessageId.
 */
public interface FileMessageStatus
{
	/**
	 *  Returns whether the file in the FileMessage is transporting.
     */
	boolean isFileTransporting();
	
	/**
	 *  Returns the file transport process percent of a FileMessage.
     */
	int getFileProgressPercentage();
	
	/**
	 * Returns the MessageID of the FileMessage about to be transported. 
     */
	MessageId getMessageId();
}
