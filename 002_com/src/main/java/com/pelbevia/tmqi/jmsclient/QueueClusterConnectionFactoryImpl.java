/*
 * Builds queue connections for a cluster factory record and accepts only records whose cluster
 * factory type is "qcf" or "xaqcf". The plain and XA creation paths both return a new
 * QueueClusterConnectionImpl bound to this factory, so one object type serves both interfaces. The
 * overloads that take credentials do not pass them on and give the same result as the no-argument
 * forms.
 */
package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

import pelbevia.jms.jndi.TlqClusterFactoryRecord;

public class QueueClusterConnectionFactoryImpl
			extends ClusterConnectionFactoryImpl 
			implements QueueConnectionFactory,XAQueueConnectionFactory {

	

	public QueueClusterConnectionFactoryImpl(TlqClusterFactoryRecord record)
			throws JMSException {
			super(record);
			// The comparison is exact and case-sensitive, and the superclass constructor has
			// already processed the record before a wrong type makes construction throw.
			if(!record.getClusterFactoryType().equals("qcf") && 
				!record.getClusterFactoryType().equals("xaqcf")){
				throw new JMSException("cluster-factory-type is not qcf or xaqcf");
			}
		}

		@Override
		public QueueConnection createQueueConnection() throws JMSException {
			return new QueueClusterConnectionImpl(this);
			
		}

		@Override
		public QueueConnection createQueueConnection(String username,
				String password) throws JMSException {
			return createQueueConnection();
		}

		@Override
		public XAQueueConnection createXAQueueConnection() throws JMSException {
			return new QueueClusterConnectionImpl(this);
		}

		@Override
		public XAQueueConnection createXAQueueConnection(String username,
				String password) throws JMSException {
			return createXAQueueConnection();
		}
}
