/*
 * Sends a file-backed JMS message in two phases. First it builds a FileInfo command describing the
 * file, its properties and its destination, sends it and waits for the broker's reply, which
 * supplies the piece size, message index and resume position. Then a FileSenderHandler streams the
 * file content, unless the file is empty or handler.isLocalFile is set. For retransfer, a locked
 * record file stores the message id and index so a later send of the same file can resume. Content
 * errors arrive through exitWithError. The finally block of sendFileMessage releases every
 * resource, whether the send succeeded or failed.
 */
package com.pelbevia.jmsclient.filemessage;

import com.pelbevia.jms.FileMessage;
import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.DataArrayResponse;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.ExceptionResponse;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.command.IntegerInfo;
import com.pelbevia.remote.protocol.command.LocalTransactionId;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.tmqi.Destination;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;
import com.pelbevia.tmqi.util.MD5;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;

import javax.jms.JMSException;

public class FileMessageSender {
	static Logger logger = LoggerFactory.getLogger(FileMessageSender.class);
	private static final String RETRANSFER_FLAG = "JMS_TONG_Retransfer";
	private static final String REC_FILENAME = "JMS_TONG_RecFileName";
	private static final String REMOVEFILE_FLAG = "JMS_TONG_Removefile";
	private static final int REMOVE_FLAG = 1;
	/**
	 * Bit 1 (REMOVE_FLAG) marks remove-file and bit 2 marks retransfer; createFileInfo rebuilds
	 * both bits on every call.
	 */
	private int bitFlags = 0;
	/**
	 * Defaults to 4096 until the first entry of a DataArrayResponse to the file info replaces it.
	 */
	protected int pieceSize = 4096;
	protected int resumePos; 
	protected int pktSize;
	protected int msgInfoSize;
	protected TlqRemoteProtocolHandler handler; 
	/**
	 * Created and initialised before the file info is sent, so a failure to open the content ends
	 * the send before the broker is contacted.
	 */
	FileSenderHandler sender = null;
	protected boolean hasError = false;
	protected File file;
	protected Throwable error;
	protected ProducerId producerId;
	public MessageProducerImpl producer;
	public FileInfo fileInfo;
	/**
	 * Stays 0 when handler.isLocalFile is set, because sendFileMessage reads the length only for
	 * remote sends.
	 */
	private long fileSize;
	private boolean removeFile;

	/**
	 * True when an existing record file held a previous message id; createFileInfo then reuses
	 * msgid and msgIdx instead of building a fresh message.
	 */
	private boolean resend;
	/**
	 * Taken from the JMS_TONG_RecFileName property; if that is absent on a remote send,
	 * createFileInfo sets it to the bare file name.
	 */
	private String fixedFilename;
	private boolean retransfer;
	private FileChannel channel;
	private RandomAccessFile rafile;
	private File recFile;
	private FileInfoMarshaller marshall;
	private int propSize;
	private int msgIdx;
	private Runnable[] threads;
	protected MessageId msgid;
	private FileLock lock;

	public FileMessageSender(TlqRemoteProtocolHandler handler) {
		this.handler = handler;
		this.init();
	}

	private void init() {
		marshall = new FileInfoMarshaller();
		
		// Integer.parseInt throws NumberFormatException if either connection property is missing
		// or not numeric, so construction fails.
		pktSize = Integer.parseInt(handler.connection.getTrimmedProperty("tmqiPartialMessageSize"));
		msgInfoSize = Integer.parseInt(handler.connection.getTrimmedProperty("tmqiTlqMessageInfoSize"));
	}

