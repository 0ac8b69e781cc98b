/*
 * Runs on its own thread, taking messages from the support's recvMessagePriorityQueue and handing
 * each to the application listener inside the consumer's ClusterMessageListener. A null message is
 * skipped unless close was requested. In that case, or once isClosed is set, it notifies waitLock
 * and exits.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import javax.jms.Message;

public class MessageRecvDispatchThread implements Runnable {

	Logger logger = LoggerFactory.getLogger(MessageRecvDispatchThread.class);
	private ClusterQueueSupport support;
	private boolean isClosed;
	private boolean isCloseCalled;
	private Object waitLock = new Object();

	public void run() {
		Message message;
		while (!isClosed) {
			try {
				message = (Message) support.recvMessagePriorityQueue.take();
				// Because && binds tighter than ||, this reads as (null message and close
				// requested) or isClosed.
				if (message == null && isCloseCalled || isClosed) {
					synchronized (waitLock) {
						waitLock.notify();
					}
					break;
				}

				if (message == null) {
					continue;
				}
				support.getClusterQueueConsumer().getMessageListener().applicationListener
						.onMessage(message);
			} catch (InterruptedException e) {
				logger.trace("exception:", e);
			}

		}
	}

	protected MessageRecvDispatchThread(ClusterQueueSupport clusterQueueSupport) {
		this.support = clusterQueueSupport;
	}

	protected void waitClose()
			throws InterruptedException {
		isCloseCalled = true;
		if (isCloseCalled || isClosed) {
			return;
		}
		synchronized (waitLock) {
			waitLock.wait();
		}

	}

	protected void close() {
		isClosed = true;
	}

}
