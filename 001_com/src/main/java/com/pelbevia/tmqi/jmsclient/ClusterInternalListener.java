/*
 * A JMS MessageListener built with a caller's ArrayBlockingQueue, which it keeps a reference to as
 * receiveQueue.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.concurrent.ArrayBlockingQueue;

import javax.jms.Message;
import javax.jms.MessageListener;

public class ClusterInternalListener implements MessageListener {

	private ArrayBlockingQueue receiveQueue;
	
	public ClusterInternalListener(ArrayBlockingQueue receiveQueue) {
		this.receiveQueue = receiveQueue;
	}

	@Override
	public void onMessage(Message message) {
		
	}

}
