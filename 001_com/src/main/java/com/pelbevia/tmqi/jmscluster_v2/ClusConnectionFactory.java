/*
 * Wraps one provider connection factory and turns it into cluster connections. createConnection
 * builds a ClusConnection, or an XaClusConnection when the wrapped factory is one of the XA types.
 * It hands over the credentials, strategy and URL list and then lets the connection open its
 * members. Each member is opened by createConnectionMember, which points the provider
 * configuration at one URL and asks the wrapped factory for the matching connection type. Both
 * creation methods are synchronized on the factory, so setting the address and creating the
 * connection never interleave between threads using the same factory.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.XAQueueConnectionFactory;
import com.pelbevia.tmqi.XATopicConnectionFactory;

import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.transaction.TransactionManager;

public class ClusConnectionFactory implements ConnectionFactory,TopicConnectionFactory, QueueConnectionFactory, XAConnectionFactory {
	static Logger logger = LoggerFactory.getLogger(ClusConnectionFactory.class);	
    /**
     * These strategy values are copied into every connection this factory creates.
     */
    public static final int STRATEGY_FAILOVER = 0;
    public static final int STRATEGY_LOADBALANCING = 1;
    
    //Failover master switch value
    public static final long STRATEGY_FAILOVER_SWITCH_MASTER = 60L;
    
	//Number of connections created to each URL in the cluster. By default, only one connection is created
	public int maxConnsPerClusterMember=1;

	// Cluster address policy (failover, load balancing by default)
	private int strategy = STRATEGY_LOADBALANCING;

	private String jndiURLS;
	private String factoryName;//Just the unique name of this factory
	
	/**
	 * Each new connection copies these elements, so this must be set before createConnection.
	 */
	private List urls;
	public com.pelbevia.tmqi.ConnectionFactory fac;


	private TransactionManager transactionManager;
	
	/**
	 * Decided once, in the constructor; setFac does not recompute it.
	 */
	private boolean isXA = false;

	public ClusConnectionFactory(com.pelbevia.tmqi.ConnectionFactory fac ) {	
		this.fac = fac;
		if ( fac instanceof com.pelbevia.tmqi.XAConnectionFactory ||
			 fac instanceof com.pelbevia.tmqi.XAQueueConnectionFactory ||
			 fac instanceof com.pelbevia.tmqi.XATopicConnectionFactory
		   ) {
			isXA = true;
		}
	}



	public int getMaxConnsPerClusterMember() {
		return maxConnsPerClusterMember;
	}



	public void setMaxConnsPerClusterMember(int maxConnsPerClusterMember) {
		this.maxConnsPerClusterMember = maxConnsPerClusterMember;
	}



	public int getStrategy() {
		return strategy;
	}



	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}



	public String getJndiURLS() {
		return jndiURLS;
	}



	public void setJndiURLS(String jndiURLS) {
		this.jndiURLS = jndiURLS;
	}

	
	/**
	 * Null credentials make each member use the provider's no-argument creation calls.
	 */
	public Connection createConnection() throws JMSException {
		return this.createConnection(null,null);
	}

	
	/**
	 * Chooses the connection class from the current fac using the same three XA interfaces as the
	 * constructor. Any JMSException from createConns propagates, and no connection is returned.
	 */
	public synchronized Connection createConnection(String userName, String password) throws JMSException {
        ClusConnection clusconn= null;
		if (!(fac instanceof com.pelbevia.tmqi.XAConnectionFactory) &&
			!(fac instanceof XAQueueConnectionFactory) &&
			!(fac instanceof XATopicConnectionFactory)) 
	        clusconn= new ClusConnection(this);
		else
	        clusconn= new XaClusConnection(this,null);
		clusconn.userName = userName;
		clusconn.password = password;
		clusconn.setStrategy(getStrategy());
		clusconn.setJmsServerUrls(this.urls);
	    clusconn.createConns();
		return clusconn;
	}

	
	public synchronized Connection createConnectionMember(String url, String userName, String password)throws JMSException {

		Connection conn = null;		
		logger.debug("ClusConnectionFactory.createConnectionMember config="+fac.getConfiguration().toString());
		// The address property is set to the single member URL just before the connection is
		// created.
		Properties prop = fac.getConfiguration();
        prop.setProperty("tmqiAddressList", url);	
		
	    if (isXA) {
	        if(fac instanceof XATopicConnectionFactory){
	        	// Only when both values are null is the no-argument call used; a single null still
	        	// goes to the credentials variant.
	        	if (userName == null && password == null) {
	        		conn = ((XATopicConnectionFactory)fac).createXATopicConnection();
	        	} else {
	        		conn = ((XATopicConnectionFactory)fac).createXATopicConnection(userName,password);	
	        	}
	        	
	        } else if (fac instanceof XAQueueConnectionFactory) {
	        	if (userName == null && password == null) {
	        		conn = ((XAQueueConnectionFactory)fac).createXAQueueConnection();
	        	} else {
	        		conn = ((XAQueueConnectionFactory)fac).createXAQueueConnection(userName,password);	
	        	}
	            
	        } else if (fac instanceof com.pelbevia.tmqi.XAConnectionFactory) {
	        	if (userName == null && password == null) {
	        		conn = ((com.pelbevia.tmqi.XAConnectionFactory)fac).createXAConnection();
	        	} else {
	        		conn = ((com.pelbevia.tmqi.XAConnectionFactory)fac).createXAConnection(userName,password);	
	        	}
	            
	        }else {
	            logger.error("cluster connection not suport this type ConnectionFactory={}.",fac);
	            throw  new JMSException("cluster connection not suport this type ConnectionFactory.");
	        }
	    } else {//common
	        // The order matters: a factory that is both a topic and a queue factory yields a topic
	        // connection.
	        if(fac instanceof com.pelbevia.tmqi.TopicConnectionFactory){
	        	if (userName == null && password == null) {
	        		conn = ((com.pelbevia.tmqi.TopicConnectionFactory)fac).createTopicConnection();
	        	} else {
	        		conn = ((com.pelbevia.tmqi.TopicConnectionFactory)fac).createTopicConnection(userName,password);
	        	}
	            
	        } else if (fac instanceof com.pelbevia.tmqi.QueueConnectionFactory) {
	        	if (userName == null && password == null) {
	        		conn = ((com.pelbevia.tmqi.QueueConnectionFactory)fac).createQueueConnection();  
	        	} else {
	        		conn = ((com.pelbevia.tmqi.QueueConnectionFactory)fac).createQueueConnection(userName,password);
	        	}
	        }  else if (fac instanceof com.pelbevia.tmqi.ConnectionFactory) {
	        	if (userName == null && password == null) {
	        		conn = fac.createConnection();
	        	} else {
	        		conn = fac.createConnection(userName,password);
	        	}  
	        }else {
	            logger.error("cluster connection not suport this type ConnectionFactory={}.",fac);
	            throw  new JMSException("cluster connection not suport this type ConnectionFactory.");
	        }
	    } 
	    
	    return conn;
	}

	public void close() throws com.pelbevia.jms.JMSException {

	}

	public List getUrls() {
		return urls;
	}

	public void setUrls(List urls) {
		this.urls = urls;
	}
	public com.pelbevia.tmqi.ConnectionFactory getFac() {
		return fac;
	}

	public void setFac(com.pelbevia.tmqi.ConnectionFactory fac) {
		this.fac = fac;
	}



	public TransactionManager getTransactionManager() {
		return transactionManager;
	}



	public void setTransactionManager(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}



	/**
	 * ClusConnection does not implement XAConnection, so with a non-XA fac this cast throws
	 * ClassCastException.
	 */
	public XAConnection createXAConnection() throws JMSException {
		return (XAConnection)this.createConnection();
	}



	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		return (XAConnection)this.createConnection(userName,password);
	}



	/**
	 * These typed variants all go through createConnection and only cast the result.
	 */
	public TopicConnection createTopicConnection() throws JMSException {
		return (TopicConnection)this.createConnection();
	}



	public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		return (TopicConnection)this.createConnection(userName,password);
	}



	public QueueConnection createQueueConnection() throws JMSException {
		return (QueueConnection)this.createConnection();
	}



	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		return (QueueConnection)this.createConnection(userName,password);
	}



	public String getFactoryName() {
		return factoryName;
	}



	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}	
}
