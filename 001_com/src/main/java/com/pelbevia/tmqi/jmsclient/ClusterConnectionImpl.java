/*
 * Presents a set of cluster factory records as one JMS connection. Construction reads the records
 * from the cluster factory and builds one ConnectionRecordContainer per record, keyed by record
 * id. Each session creator takes a fresh id from a synchronized counter and adds the same session
 * object under that id to every container. The factory's XA flag, read at construction, decides
 * whether createSession hands out XA sessions. When run on a thread, run sleeps, drops sessions
 * that report isBad from one container, and repeats until close sets isClosed; close closes the
 * sessions found in that same container.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XAConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

import pelbevia.jms.jndi.TlqFactoryRecord;

public class ClusterConnectionImpl implements Connection, Runnable,  XAConnection {
   
	private ClusterConnectionFactoryImpl clusterFactory;
	
	private List<TlqFactoryRecord> factoryRecords;
	
	/**
	 * Record id to container; every session created here is added to each container under its
	 * session id.
	 */
	private HashMap<Integer, ConnectionRecordContainer> connectionRecovery;
	
    private boolean isClosed = false;
    
    /**
     * Pause in milliseconds between sweeps in run, so 6000 means one sweep about every six
     * seconds.
     */
    private final static int SLEEP_INTERVAL = 6000;
    
    private int sessionId=0;
    
    /**
     * Copied from the factory in the constructor; sends createSession to createXASession and makes
     * the queue and XA creators throw for the wrong kind of connection.
     */
    protected boolean isXAConnection = false;
    
    /** The ClusterConnectionImpl constructor */
    public ClusterConnectionImpl(ClusterConnectionFactoryImpl clusterFactory){
    	this.clusterFactory=clusterFactory;
    	// init reads clusterFactory, which is why the field is assigned on the line above.
    	init();
    	if (((ClusterConnectionFactoryImpl)this.clusterFactory).isXAConnectionFactory())
    		isXAConnection = true;
    }
    
    private void init(){
    	factoryRecords=clusterFactory.getClusterFactories();
    	connectionRecovery = new HashMap<Integer, ConnectionRecordContainer>();
    	for (int i=0;i<factoryRecords.size();i++){
    		ConnectionRecordContainer recordContainer = new ConnectionRecordContainer(factoryRecords.get(i));
    		// A duplicate record id replaces the earlier container, so the map can hold fewer
    		// entries than the record list.
    		connectionRecovery.put(factoryRecords.get(i).getRecordId(), recordContainer);
    	}
    }
	
	public HashMap<Integer, ConnectionRecordContainer> getConnectionRecovery() {
		return connectionRecovery;
	}
	
	public void setConnectionRecovery(
			HashMap<Integer, ConnectionRecordContainer> connectionRecovery) {
		this.connectionRecovery = connectionRecovery;
	}

	/**
	 * Synchronized so two threads creating sessions at once get different ids; successive calls
	 * return 1, 2, 3.
	 */
	private synchronized int createSessionId(){
		sessionId++;
		return sessionId;
	}
	
	@Override
	public void close() throws JMSException {
		// Set first so the run loop stops at the top of its next pass.
		isClosed=true;
		Set<Integer> keys = connectionRecovery.keySet();
		Integer[] ids = new Integer[keys.size()];
		// ids[0] is whichever key the HashMap yields first, not necessarily the first factory
		// record.
		keys.toArray(ids);
		
		// With no factory records nothing is closed; since each created session was added to every
		// container, one container's map reaches them all, minus any run already removed.
		if (ids.length>0){
			ConnectionRecordContainer recordContainer=connectionRecovery.get(ids[0]);
			HashMap<Integer, ClusterSessionImpl> clusterSessions = recordContainer.getSessions();
			Set<Integer> skeys = clusterSessions.keySet();
			Integer[] sids = new Integer[skeys.size()];
			skeys.toArray(sids);
			for (int i=0; i<sids.length;i++){
				ClusterSessionImpl clusterSession=clusterSessions.get(sids[i]);
				clusterSession.close();
			}		
		}
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#createConnectionConsumer(javax.jms.Destination, java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	@Override
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#createDurableConnectionConsumer(javax.jms.Topic, java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return null;
	}

    /** Create a specified type Session. */
    @Override
	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
    	// On an XA connection both arguments are ignored; createSession(true,
    	// Session.AUTO_ACKNOWLEDGE) still returns an XA session.
    	if (isXAConnection){
    		return createXASession();
    	}
    	// Accepted are any transacted request, AUTO_ACKNOWLEDGE or CLIENT_ACKNOWLEDGE;
    	// createSession(false, Session.DUPS_OK_ACKNOWLEDGE) falls through to the exception below.
    	if (transacted || acknowledgeMode == Session.AUTO_ACKNOWLEDGE || acknowledgeMode == Session.CLIENT_ACKNOWLEDGE) {
    		
			int sid=createSessionId();
			
			ClusterSessionImpl sess=null;
			if (transacted || (acknowledgeMode == Session.SESSION_TRANSACTED)){
				// Flags (true, false) here, while createXASession passes (false, true).
				sess=new ClusterSessionImpl(this,sid,true,false);
			}else {
				sess=new ClusterSessionImpl(this,sid);
			}
			
			sess.setAcknowledgeMode(acknowledgeMode);
			Set<Integer> keys = connectionRecovery.keySet();
			Integer[] ids = new Integer[keys.size()];
			keys.toArray(ids);
			
			// The same session object goes under sid into every container, so close and run can
			// reach it through any one of them.
			for (int i=0; i<ids.length;i++){
				ConnectionRecordContainer recordContainer=connectionRecovery.get(ids[i]);
				recordContainer.addSession(sid, sess);
			}

   			return sess;
    	}
    	throw new JMSException("cluster only support auto_acknowledge or client_acknowledge mode");

	}

    /**
     * Queue counterpart of createSession; unlike it, an XA connection throws here instead of
     * handing out an XA session.
     */
    protected QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException{
    	if (isXAConnection){
    		throw new JMSException("Connection is currently  a XAConnection");
    	}
    	if (transacted || acknowledgeMode == Session.AUTO_ACKNOWLEDGE || acknowledgeMode == Session.CLIENT_ACKNOWLEDGE) {

    		int sid=createSessionId();
    		
			QueueClusterSessionImpl sess=null;
			if (transacted || acknowledgeMode == Session.SESSION_TRANSACTED){
				sess=new QueueClusterSessionImpl(this,sid,true,false);
			}else {
				sess=new QueueClusterSessionImpl(this,sid);
			}
			
			sess.setAcknowledgeMode(acknowledgeMode);
			Set<Integer> keys = connectionRecovery.keySet();
			Integer[] ids = new Integer[keys.size()];
			keys.toArray(ids);
			
			for (int i=0; i<ids.length;i++){
				ConnectionRecordContainer recordContainer=connectionRecovery.get(ids[i]);
				recordContainer.addSession(sid, sess);
			}

   			return sess;
    	}
    	throw new JMSException("cluster only support auto_acknowledge or client_acknowledge mode");
    }

	/* (non-Javadoc)
	 * @see javax.jms.Connection#getClientID()
	 */
	@Override
	public String getClientID() throws JMSException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#getExceptionListener()
	 */
	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#getMetaData()
	 */
	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		return new ClusterConnectionMetaDataImpl();
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#setClientID(java.lang.String)
	 */
	@Override
	public void setClientID(String clientID) throws JMSException {

		
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#setExceptionListener(javax.jms.ExceptionListener)
	 */
	@Override
	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {

		
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#start()
	 */
	@Override
	public void start() throws JMSException {

		
	}

	/* (non-Javadoc)
	 * @see javax.jms.Connection#stop()
	 */
	@Override
	public void stop() throws JMSException {
		
	}

	@Override
	public void run() {
		
		// The flag is tested at the top of each pass, so after close one more sleep and sweep may
		// still run.
		while (isClosed==false) {
			
			try {
				// Sleeps SLEEP_INTERVAL milliseconds; an interrupt or other exception is swallowed
				// and the sweep goes ahead.
				Thread.currentThread().sleep(SLEEP_INTERVAL);
			} catch (Exception e) {}
			
			Set<Integer> keys = connectionRecovery.keySet();
			Integer[] ids = new Integer[keys.size()];
			keys.toArray(ids);
			
			// Only the session map of the first container in key order is examined.
			if (ids.length>0){
				ConnectionRecordContainer recordContainer=connectionRecovery.get(ids[0]);
				HashMap<Integer, ClusterSessionImpl> clusterSessions = recordContainer.getSessions();
				Set<Integer> skeys = clusterSessions.keySet();
				Integer[] sids = new Integer[skeys.size()];
				// Ids are copied first so removing entries does not disturb the walk over them.
				skeys.toArray(sids);
				for (int i=0; i<sids.length;i++){
					ClusterSessionImpl clusterSession=clusterSessions.get(sids[i]);
					// A session reporting isBad is removed from that container's map by its id.
					if (clusterSession.isBad()){
						for (int j=0; j<ids.length;j++){
							clusterSessions.remove(sids[i]);
						}
					}
				}		
			}
		}
	}

	@Override
	public XASession createXASession() throws JMSException {
    	if (isXAConnection == false) {
    		throw new JMSException("Connection is not a XAConnection");
    	}
		int sessionId=createSessionId();
		ClusterSessionImpl xasess=new ClusterSessionImpl(this,sessionId,false,true);
		Set<Integer> keys = connectionRecovery.keySet();
		Integer[] ids = new Integer[keys.size()];
		keys.toArray(ids);
		
		for (int i=0; i<ids.length;i++){
			ConnectionRecordContainer recordContainer=connectionRecovery.get(ids[i]);
			recordContainer.addSession(sessionId, xasess);
		}

		return xasess;
	}

	/**
	 * Queue form of createXASession, with the same XA check and registration in every container.
	 */
	protected XAQueueSession createXAQueueSession() throws JMSException{
    	if (isXAConnection == false) {
    		throw new JMSException("Connection is not a XAConnection");
    	}
		int sessionId=createSessionId();
		QueueClusterSessionImpl xasess = new QueueClusterSessionImpl(this, sessionId,false,true);
		Set<Integer> keys = connectionRecovery.keySet();
		Integer[] ids = new Integer[keys.size()];
		keys.toArray(ids);
		
		for (int i=0; i<ids.length;i++){
			ConnectionRecordContainer recordContainer=connectionRecovery.get(ids[i]);
			recordContainer.addSession(sessionId, xasess);
		}
		return xasess;		
	}

}
