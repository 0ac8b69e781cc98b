package com.pelbevia.tmqi.jmsclient;

import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

import pelbevia.jms.jndi.TlqClusterFactoryRecord;
import pelbevia.jms.jndi.TlqFactoryRecord;

public class ClusterConnectionFactoryImpl implements ConnectionFactory,
		XAConnectionFactory {

	private TlqClusterFactoryRecord clusterFactory;

	
	public ClusterConnectionFactoryImpl(TlqClusterFactoryRecord clusterFactory) {
		this.clusterFactory = clusterFactory;
	}

	public boolean isXAConnectionFactory() {
		if (clusterFactory.getClusterFactoryType().equals("xacf")
				|| clusterFactory.getClusterFactoryType().equals("xaqcf")) {
			return true;
		}
		return false;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.ConnectionFactory#createConnection()
	 */
	@Override
	public Connection createConnection() throws JMSException {

		return new ClusterConnectionImpl(this);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.ConnectionFactory#createConnection(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public Connection createConnection(String userName, String password)
			throws JMSException {
		return createConnection();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.XAConnectionFactory#createXAConnection()
	 */
	@Override
	public XAConnection createXAConnection() throws JMSException {
		return new ClusterConnectionImpl(this);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.XAConnectionFactory#createXAConnection(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public XAConnection createXAConnection(String userName, String password)
			throws JMSException {
		return createXAConnection();
	}

	public List<TlqFactoryRecord> getClusterFactories() {
		
		return this.clusterFactory.getFactoryRecords();
	}

}