	/**
	 * The message must be a FileMessage, because it is cast without a check. The three control
	 * properties are read before any network traffic, so they decide retransfer, file removal and
	 * the receiver-side name for the whole send.
	 */
	public void sendFileMessage(MessageImpl msg, DataOutputStream os, MessageId msgid,OpenWireFormat wireFormat, boolean needAck,MessageProducerImpl producer) throws JMSException {
		this.msgid=msgid;
		this.producerId=msgid.getProducerId();
		this.producer=producer;
		String filename = ((FileMessage) msg).getFile();
		File file = new File(filename);
		if (!file.exists())	throw new JMSException("File does not exists!");
		this.file=file;
		if(!this.handler.isLocalFile)
			this.fileSize = file.length();
	
		this.removeFile=msg.getBooleanProperty(REMOVEFILE_FLAG);	
		this.fixedFilename = msg.getStringProperty(REC_FILENAME); 
		this.retransfer=msg.getBooleanProperty(RETRANSFER_FLAG);	
		
		try {
			// Retransfer bookkeeping only applies to remote sends; a local-file send ignores
			// JMS_TONG_Retransfer.
			boolean retransterFlag=(!this.handler.isLocalFile)&&this.retransfer;
			if (retransterFlag) { 
				this.parpareForRetransfer(msg);
			} 
			// this.msgid may have been replaced by an id restored from the record file, so this
			// stamps the current producer onto it.
			this.msgid.setProducerId(msgid.getProducerId());
			try{			
				this.sender=new FileSenderHandler(0,fileSize,0,this);
				sender.init();
			}catch (Exception e) {
				logger.error("init file error ",e);
				JMSException ex=new JMSException(e.getMessage());
				ex.setLinkedException(e);
				throw ex;
			}
			this.sendFileInfo(msg, os,msgid, wireFormat);
			// Written only after sendFileInfo, so the record holds the message index the broker
			// just returned.
			if (retransterFlag)
				this.recordToFile();
			if (!(fileSize == 0 || this.handler.isLocalFile)) {				
				this.sendFileContent(os,this.msgid, wireFormat, this.handler, needAck); 
			} 
		} catch (JMSException e) {
			logger.warn("send file error ,{}",e);
			throw e;
		}finally{
			try {
				if (this.lock != null) 
					this.lock.release();				
			} catch (IOException e) {
				e.printStackTrace();
			}	
			try {
				if (this.channel != null)
					channel.close();				
			} catch (Exception e) {
			}
			try {
				if (this.rafile != null)
					this.rafile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// After a content error the record file is kept, so a later retransfer can resume.
				// The source file is deleted only for remote, non-transacted sends that asked for
				// removal.
				if (!this.hasError){					
					if (this.recFile!=null)
						this.recFile.delete();				
					if ((this.removeFile) && (!this.handler.isLocalFile)&&(!this.producer.getSession().isTransacted))
						file.delete();
				}
			} catch (Exception e) {
			}
			if(this.sender!=null)
				this.sender.close();
			if (fileInfo != null) {
				fileInfo.setFileSize(fileSize);
				fileInfo.setPropSize(propSize);
			}
		}
	}

	/**
	 * A FileInfo is rebuilt on each pass, so every attempt gets a fresh command id from
	 * handler.getNextAckID.
	 */
	private void sendFileInfo(MessageImpl msg, DataOutputStream os,MessageId msgid, OpenWireFormat wireFormat) throws JMSException {
		while (true) {
			FileInfo info = createFileInfo(msg, msgid, this.handler, this.producer);
			fileInfo=info;
			Command response = sendFileInfo(os, this.handler, wireFormat);

			// The private sendFileInfo returns null when sending or waiting for the ack threw and
			// ExceptionHandler did not rethrow; the loop then stops without reply data.
			if (response == null) {
				break;
			}
					
			if (response instanceof DataArrayResponse) {
				DataStructure[] data = ((DataArrayResponse) response).getData();
				// The reply carries three IntegerInfo entries in order: piece size, message index
				// and resume position.
				pieceSize = ((IntegerInfo) data[0]).getInfo();
				msgIdx = ((IntegerInfo) data[1]).getInfo();
				resumePos = ((IntegerInfo) data[2]).getInfo();
				
				logger.trace("pieceSize={}, msgIdx={}, resumePos={}", new Object[]{new Integer(pieceSize), new Integer(msgIdx), new Integer(resumePos)});
				break;
			} else if (response instanceof ExceptionResponse) {
				ExceptionResponse ex = (ExceptionResponse) response;
				String error = ex.getException().getMessage();
				// On this error text, resend is cleared and the loop retries, so the next FileInfo
				// carries the new message id and full properties instead of a resume request.
				if (error.indexOf("errorCode:[2123]") >= 0) {
					this.resend = false;
					continue;
				} 
				throw new JMSException(error);
					
			}
			logger.error("Unknown response {}", response);
			break;
		}
		msg.getPacket().setMessageID(this.fileInfo.getMessageId().getValue());
	}

