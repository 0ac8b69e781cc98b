/*
 * Queue session for the cluster client that hands out QueueClusterReceiver and QueueClusterSender
 * objects bound to itself. Receivers are always created with noLocal false, with or without a
 * selector, and the same object serves as both the plain and the XA queue session.
 */
package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

public class QueueClusterSessionImpl
			extends ClusterSessionImpl
			implements QueueSession,XAQueueSession {


	public QueueClusterSessionImpl(ClusterConnectionImpl clusterConnection, int sessiontype) {
		super(clusterConnection,sessiontype);
	}

	public QueueClusterSessionImpl(ClusterConnectionImpl clusterConnection, int sessiontype,
			boolean transacted, boolean xaconn) throws JMSException {
		super(clusterConnection, sessiontype, transacted, xaconn);
	}

	@Override
	public QueueReceiver createReceiver(Queue queue)
			throws JMSException {
		// A null selector follows the JMS meaning of no message filtering.
		return new QueueClusterReceiver(this, queue, null, false);
	}

	@Override
	public QueueSender createSender(Queue queue) throws JMSException {
		
		return new  QueueClusterSender(this,queue);
	}

	@Override
	public QueueReceiver createReceiver(Queue queue, String messageSelector)
			throws JMSException {
		return new QueueClusterReceiver(this, queue, messageSelector, false);
	}

	@Override
	public QueueSession getQueueSession() throws JMSException {
		// The class itself implements QueueSession, so no separate wrapped session is returned.
		return this;
	}
}
