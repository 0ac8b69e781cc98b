/*
 * Runnable and MessageListener bound to one ClusterConnection; run only walks from the connection
 * to its factory's support and consumer without using the results, and onMessage ignores each
 * message.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import javax.jms.Message;
import javax.jms.MessageListener;

public class ConsumerThread implements Runnable,MessageListener {

	Logger logger = LoggerFactory.getLogger(ConsumerThread.class);
	private ClusterConnection clusterConnection;

	public ConsumerThread(ClusterConnection clusterConnection) {
		this.clusterConnection = clusterConnection;
	}

	public void run() {
		clusterConnection
				.getConnectionFactory().getClusterQueueSupport()
				.getClusterQueueConsumer();
		clusterConnection
				.getConnectionFactory().getClusterQueueSupport();
	}

	public void onMessage(Message msg) {
	}
}