	/**
	 * The layout is the message id string in UTF-8 at offset 0, followed by the 4-byte index;
	 * parpareForRetransfer reads it back as 32 id bytes, then 4 index bytes.
	 */
	private void recordToFile() {		
		try {
			this.rafile.seek(0);
			this.rafile.write(this.msgid.toString().getBytes("UTF8"));
			this.rafile.write(TlqKnlMessagePropertiesUtil.parseInt(this.msgIdx));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			logger.error(e.getMessage() + "rafile write messageid error");
			e.printStackTrace();
		}
	}

	/**
	 * The record name mixes path, broker address, destination name and last-modified time. For
	 * example, a.txt becomes a.txt_<md5>.msg under FILEMSG_CONF_DIR, so changing any of those
	 * inputs starts a fresh send.
	 */
	private void parpareForRetransfer(MessageImpl msg) throws JMSException {		
		String name = this.file.getName();
		String path = this.file.getAbsolutePath();
		String fileName = name + "_"+MD5.getMD5String(path + handler.connection.getBrokerAddress() + ((Destination) msg.getJMSDestination()).getName() + this.file.lastModified()) + ".msg";
		this.recFile = new File(TlqRemoteProtocolHandler.FILEMSG_CONF_DIR + File.separator + fileName);
			
		this.rafile = null;
		if (this.recFile.exists()) {
			try {
				this.rafile = new RandomAccessFile(this.recFile, "rw");				
				byte[] id = new byte[32];
				this.rafile.read(id);
				// A new byte array is all zeros, so a record with nothing written, or an empty
				// one, leaves id[0] at 0 and the send starts from scratch.
				if (id[0] == 0){
					this.resend = false;
				}else{
					String srcId = new String(id, "UTF8");
					this.msgid = new MessageId(srcId);
					byte[] idx = new byte[4];
					this.rafile.read(idx);
					this.msgIdx = TlqKnlMessagePropertiesUtil.parseInteger(idx);
					this.resend = true;
				}				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				logger.error(e.getMessage() + "rafile read messageId error");
				e.printStackTrace();
			}
		} else {
			try {
				this.recFile.createNewFile();
				this.rafile = new RandomAccessFile(this.recFile, "rw");
			} catch (IOException e) {
				JMSException jmse = new JMSException("create record file error" + this.recFile.getName());
				jmse.initCause(e);
				throw jmse;
			}
		}
		try {
			this.channel = this.rafile.getChannel();
			// tryLock does not block; it returns null while another process holds the record, and
			// the send is then refused.
			this.lock = this.channel.tryLock();
			if (this.lock == null)
				throw new JMSException("File is snding now!");
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			logger.warn("send file error", e1);
			throw new JMSException("File is snding now!");
		}		
	}

	
	/**
	 * The sender reports failures through exitWithError rather than by throwing, so hasError is
	 * checked after handle returns. A SocketException also closes the connection before the
	 * JMSException is thrown.
	 */
	private void sendFileContent(DataOutputStream os,MessageId msgid, OpenWireFormat wireFormat,
			TlqRemoteProtocolHandler handler, boolean needAck ) throws JMSException {
		int i=0;
		sender.handle(os, msgid, wireFormat, handler, needAck);
        if (hasError) {
			JMSException ex = new JMSException(error.getMessage());
			ex.initCause(this.error);
			if(this.error instanceof SocketException)
					this.handler.connection.close();
			throw ex;
		} 
	}

