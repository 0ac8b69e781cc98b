/*
 * Pairs a received Message with the ClusterReceiver that got it and uses the receiver's notify
 * queue as a signal: alarm offers a token, setAlarm blocks for one or waits the given seconds.
 * commit and close pass through to the receiver. Before setReceiver, alarm does nothing and both
 * setAlarm forms return false.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;

public class ClusterMessage {

	private Message msg;
	private ClusterReceiver receiver;
	private ArrayBlockingQueue notifyQueue;
	
	public Message getMsg() {
		return msg;
	}
	
	public void setMsg(Message msg) {
		this.msg = msg;
	}
	
	public ClusterReceiver getReceiver() {
		return receiver;
	}
	
	public void setReceiver(ClusterReceiver receiver) {
		this.receiver = receiver;
		this.notifyQueue = receiver.getNotifyQueue();
	}

	public void alarm() {
		if (notifyQueue != null)
			notifyQueue.offer(new Object());
	}
	
	public boolean setAlarm() throws InterruptedException {
		if (notifyQueue != null) {
			notifyQueue.take();
			return true;
		}
		return false;
	}
	
	public boolean setAlarm(int seconds) throws InterruptedException {
		if (notifyQueue != null) {
			// poll returns null on timeout, so setAlarm(5) returns false if no token arrives
			// within five seconds.
			Object obj = notifyQueue.poll(seconds, TimeUnit.SECONDS);
			if (obj == null)
				return false;
			else
				return true;
		}
		return false;
	}
	
	public void commit() throws JMSException {
		if (receiver != null)
			this.receiver.commit();
	} 

	public void close() throws JMSException {
		if (receiver != null)
			this.receiver.closeConnection();
	}
	
	
}
