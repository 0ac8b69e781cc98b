/*
 * Queue connection for the cluster client that serves both plain and XA queue sessions from one
 * class. Session creation is handed to ClusterConnectionImpl, and createQueueSession switches to
 * the XA path when the inherited isXAConnection flag is set.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.QueueConnection;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

public class QueueClusterConnectionImpl 
		extends ClusterConnectionImpl
		implements QueueConnection,XAQueueConnection {

	public QueueClusterConnectionImpl(ClusterConnectionFactoryImpl jmsFactoryImpl){
		super(jmsFactoryImpl);
		
	}

	@Override
	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		// On an XA connection the transacted and acknowledgeMode arguments are discarded, and the
		// cast relies on the superclass returning a QueueClusterSessionImpl.
		if(isXAConnection){
			return (QueueClusterSessionImpl)super.createXAQueueSession();
		}
		return super.createQueueSession(transacted, acknowledgeMode);
	}

	@Override
	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return null;
	}

	@Override
	public QueueSession createQueueSession(int acknowledgeMode)
			throws JMSException {
		// The single-argument form asks for a non-transacted session and still takes the XA branch
		// above when it applies.
		return createQueueSession(false,acknowledgeMode);
	}

	@Override
	public XAQueueSession createXAQueueSession() throws JMSException {
		return super.createXAQueueSession();
	}

}
