/*
 * Presents several broker connections, one or more per server URL, as a single JMS connection that
 * serves both queue and topic sessions. The factory sets the credentials, strategy and URL list
 * and then calls createConns. That method opens the member connections, records each one's state
 * under a key built from its URL and slot index, and starts a background checker that is given
 * this object. Sessions created here are kept by integer id so that close can shut them before the
 * members. Start, stop and setClientID pass the call on to every member held at that moment.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.backport.java.util.concurrent.CopyOnWriteArrayList;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.TopicConnectionFactory;

import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public  class ClusConnection implements  TopicConnection,QueueConnection ,Connection{ 
	
	static Logger logger = LoggerFactory.getLogger(ClusConnection.class);
	private static final int CLUSTERCONNECTION_SEQ = 0;
    /**
     * ClusConnectionFactory.createConnection overwrites this with the factory's strategy. Here the
     * value is only stored and returned.
     */
    private int strategy =  ClusConnectionFactory.STRATEGY_LOADBALANCING;
	
    //cluster connection state
    final static int CLUSTERCONNECTION_STATE_INIT = 0;
    /**
     * Once createConns has run, the state must no longer be INIT, so createConns can succeed only
     * once per instance.
     */
    final static int CLUSTERCONNECTION_STATE_WORK = 1;
    final static int CLUSTERCONNECTION_STATE_WAITSTOP = 2;
    /**
     * This holds the same value as the closed state. A connection in this state therefore also
     * fails assertNotClosed and ends the wait loop in close.
     */
    final static int CLUSTERCONNECTION_STATE_STOP = 3;
    final static int CLUSTERCONNECTION_STATE_CLOSE = 3;
    
    //Reconnect interval
    final public int RECONN_TIME_INTERVALE = 30*1000;//half minute

    
	//connection member state
	final static String CLUSTERCONNECTION_MEMBER_STATE_CLOSED = "0";
	/**
	 * Member states are stored as these strings in clusterConectionMemberStates and compared with
	 * equals, never by identity.
	 */
	final static String CLUSTERCONNECTION_MEMBER_STATE_OK = "1";
	final static String CLUSTERCONNECTION_MEMBER_STATE_RECONN = "2";
	final static String CLUSTERCONNECTION_MEMBER_STATE_DEL = "3";
	
	//connection member for member URL  
	private ConcurrentHashMap clusterConectionMembers = new ConcurrentHashMap();
	/**
	 * Maps each member key to one of the member state strings. The static state helpers below lock
	 * on this map object, and createConns also hands it to each ConntionMemberKey.
	 */
	private ConcurrentHashMap clusterConectionMemberStates  = new ConcurrentHashMap();
	//cluster session
	private ConcurrentHashMap clusterSessions  = new ConcurrentHashMap();
	
	/**
	 * Set by stop and close; only isStopped reads it here.
	 */
	private boolean stopped = false;
	/**
	 * The next session id to hand out; see getNewSessionId.
	 */
	private int sessionId=0;
	private String clientID;
	
	//Temporary destinations of this connection, deleted on cleanup
    private final CopyOnWriteArrayList connTempQueues = new CopyOnWriteArrayList();    
    private final CopyOnWriteArrayList connTempTopics = new CopyOnWriteArrayList();
    
    //This cluster factory
	private ClusConnectionFactory clusterFactory;
	//The user name and password its member connections are made with
	String userName;
	String password;
	
	// Use strings indeed
	private List jmsServerUrls = new CopyOnWriteArrayList();
	

    //Send maximum times
    public int MaxreSendcount;
	
	//Number of connections established to each url member in the cluster
	private int maxConnsPerClusterMember ;

	private boolean  isXA = false; 
	
	//Check cluster connection status thread
	private CheckClusConnThead checkThread;
	
	/**
	 * Synchronized so that two threads creating sessions at the same time never get the same id.
	 * It returns the current value and then increments it, so ids run 0, 1, 2 and so on.
	 */
	public synchronized int getNewSessionId() {
		return sessionId ++;
	}
	
	
	/**
	 * Starts at INIT, and close moves it through WAITSTOP to CLOSE.
	 */
	private int clusterConnionState = CLUSTERCONNECTION_STATE_INIT;
	public int getClusterConnionState() {
		return clusterConnionState;
	}
	public void setClusterConnionState(int clusterConnionState) {
		this.clusterConnionState = clusterConnionState;
	}
	
	/**
	 * The per-member count is copied once here, so later factory changes do not reach this field.
	 * The createConns loop, however, reads the factory's getter directly.
	 */
	public ClusConnection(ClusConnectionFactory cluConnectionFactory) {
		this.clusterFactory = cluConnectionFactory;
		this.maxConnsPerClusterMember = cluConnectionFactory.maxConnsPerClusterMember;
	}
	
    /**
     * Returns an unconnected instance that shares only the factory: no URLs, credentials, members
     * or sessions are carried over.
     */
    public ClusConnection newInstance() {
        return new ClusConnection(this.clusterFactory);
    }
	
	/**
	 * Rebuilds the single member that a connection key names, opening it against the URL parsed
	 * from that key with this connection's credentials.
	 */
	public void createConnsMembers(String connectionKey) throws JMSException {
		if(connectionKey == null)
			throw new JMSException("connectionKey is null");
		String url = null;
		try {
			url = ConntionMemberKey.GetUrlFromConnectionKey(connectionKey);
			if(url == null)
				throw new JMSException("url is null");
			Connection conn = clusterFactory.createConnectionMember(url,userName,password);
			// Unlike createConns, this path applies the client id and starts the member. If either
			// step fails, the new connection is closed and the original error is rethrown, so no
			// half-built member is stored.
			try {
				if (clientID!=null)
					conn.setClientID(clientID);
				conn.start();
			} catch (JMSException e) {
				try {
					conn.close();
				} catch (JMSException ce) {
					logger.error("cluster connection: close connection[url:" + url + "] error:" + ce);
				}
				throw e;
			}
            // Reached only on success; the member then replaces any entry under the same key and
            // is marked OK.
            clusterConectionMembers.put(connectionKey, conn);
            this.setConntionMemberStateOK(clusterConectionMemberStates,connectionKey);
		} catch (JMSException e) {
			// Any JMSException, including a null URL, marks the key as reconnecting before it
			// propagates.
			this.setConntionMemberStateRecon(clusterConectionMemberStates,connectionKey);
			throw e;
		}
	}
	
	/**
	 * Opens maxConnsPerClusterMember connections to every URL. These members are neither started
	 * nor given the client id here.
	 */
	public void createConns() throws JMSException {
		assertNotClosed();
		ConntionMemberKey connkey = null;
		logger.trace("cluster connection start ctreate connection!!! ");
		// Already conn, do not repeat
		if (this.getClusterConnionState() != CLUSTERCONNECTION_STATE_INIT ) {
			throw new JMSException("conn has started!!");
		}
        if (jmsServerUrls == null ) {
        	throw new JMSException("jmsServerUrls is null, in ClusConnection!");
        }
        // Example: with 2 URLs and 2 connections per member this gives 2 * 2 * 2 = 8.
        MaxreSendcount = jmsServerUrls.size() * this.clusterFactory.maxConnsPerClusterMember * 2;
		try {


			for (int i = 0;i < jmsServerUrls.size();i++) {

				String url = (String)jmsServerUrls.get(i);

				for (int j = 0;j < clusterFactory.getMaxConnsPerClusterMember();j++) {
					try {
		            	// A fresh key object is built on each pass, and getMyKey(url, j) gives the
		            	// map key for slot j of that URL.
		            	connkey = new ConntionMemberKey(clusterConectionMemberStates, clientID,jmsServerUrls,maxConnsPerClusterMember);
						Connection conn = clusterFactory.createConnectionMember(url,userName,password);
						clusterConectionMembers.put(connkey.getMyKey(url,j), conn);
						this.setConntionMemberStateOK(clusterConectionMemberStates,connkey.getMyKey(url,j));
                    } catch (Exception e) {
                    	this.setConntionMemberStateRecon(clusterConectionMemberStates,connkey.getMyKey(url,j));
                        logger.error("cluster connection: ctreate connection[url:"+url+"] error:" + e);
                    }
				}
			}
			
            // Fails only when no member at all could be opened; partial success is accepted.
            if(this.clusterConectionMembers.isEmpty()) {
            	logger.error("cluster connection: conn to all server fail!");
                throw new JMSException("conn to all server fail!");               	
            }
            
            //Start checking connections thread
            this.checkThread = new CheckClusConnThead(this);
            this.checkThread.start();
			
		} catch (JMSException e) {
			throw e;
		}

		
	}
	
	/**
	 * Shuts every session, then every member connection, under the object's lock, and leaves the
	 * state closed even if a step fails.
	 */
	public void close() throws JMSException {
        // Mark as waiting to stop, then wait briefly for the state to become closed
        synchronized(this) {
        	this.setClusterConnionState(CLUSTERCONNECTION_STATE_WAITSTOP);
            // The loop polls up to 20 times at 30 ms, about 600 ms at most. Because the state was
            // just set to WAITSTOP, it ends early only if another thread changes the state to the
            // closed value in the meantime.
            int looptime = 20;
            for(; looptime>0 && getClusterConnionState() != CLUSTERCONNECTION_STATE_CLOSE; looptime--) {
	            try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            // Mark as stopped
			setStopped(true);

            try {
    	        // Sessions are closed first and removed from the map as they go. An exception from
    	        // a session's close leaves the loop, skipping the remaining sessions and all
    	        // members, though finally still marks the connection closed.
    	        Iterator iterator = clusterSessions.keySet().iterator();
    	        while(iterator.hasNext()){
                    Object clusterSessionskey = iterator.next();
    	        	ClusSession clusterSession = (ClusSession)clusterSessions.get(clusterSessionskey);	        		
    	        	if(clusterSession != null )
    	        		clusterSession.close();
    	        	clusterSessions.remove(clusterSessionskey);
    	        }

    	        iterator = clusterConectionMembers.keySet().iterator();
    	        while(iterator.hasNext()){
                    Object connectionkey = iterator.next();
                    Connection connection = (Connection)clusterConectionMembers.get(connectionkey);	        		
    	        	if(connection != null ) {
    	                // Member close errors are printed and ignored so that the remaining
    	                // members still get closed.
    	                try {
    	                    connection.close();
    	                } catch (Exception e) {
    	                	e.printStackTrace();
    	                }        	                    	        		
    	        	}
    	        	clusterConectionMembers.remove(connectionkey);
    	        }
    	        
    		} catch (JMSException e) {
    			throw e;
    		}finally {
    			// Runs even on failure, so every later assertNotClosed call throws.
    			setClusterConnionState(CLUSTERCONNECTION_STATE_CLOSE);
    		}
        }
	
	}

	
	/**
	 * Starts each current member in map order. An exception from one member ends the loop, leaving
	 * the later members unstarted.
	 */
	public void start() throws JMSException {
		assertNotClosed();
        Iterator iterator = clusterConectionMembers.keySet().iterator();
        while(iterator.hasNext()){
            String connectionkey = (String)iterator.next();
            Connection connection = (Connection)clusterConectionMembers.get(connectionkey);	        		
        	if(connection != null ) {
        		connection.start();
        	}        	                    	        		
        }            			
	}

	
	/**
	 * Unlike start, this has no closed check; it sets the flag first and then stops each member.
	 */
	public void stop() throws JMSException {
		this.stopped = true;
        Iterator iterator = clusterConectionMembers.keySet().iterator();
        while(iterator.hasNext()){
            String connectionkey = (String)iterator.next();
            Connection connection = (Connection)clusterConectionMembers.get(connectionkey);	        		
        	if(connection != null ) {
        		connection.stop();
        	}        	                    	        		
        }            			
	}

	
	public String getClientID() {
		return clientID;
	}

	
	/**
	 * The id is stored before the members are updated, so members rebuilt later by
	 * createConnsMembers receive it. An exception from one member stops the update of the rest.
	 */
	public void setClientID(String clientID) throws JMSException {
		this.clientID = clientID;
        Iterator iterator = clusterConectionMembers.keySet().iterator();
        while(iterator.hasNext()){
            String connectionkey = (String)iterator.next();
            Connection connection = (Connection)clusterConectionMembers.get(connectionkey);	        		
        	if(connection != null ) {
        		connection.setClientID(clientID);
        	}        	                    	        		
        }            			
	}

	
	public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException {
		return (QueueSession) mycreateSession(transacted, ackMode, ClusSession.CLU_SESSION__TYPE_QUEUEQUESESSION);
	}

	
	/**
	 * Topic sessions are allowed only when the wrapped provider factory is a topic connection
	 * factory; queue sessions have no such check.
	 */
	public TopicSession createTopicSession(boolean transacted, int ackMode) throws JMSException {
		
		if(!(this.getClusterFactory().getFac() instanceof TopicConnectionFactory)) {
			 logger.error("cluster connection is not topicConntion,please check FactoryName["+
					 getClusterFactory().getFactoryName()+"] config on server !! ");
			throw new  JMSException("cluster connection is not topicConntion,please check FactoryName["+
					 getClusterFactory().getFactoryName()+"] config on server !! ");
		}
		return (TopicSession) mycreateSession(transacted, ackMode, ClusSession.CLU_SESSION__TYPE_TOPICSESSION);
	}

	
	/**
	 * Unlike mycreateSession, this leaves the session type unset.
	 */
	public Session createSession(boolean transacted, int ackMode) throws JMSException {
		int newSessionid = getNewSessionId();
		ClusSession session = new ClusSession(this,newSessionid,transacted,ackMode);
		// The session is registered only after createClusterSession succeeds. On failure the id is
		// still used up but nothing is stored.
		session.createClusterSession(isXA);
		clusterSessions.put(new Integer(newSessionid), session);
		return session;
	}

    public Session mycreateSession(boolean transacted, int ackMode,int sessionType) throws JMSException {
        int newSessionid = getNewSessionId();
        ClusSession session = new ClusSession(this,newSessionid,transacted,ackMode);
        session.setSessionType(sessionType);
        session.createClusterSession(isXA);
        clusterSessions.put(new Integer(newSessionid), session);
        return session;
    }

	//The cluster connection state is closed and cannot continue to be used
	protected void assertNotClosed() {
        // This throws java.lang.IllegalStateException, which is unchecked, not the JMS exception
        // type.
        if (getClusterConnionState() == CLUSTERCONNECTION_STATE_CLOSE) {
        	throw new IllegalStateException();
        }
    }

	public String toString() {
	    return "ClusConnection urls={ "+jmsServerUrls+" }";
	}

	
	/**
	 * Deletes each recorded temporary queue and then each topic. A failed delete is logged and the
	 * loop goes on.
	 */
	protected void cleanupConnectionTemporaryDestinations() {

        Iterator iterator = connTempQueues.iterator();
    	while (iterator.hasNext()) {
    		TemporaryQueue tempQueue = (TemporaryQueue) iterator.next();
			try {
				tempQueue.delete();
			} catch (JMSException ex) {
	 			logger.info("failed to delete Temporary Queue \"" + tempQueue.toString() +
	 			        "\" on closing pooled connection: " + ex.getMessage());
	 		}
        }
        // The list is cleared after the loop, so destinations whose delete failed are dropped too.
        this.connTempQueues.clear();

        iterator = connTempTopics.iterator();
    	while (iterator.hasNext()) {
    		TemporaryTopic tempTopic = (TemporaryTopic) iterator.next();
			try {
				tempTopic.delete();
			} catch (JMSException ex) {
				logger.error("failed to delete Temporary Topic \"" + tempTopic.toString() +
					     "\" on closing pooled connection: " + ex.getMessage());
	 		}
        }
        this.connTempTopics.clear();
	}

	public ConcurrentHashMap getClusterConectionMembers() {
		return clusterConectionMembers;
	}
	public void setClusterConectionMembers(
			ConcurrentHashMap clusterConectionMembers) {
		this.clusterConectionMembers = clusterConectionMembers;
	}
	
	
	public int getStrategy() {
		return strategy;
	}
	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}
		
	public int getMaxreSendcount() {
		return MaxreSendcount;
	}

	public void setMaxreSendcount(int maxreSendcount) {
		MaxreSendcount = maxreSendcount;
	}

	
	
	public ConnectionConsumer createConnectionConsumer(Topic topic,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return null;
	}

	
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	
	public ExceptionListener getExceptionListener() throws JMSException {
		return null;
	}

	
	public ConnectionMetaData getMetaData() throws JMSException {
		return null;
	}

	
	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		
	}

	
	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	public List getJmsServerUrls() {
		return jmsServerUrls;
	}

	/**
	 * Copies the elements into the existing list, so later changes to the caller's list are not
	 * seen. A null argument throws NullPointerException after the clear has already emptied the
	 * list.
	 */
	public void setJmsServerUrls(List jmsServerUrls) {
		this.jmsServerUrls.clear();
		for(int i=0;i < jmsServerUrls.size();i++ ) {
			this.jmsServerUrls.add(jmsServerUrls.get(i));
		}
	}
	
	public void AddJmsServerUrls(String url) {
		jmsServerUrls.add(url);
	}
	
	public void delJmsServerUrls(int index) {
		jmsServerUrls.remove(index);
	}

	public ConcurrentHashMap getClusterConectionMemberStates() {
		return clusterConectionMemberStates;
	}

	public void setClusterConectionMemberStates(
			ConcurrentHashMap clusterConectionMemberStates) {
		this.clusterConectionMemberStates = clusterConectionMemberStates;
	}

	public int getMaxConnsPerClusterMember() {
		return maxConnsPerClusterMember;
	}

	public void setMaxConnsPerClusterMember(int maxConnsPerClusterMember) {
		this.maxConnsPerClusterMember = maxConnsPerClusterMember;
	}
	/**
	 * A missing key or any state other than OK gives false.
	 */
	public static boolean checkConntionMemberStateOK(ConcurrentHashMap clusterConectionMemberStates,String connkey) {
		synchronized(clusterConectionMemberStates) {
			 String connmemstate = (String)clusterConectionMemberStates.get(connkey);
			 if(connmemstate != null && connmemstate.equals(CLUSTERCONNECTION_MEMBER_STATE_OK) )
				 return true;
			 else
				 return false;
		}
	}
	
	/**
	 * This and the other state helpers synchronize on the map passed in, so check and update calls
	 * on the same map cannot interleave. Because they are static, callers choose which map they
	 * act on.
	 */
	public static void setConntionMemberStateOK(ConcurrentHashMap clusterConectionMemberStates,String connkey) {
		synchronized(clusterConectionMemberStates) {
			clusterConectionMemberStates.put(connkey, CLUSTERCONNECTION_MEMBER_STATE_OK);
		}
	}
	
	public static void setConntionMemberStateRecon(ConcurrentHashMap clusterConectionMemberStates,String connkey) {
		synchronized(clusterConectionMemberStates) {
			clusterConectionMemberStates.put(connkey, CLUSTERCONNECTION_MEMBER_STATE_RECONN);
		}
	}
	
	public static void setConntionMemberStateDel(ConcurrentHashMap clusterConectionMemberStates,String connkey) {
		synchronized(clusterConectionMemberStates) {
			clusterConectionMemberStates.put(connkey, CLUSTERCONNECTION_MEMBER_STATE_DEL);
		}
	}	

	public boolean isXA() {
		return isXA;
	}

	public void setXA(boolean isXA) {
		this.isXA = isXA;
	}

	public ClusConnectionFactory getClusterFactory() {
		return clusterFactory;
	}

	public void setClusterFactory(ClusConnectionFactory clusterFactory) {
		this.clusterFactory = clusterFactory;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public ConcurrentHashMap getClusterSessions() {
		return clusterSessions;
	}

	public void setClusterSessions(ConcurrentHashMap clusterSessions) {
		this.clusterSessions = clusterSessions;
	}

}
