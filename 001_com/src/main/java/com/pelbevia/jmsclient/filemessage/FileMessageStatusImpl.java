package com.pelbevia.jmsclient.filemessage;

import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.tmqi.jmsclient.FileMessageStatus;

/**
 * Progress of one file transfer. The fields are volatile so that a polling thread sees the
 * transferring thread's latest writes without locking.
 */
class FileMessageStatusImpl implements FileMessageStatus{
	//the snapshot of sending this file
	private volatile double snapshot;
	//the max value to the snapshot
	private final double maxValue;
	//the messageId(primary key) of message
	private final MessageId messageId;
	//is there a file is sent (including send,transfer) 
	private volatile boolean isFileTransporting;

	protected FileMessageStatusImpl(double maxValue,MessageId messageId){
		this.maxValue=maxValue;
		this.messageId=messageId;
		this.isFileTransporting=true;
	}
	
	protected void updatePercentage(double snapshot){
		this.snapshot=snapshot;
	}
	
	/**
	 * The flag is cleared before notifyAll, so woken waiters already see false.
	 */
	protected void cleanStatus(){
		this.isFileTransporting=false;
		synchronized (this) {
			notifyAll();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelbevia.tmqi.jmsclient.FileMessageStatus#getFileProgressPercentage()
	 */
	@Override
	public int getFileProgressPercentage(){
		// For example, 512 of 2048 gives 25. A maxValue of zero with no progress gives NaN, which
		// casts to 0.
		double result= snapshot / maxValue;
		return (int) (result*100);
	}
	
	/* (non-Javadoc)
	 * @see com.pelbevia.tmqi.jmsclient.FileMessageStatus#getMessageId()
	 */
	@Override
	public MessageId getMessageId() {
		return messageId;
	}
	
	/* (non-Javadoc)
	 * @see com.pelbevia.tmqi.jmsclient.FileMessageStatus#isFileTransporting()
	 */
	@Override
	public boolean isFileTransporting(){
		return isFileTransporting;
	}
}