	private Command sendFileInfo(DataOutputStream os,
			TlqRemoteProtocolHandler handler, OpenWireFormat wireFormat)throws JMSException {
		// The command id doubles as the ack key. It is removed from the connection's ack table in
		// finally, whether or not an ack arrived.
		Long ackId = new Long(this.fileInfo.getCommandId());
		try {
			AckQueue tmpQ = new AckQueue(true, 1);
			TlqRemoteReadWritePacket ack = null;			
			this.fileInfo.setProducerId(this.producerId);
			this.marshall.sendWithPartial(os, wireFormat, this, true, tmpQ, ackId);
			ack = TlqRemoteProtocolHandler.waitForAck(handler, ackId, tmpQ);
			return ack.getCommand();
		} catch(Exception e ){
			
			e.printStackTrace();
		    // Any failure is passed to ExceptionHandler with code C4001; null is returned only if
		    // that call does not throw.
		    ExceptionHandler.handleException(e, "C4001", true);
			 return null;
		}finally {
			handler.connection.removeFromAckQTable(ackId);
			
		}
	}

	
	private FileInfo createFileInfo(MessageImpl msg, MessageId newMsgId, TlqRemoteProtocolHandler handler,MessageProducerImpl producer) throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) msg.getPacket();
		FileInfo info = new FileInfo();
		info.setCommandId(handler.getNextAckID().intValue());
		info.setFileSize(this.fileSize);
		// Example: retransfer true and removeFile false give bitFlags 2; both true give 3.
		if(retransfer)
			bitFlags |= 2;
		else
			bitFlags &= ~2;	
		if(removeFile)
			bitFlags |= REMOVE_FLAG;
		else
			bitFlags &= ~REMOVE_FLAG;
		info.setFlag(bitFlags);
		
		info.setUsrContext(TlqRemoteProtocolHandler.getUsrContextFromMessage(msg));
			String filename=null;
			if(handler.isLocalFile){
				filename = ((FileMessage) msg).getFile();
			}else{
				filename = genSampleFileName(((FileMessage) msg).getFile());
				if (this.fixedFilename == null)
					this.fixedFilename = filename;
			}			
			// For a remote send of /tmp/a.txt with no property set, the field becomes "a.txt"
			// "a.txt". For a local send with no property, it is the full quoted path alone.
			if (this.fixedFilename == null) {
				info.setFileName("\"" + filename + "\"");
			} else {
				info.setFileName("\"" + filename + "\" \"" + this.fixedFilename + "\"");
			}		
		    // The packet's transaction id is narrowed to int for the LocalTransactionId.
		    info.setTransactionId(new LocalTransactionId(handler.connectionId, (int)(msg.getPacket().getTransactionID())));
			Destination dest = (Destination) msg.getJMSDestination();
			info.setDestination(com.pelbevia.remote.protocol.command.Destination
							.createDestination(dest.getName(), handler.getDestinationType(dest)));
	
		// A resume sends only the stored id and index; properties and headers are not repeated.
		if (resend) {
			info.setResume(true);
			info.setMessageId(this.msgid);
			info.setMsgIdx(this.msgIdx);
		} else {
			this.msgid = newMsgId;
			JMQByteArrayOutputStream os = new JMQByteArrayOutputStream(new byte[130]);
			Hashtable properties = null;
			try {
				properties = pkt.getProperties();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			if (properties != null) {
				// The three control properties are stripped first, so they are not marshalled into
				// what the receiver sees.
				removeExtraInfoproperties(properties);			
				TlqKnlMessagePropertiesUtil.getByte(properties, os);				
				this.propSize = os.getCount();
				
				// The buffer may have grown past 130 bytes or hold spare room, so exactly
				// getCount() bytes are copied and recorded as propSize.
				byte[] prop = new byte[this.propSize];
				System.arraycopy(os.getBuf(), 0, prop, 0, os.getCount());
				info.setMarshalledProperties(prop);					
				info.setPropSize(this.propSize);					
				info.setPropNum(properties.size());
			}
			
			info.setMessageId(newMsgId);
			info.setPersistent(msg.getPacket().getPersistent());
			info.setCorrelationId(msg.getJMSCorrelationID());			
			info.setExpiration(msg.getPacket().getTimeToLive());		
			info.setPriority((byte)producer.getPriority());			
			info.setTimestamp(msg.getJMSTimestamp());
			info.setType(msg.getJMSType());			
			info.setPieceSize(this.pieceSize);			
			info.setResponseRequired(true);			
			info.setLast(true);
			info.setProducerId(newMsgId.getProducerId());
		}
		return info;
	}

	private void removeExtraInfoproperties(Hashtable properties) {		
		properties.remove(REC_FILENAME);
		properties.remove(REMOVEFILE_FLAG);
		properties.remove(RETRANSFER_FLAG);		
	}

	/**
	 * Cuts at the last slash or backslash, whichever comes later. For example, C:\dir/sub\a.txt
	 * gives a.txt, and a name with neither separator is returned unchanged.
	 */
	public static String genSampleFileName(String name) {
		int index = name.lastIndexOf("/");
		int index1 = name.lastIndexOf("\\");
		index = index < index1 ? index1 : index;
		if (index == -1)
			return name;
	
		return name.substring(index + 1);		
	}

	/**
	 * Only records the failure; sendFileContent turns it into a JMSException once the content
	 * handler returns.
	 */
	protected void exitWithError(Throwable error) {
		this.error = error;
		this.hasError = true;
	}
}
