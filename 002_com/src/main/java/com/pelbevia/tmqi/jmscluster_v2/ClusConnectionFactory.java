/*
 * Wraps a tmqi ConnectionFactory and builds cluster connections that span a list of server URLs.
 * createConnection picks XaClusConnection when the wrapped factory is an XA type and
 * ClusConnection otherwise, gives it credentials, strategy and URLs, and calls createConns. That
 * connection then calls createConnectionMember for each member; this points the wrapped factory's
 * configuration at one URL and asks it for a connection of the matching kind. The typed Topic,
 * Queue and XA methods all go through createConnection and cast its result.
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

public class ClusConnectionFactory implements ConnectionFactory, TopicConnectionFactory, QueueConnectionFactory, XAConnectionFactory {
	 static Logger logger = LoggerFactory.getLogger(ClusConnectionFactory.class);
    /**
     * Strategy codes; the chosen one is copied onto each connection by createConnection.
     */
    public static final int STRATEGY_FAILOVER = 0; //FailOver
    public static final int STRATEGY_LOADBALANCING = 1; //Load-Balancing
    public static final long STRATEGY_FAILOVER_SWITCH_MASTER = (long) 60;

    /**
     * Members opened per URL, default 1; ClusConnection reads it at construction and in
     * createConns.
     */
    public int maxConnsPerClusterMember = 1;
    private int strategy = STRATEGY_LOADBALANCING;
    private String jndiURLS;
    private String factoryName;
    private List urls;
    /**
     * The wrapped vendor factory that every member connection comes from.
     */
    public com.pelbevia.tmqi.ConnectionFactory fac;
	private TransactionManager transactionManager;
	/**
	 * Set only in the constructor, from the type of the factory passed in; createConnectionMember
	 * uses it to choose XA creation calls.
	 */
	private boolean isXA=false;

    /**
     * Marks the factory XA when the wrapped factory is any of the three tmqi XA factory types.
     */
    public ClusConnectionFactory(com.pelbevia.tmqi.ConnectionFactory fac) {

        this.fac = fac;
        if(fac instanceof com.pelbevia.tmqi.XAConnectionFactory||fac instanceof XAQueueConnectionFactory||fac instanceof XATopicConnectionFactory){
        	isXA=true;
        }
    }

    /**
     * @return the maxConnsPerClusterMember
     */
    public int getMaxConnsPerClusterMember() {

        return maxConnsPerClusterMember;
    }

    public void setMaxConnsPerClusterMember(int maxConnsPerClusterMember) {

        this.maxConnsPerClusterMember = maxConnsPerClusterMember;
    }

    /**
     * @return the strategy
     */
    public int getStrategy() {

        return strategy;
    }

    /**
     * @param strategy the strategy to set
     */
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
     * Null credentials make every member use the wrapped factory's no-argument create calls.
     */
    public Connection createConnection() throws JMSException {

        return createConnection(null, null);
    }

    /**
     * Synchronized on the factory, so only one cluster connection is being built at a time.
     */
    public synchronized Connection createConnection(String userName, String password) throws JMSException {
        ClusConnection clusconn = null;
        // The type is tested again here on the current fac, not through the isXA field.
        if(this.fac instanceof com.pelbevia.tmqi.XAConnectionFactory||this.fac instanceof XAQueueConnectionFactory||this.fac instanceof XATopicConnectionFactory)
        	clusconn = new XaClusConnection(this,null);
        else 
        	clusconn = new ClusConnection(this);
        
        clusconn.userName = userName;
        clusconn.password = password;
        clusconn.setStrategy(this.getStrategy());
        // The connection copies the URL list's elements, so later calls to setUrls affect only
        // connections created afterwards.
        clusconn.setJmsServerUrls(this.urls);
        // If no member opens, the JMSException from createConns reaches the caller and no
        // connection is returned.
        clusconn.createConns();
        return clusconn;
    }

    /**
     * Writes the single URL into tmqiAddressList on the Properties returned by getConfiguration
     * and then creates a connection; synchronized so these two steps are not interleaved between
     * calls on this factory.
     */
    public synchronized Connection createConnectionMember(String url, String userName, String password) throws JMSException {
        Connection conn = null;
        logger.debug("ClusConnectionFactory.createConnectionMember config=" + this.fac.getConfiguration().toString());
        Properties prop = this.fac.getConfiguration();
        prop.setProperty("tmqiAddressList", url);
        // Within each branch the topic type is checked before the queue type and then the generic
        // type, so a factory implementing several gets the first matching call.
        if(isXA){
        	 if (this.fac instanceof com.pelbevia.tmqi.XATopicConnectionFactory) {
                 // The no-argument call is used only when both credentials are null; for example a
                 // user name with a null password goes to the two-argument call.
                 if (userName == null && password == null) {
                     conn = ((com.pelbevia.tmqi.XATopicConnectionFactory)this.fac).createXATopicConnection();
                 } else {
                     conn = ((com.pelbevia.tmqi.XATopicConnectionFactory)this.fac).createXATopicConnection(userName, password);
                 }
             } else if (this.fac instanceof com.pelbevia.tmqi.XAQueueConnectionFactory) {
                 if (userName == null && password == null) {
                     conn = ((com.pelbevia.tmqi.XAQueueConnectionFactory)this.fac).createXAQueueConnection();
                 } else {
                     conn = ((com.pelbevia.tmqi.XAQueueConnectionFactory)this.fac).createXAQueueConnection(userName, password);
                 }
             } else if (this.fac instanceof com.pelbevia.tmqi.XAConnectionFactory) {
                 if (userName == null && password == null) {
                     conn = ((com.pelbevia.tmqi.XAConnectionFactory)this.fac).createXAConnection();
                 } else {
                     conn = ((com.pelbevia.tmqi.XAConnectionFactory)this.fac).createXAConnection(userName, password);
                 }
             } else {
                 logger.error("cluster connection not suport this type ConnectionFactory={}.", this.fac);
                 throw new JMSException("cluster connection not suport this type ConnectionFactory.");
             }
        }else{
        	 if (this.fac instanceof com.pelbevia.tmqi.TopicConnectionFactory) {
                 if (userName == null && password == null) {
                     conn = ((com.pelbevia.tmqi.TopicConnectionFactory) this.fac).createTopicConnection();
                 } else {
                     conn = ((com.pelbevia.tmqi.TopicConnectionFactory) this.fac).createTopicConnection(userName, password);
                 }
             } else if (this.fac instanceof com.pelbevia.tmqi.QueueConnectionFactory) {
                 if (userName == null && password == null) {
                     conn = ((com.pelbevia.tmqi.QueueConnectionFactory) this.fac).createQueueConnection();
                 } else {
                     conn = ((com.pelbevia.tmqi.QueueConnectionFactory) this.fac).createQueueConnection(userName, password);
                 }
             } else if (this.fac instanceof com.pelbevia.tmqi.ConnectionFactory) {
                 if (userName == null && password == null) {
                     conn = this.fac.createConnection();
                 } else {
                     conn = this.fac.createConnection(userName, password);
                 }
             } else {
                 // Reached only when the wrapped factory matches none of the three tmqi types for
                 // its branch.
                 logger.error("cluster connection not suport this type ConnectionFactory={}.", this.fac);
                 throw new JMSException("cluster connection not suport this type ConnectionFactory.");
             }
        }
       
        return conn;
    }

    public void close() throws com.pelbevia.jms.JMSException {

    }

    public List getUrls() {

        return urls;
    }

    /**
     * Stores the caller's list as given; each connection copies it when it is created.
     */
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
	 * The cast succeeds only when createConnection built a connection implementing XAConnection;
	 * otherwise a ClassCastException is thrown.
	 */
	public XAConnection createXAConnection() throws JMSException {
	
		return (XAConnection) createConnection();
	}

	
	public XAConnection createXAConnection(String userName, String password)
			throws JMSException {
	
		 return (XAConnection)createConnection(userName, password);
	}
	

	@Override
	public TopicConnection createTopicConnection() throws JMSException {
		// ClusConnection implements TopicConnection and QueueConnection, so these casts hold for
		// either connection class.
		return (TopicConnection)createConnection(); 
	}
	
	@Override
	public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		return (TopicConnection)createConnection(userName, password);
	}
	
	@Override
	public QueueConnection createQueueConnection() throws JMSException {
		return (QueueConnection)createConnection(); 
	}
	
	@Override
	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		return (QueueConnection)createConnection(userName, password);
	}

	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}
}
