/*
 * Holds the configuration of a clustered queue and acts as its JMS ConnectionFactory. It keeps the
 * JNDI URL, the queue name and destination, a map from names to connection factories, and an array
 * of broker factories. Each createConnection builds a new ClusterQueueSupport from this object and
 * wraps it in a ClusterJMSConnecton.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.QueueConnectionFactory;

import java.util.HashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.NamingException;

public class ClusterQueue implements ConnectionFactory{
	private String jndiUrl;
	private String queueName;
	private HashMap nameFactoryObject = new HashMap();
	private ConnectionFactory brokerConnectionFactories[]=null;
	
	
	public HashMap getNameFactoryObject() {
		return nameFactoryObject;
	}
	public String getJndiUrl() {
		return jndiUrl;
	}
	public void setJndiUrl(String jndiUrl) {
		this.jndiUrl = jndiUrl;
	}
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	Logger logger = LoggerFactory.getLogger(ClusterQueue.class);
	private Queue queue;
	public void setQueue(Queue queue) {
		this.queue = queue;
	}
	public Queue getQueue() {
		return queue;
	}
	
	public void addFactory(String jndiName, Object factory){
		nameFactoryObject.put(jndiName, factory);
	}
	public void setBrokerConnectionFactories(
			ConnectionFactory brokerConnectionFactories[]) {
		this.brokerConnectionFactories = brokerConnectionFactories;
	}
	/**
	 * 为每个服务端地址创建连接工厂
	 * @param factoryNames  服务端地址列表
	 * @throws JMSException
	 */
	public void setBrokerConnectionFactories(
			String[] factoryNames) throws JMSException {
		for (int i=0; i< factoryNames.length;i++)
		{
			QueueConnectionFactory factory = new QueueConnectionFactory();
			factory.setProperty("tmqiAddressList", factoryNames[i]);
			addFactory(factoryNames[i], factory);
		}
		
	}
	
	public ConnectionFactory[] getBrokerConnectionFactories() {
		return brokerConnectionFactories;
	}
	@Override
	public Connection createConnection() throws JMSException {
		return createConnection(null,null);
	}
	/**
	 * User name and password are ignored. A NamingException from building the support is rethrown
	 * as a JMSException with the original linked.
	 */
	@Override
	public Connection createConnection(String arg0, String arg1)
			throws JMSException {
		try {
			ClusterQueueSupport support = ClusterQueueSupport.createSupport(this);
			ClusterJMSConnecton connection = new ClusterJMSConnecton(support);
			return connection;
		} catch (NamingException e) {
			 JMSException ex = new JMSException(e.getMessage());
             ex.setLinkedException(e);
			 throw ex;
		}
	
		
	}

}
