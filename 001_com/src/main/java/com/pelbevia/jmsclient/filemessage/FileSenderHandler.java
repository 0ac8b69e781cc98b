/*
 * Sends one byte range of a file, from startPos up to but not including endPos, as a series of
 * FileContent commands of at most sender.pieceSize bytes each. Sending can resume partway through
 * the range at sender.resumePos pieces. init must run before handle because it opens the file that
 * handle seeks and reads. For each piece, handle checks for an interrupt, reads the bytes and
 * waits on the producer window. It then writes the command, adds the piece size to the window
 * usage and checks for send errors. Any failure is passed to sender.exitWithError rather than
 * thrown, and the finally block always closes the file and clears the progress snapshot.
 */
package com.pelbevia.jmsclient.filemessage;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.FileContent;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.jms.JMSException;

public class FileSenderHandler{
	
	static Logger                   logger=LoggerFactory.getLogger(FileSenderHandler.class);
	private long                    startPos,endPos,offset;
	private RandomAccessFile        raf;
	private int                     threadNum;
	private int                     status;
	private FileMessageSender       sender;
	
	public FileSenderHandler(long startPos,long endPos,int threadNum,FileMessageSender sender){
		this.startPos=startPos;
		this.endPos=endPos;
		this.threadNum=threadNum;
		this.sender=sender;
	}
	
	public void init() throws Exception{
		// An endPos of 0 means the range is empty, so no file is opened.
		if(!sender.handler.isLocalFile&& endPos!=0) //如果文件在远程 并且 允许实际发送，那么获得raf 
			raf=new RandomAccessFile(sender.file,"r");
	}
	
	public void handle(DataOutputStream os,MessageId msgid,OpenWireFormat wireFormat,TlqRemoteProtocolHandler handler,boolean needAck) throws JMSException {
		
		Long                   ackid=handler.getNextAckID();
		FileMessageStatusImpl  snapshotImpl=new FileMessageStatusImpl(endPos, msgid);
		sender.producer.setFileProgressSnapshot(snapshotImpl);
		
		try{
			// Skips the pieces already sent. For example, startPos 1000, resumePos 2 and pieceSize
			// 512 give pos 2024.
			long pos=startPos+sender.resumePos*sender.pieceSize;
			snapshotImpl.updatePercentage(pos);
			offset=pos;
			raf.seek(pos);
			
			// The piece index continues from the resume point, so the receiver sees the same
			// numbering as in an uninterrupted send.
			int       currentIndex=sender.resumePos;
			AckQueue  tmpQ = null;
			// A single ack queue keyed by ackid serves every piece in this range, because every
			// piece carries the same command id.
			if(needAck){
				tmpQ = new AckQueue(true, 1);
				handler.connection.addToAckQTable(ackid, tmpQ);
			}
			
			while(offset<endPos){
				// The producer's requested interrupt id is compared byte by byte with this
				// message's id, so only this message stops.
				if(sender.producer.getWantInterruptMessage()!=null && Arrays.equals(sender.producer.getWantInterruptMessage().getByteValue(), msgid.getByteValue())){
					throw new JMSException("interrupt sending");
				}
				long    remain=endPos-offset;
				// The final piece may be shorter than pieceSize. For example, endPos 3000, offset
				// 2560 and pieceSize 512 leave remain 440, so 440 bytes are sent.
				long    sendSize = (remain>sender.pieceSize?sender.pieceSize:remain);
				byte[]  buf=new byte[(int)sendSize];
				raf.read(buf);
				
				sender.producer.waitForSpace(sender.producerId.getValue());
				MessageProducerImpl.ProducerState   ps=(MessageProducerImpl.ProducerState) sender.producer.producerStates.get(new Long(sender.producerId.getValue()));
				// The producer window usage, read after waiting for space, is sent as the piece's
				// sequence id.
				sendFileContent(buf,currentIndex,os,wireFormat,handler,ackid,ps.getProducerWindow().getUsage());
				sender.producer.increaseUsage(sender.producerId.getValue(),sendSize);				
				
				try{
					// Send errors are checked after every piece. Without an ack they are ignored
					// and sending continues.
					TlqRemoteProtocolHandler.handleSendError(ackid, handler);
				}catch(JMSException e){
					/** 需要确认时直接抛出异常；否则继续发送 **/
					if(needAck) throw e;
				}
				
				logger.trace("send file ,ThreadNum : {},index: {},buf size :{},offset:{},file point :{}",new Object[]{new Integer(threadNum),new Integer(currentIndex),new Long(sendSize),new Long(offset),new Long(raf.getFilePointer())});
				currentIndex++;
				offset+=sendSize;
				snapshotImpl.updatePercentage(offset);
			}
			// The ack is awaited only once, after the last piece.
			if(needAck) TlqRemoteProtocolHandler.waitForAck(handler, ackid, tmpQ);
		}catch (Exception e) {
			logger.warn("send file error :", e);
			sender.exitWithError(e);
		}finally{
			// The nested finally makes sure the file is closed even if removing the ack queue
			// throws.
			try{
			    if(needAck) handler.connection.removeFromAckQTable(ackid);
			}finally{
			   close();	
			}
			sender.producer.cleanInterrupted();
			snapshotImpl.cleanStatus();
		}
	}
	
	private void sendFileContent(byte[] buf, int piece, DataOutputStream os, OpenWireFormat format, TlqRemoteProtocolHandler handler, Long ackid, long prodcuerWindow) throws IOException, JMSException{		           
		
		FileContent  content=new FileContent();
		// The ack id is cast to int and used as the command id, which ties each piece to the ack
		// queue registered in handle.
		content.setCommandId(ackid.intValue());
		content.setFileContent(buf);
		content.setMessageId(sender.msgid);
		content.setPiece(piece);
		content.setProducerId(sender.producerId);
		content.setResponseRequired(true);
		content.setSeqId(prodcuerWindow);
		writeCommandNoReply(content,os,format,handler);
		
	}
	
	private void writeCommandNoReply(Command command,DataOutputStream os,OpenWireFormat format,TlqRemoteProtocolHandler handler) throws IOException, JMSException {		
		// Marshalling and flushing under the handler lock keeps this command's bytes from mixing
		// with other writes that lock the same handler.
		synchronized(handler){
			
			format.marshal(command, os);			
			logger.trace("send a filecontent {}",command);
			os.flush();
			handler.setTimeToPing(false);
		}
	}
	
	protected synchronized void setStatus(int status) {
		if (this.status != status) {
			this.status = status;
		}
	}

	protected synchronized int getStatus() {
		return status;
	}
	
	/**
	 * Close failures are only logged, so cleanup in handle carries on.
	 */
	protected void close(){
		if(raf!=null){
			try {
				raf.close();
			} catch (IOException e) {
				logger.warn("close file  error,{}",e);
			}
		}
	}
}
