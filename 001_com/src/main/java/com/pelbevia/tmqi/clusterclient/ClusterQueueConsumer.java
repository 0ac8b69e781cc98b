/*
 * Wraps a ClusterQueueSupport for receiving by passing consumer creation, listener registration
 * and closing on to the support object. When priority is requested, the constructor starts a
 * MessageRecvDispatchThread on a new named thread, and both close methods shut that thread down
 * after the support closes its consumers.
 */
package com.pelbevia.tmqi.clusterclient;

import javax.jms.JMSException;
import javax.jms.MessageListener;

public class ClusterQueueConsumer {
	private ClusterQueueSupport clusterQueueSupport;
	private ClusterMessageListener messageListener;
	private String selector;
	private boolean usePriority;
	private MessageRecvDispatchThread dispatchThread;
	protected ClusterQueueConsumer(ClusterQueueSupport clusterQueueSupport,
			String selector,boolean usePriority) throws JMSException {
		this.clusterQueueSupport = clusterQueueSupport;
		this.selector = selector;
		this.usePriority = usePriority;
		if(usePriority){
			dispatchThread = new MessageRecvDispatchThread(clusterQueueSupport);
			new Thread(dispatchThread,"Priority_dispatch_thread_"+System.currentTimeMillis()).start();
		}
	}

	protected void createConsumers() throws JMSException {
		clusterQueueSupport.createConsumers();
	}

	public void setMessageListener(MessageListener messageListener) throws JMSException {
		// The application listener is wrapped with the support and the priority flag and stored
		// before the support is asked to register its listeners.
		this.messageListener = new ClusterMessageListener(messageListener, clusterQueueSupport,usePriority);
		clusterQueueSupport.setMessageListener();
	}
	public ClusterMessageListener getMessageListener() {
		return messageListener;
	}

	protected String getSelector() {
		return selector;
	}
	/**
	 * close goes through the dispatch thread's waitClose, while closeNotWait only sets that
	 * thread's closed flag.
	 */
	public void close() throws InterruptedException {
		clusterQueueSupport.closeConsumers();
		if(dispatchThread!=null)
			dispatchThread.waitClose();
	}

	public void closeNotWait() {
		clusterQueueSupport.closeConsumers();
		if(dispatchThread!=null)
			dispatchThread.close();
	}
}
