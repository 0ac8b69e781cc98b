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

public class ClusterConnectionImpl implements Connection, Runnable,
		XAConnection {
	private ClusterConnectionFactoryImpl clusterFactory;
	private List<TlqFactoryRecord> factoryRecords;
	
	private HashMap<Integer, ConnectionRecordContainer> connectionRecovery;
	
	private boolean isClosed = false;
	private static final int SLEEP_INTERVAL =  6000;
	private int sessionId = 0;
	protected boolean isXAConnection = false;
	
	public ClusterConnectionImpl(ClusterConnectionFactoryImpl clusterFactory) {
		this.clusterFactory = clusterFactory;
		init();
		// 判断是否是xaconnection
		if (clusterFactory.isXAConnectionFactory()) {
			isXAConnection = true;
		}
	}
	
	private void init() {
		factoryRecords = clusterFactory.getClusterFactories();
		connectionRecovery = new HashMap<Integer, ConnectionRecordContainer>();
		for (int i = 0; i < factoryRecords.size(); i++) {
			ConnectionRecordContainer container = new ConnectionRecordContainer(factoryRecords.get(i));
			connectionRecovery.put(factoryRecords.get(i).getRecordId(), container);
		}
	}
	
	public HashMap<Integer, ConnectionRecordContainer> getConnectionRecovery() {
		return connectionRecovery;
	}

	public void setConnectionRecovery(
			HashMap<Integer, ConnectionRecordContainer> connectionRecovery) {
		this.connectionRecovery = connectionRecovery;
	}

	private synchronized int createSessionId() {
		sessionId ++;
		return sessionId;
	}

	@Override
	public void close() throws JMSException {
		isClosed = true;
		// 关闭所有可用的session
		Set set = connectionRecovery.keySet();
		Integer[] integers = new Integer[set.size()];
		set.toArray(integers);
		if (integers.length > 0) {
			HashMap sessions = connectionRecovery.get(integers[0]).getSessions();
			Set sessionKeys = sessions.keySet();
			Integer[] sessionIds = new Integer[sessionKeys.size()];
			sessionKeys.toArray(sessionIds);
			for (int i = 0; i < sessionIds.length; i++) {
				ClusterSessionImpl session = (ClusterSessionImpl) sessions.get(sessionIds[i]);
				session.close();
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * javax.jms.Connection#createConnectionConsumer(javax.jms.Destination,
	 * java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	@Override
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool pool, int maxMessages)
			throws JMSException {
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * javax.jms.Connection#createDurableConnectionConsumer(javax.jms.Topic,
	 * java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool pool, int maxMessages) throws JMSException {
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.Connection#createSession(boolean, int)
	 */
	@Override
	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		
		if (isXAConnection) {
			return createXASession();
		} else {
			if (!(transacted) &&  (acknowledgeMode != Session.AUTO_ACKNOWLEDGE) && (acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)) {
				throw new JMSException("cluster only support auto_acknowledge or client_acknowledge mode");
			}
			int createSessionId = createSessionId();
			ClusterSessionImpl clusterSessionImpl = null;
			if (transacted || (acknowledgeMode == Session.SESSION_TRANSACTED)) {
				clusterSessionImpl = new ClusterSessionImpl(this, createSessionId, true, false);
			} else {
				clusterSessionImpl  = new ClusterSessionImpl(this, createSessionId);
			}
			clusterSessionImpl.setAcknowledgeMode(acknowledgeMode);
			Set set = connectionRecovery.keySet();
			Integer[] integers = new Integer[set.size()];
			set.toArray(integers);
			for (int i = 0; i < integers.length; i++) {
				connectionRecovery.get(integers[i]).addSession(createSessionId, clusterSessionImpl);
			}
			return clusterSessionImpl;
		}
	}
	protected QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
		if (isXAConnection) {
			throw new JMSException("Connection is currently  a XAConnection");
		} else {
			if (!(transacted) && (acknowledgeMode != Session.AUTO_ACKNOWLEDGE) && (acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)) {
				throw new JMSException("cluster only support auto_acknowledge or client_acknowledge mode");
			}
			int createSessionId = createSessionId();
			QueueClusterSessionImpl clusterSessionImpl = null;
			if (transacted || (acknowledgeMode == Session.SESSION_TRANSACTED)) {
				clusterSessionImpl = new QueueClusterSessionImpl(this, createSessionId, true, false);
			} else {
				clusterSessionImpl = new QueueClusterSessionImpl(this, createSessionId);
			}
			clusterSessionImpl.setAcknowledgeMode(acknowledgeMode);
			Set set = connectionRecovery.keySet();
			Integer[] integers = new Integer[set.size()];
			set.toArray(integers);
			for (int i = 0; i < integers.length; i++) {
				connectionRecovery.get(integers[i]).addSession(createSessionId, clusterSessionImpl);
			}
			return clusterSessionImpl;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.Connection#getClientID()
	 */
	@Override
	public String getClientID() throws JMSException {
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.Connection#getExceptionListener()
	 */
	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.Connection#getMetaData()
	 */
	@Override
	public ConnectionMetaData getMetaData() throws JMSException {

		return new ClusterConnectionMetaDataImpl();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.Connection#setClientID(java.lang.String)
	 */
	@Override
	public void setClientID(String clientId) throws JMSException {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * javax.jms.Connection#setExceptionListener(javax.jms.ExceptionListener)
	 */
	@Override
	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.Connection#start()
	 */
	@Override
	public void start() throws JMSException {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see javax.jms.Connection#stop()
	 */
	@Override
	public void stop() throws JMSException {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		while (!isClosed) {
			try {
				Thread.currentThread().sleep(SLEEP_INTERVAL);
			} catch (Exception e) {

			}
			// 处理session的状态，去除bad的session
			Set set = connectionRecovery.keySet();
			Integer[] integers = new Integer[set.size()];
			set.toArray(integers);
			if (integers.length > 0) {
				HashMap sessions = connectionRecovery.get(integers[0]).getSessions();
				Set sessionKeys = sessions.keySet();
				Integer[] sessionIds = new Integer[sessionKeys.size()];
				sessionKeys.toArray(sessionIds);
				for (int i = 0 ; i < sessionIds.length; i++) {
					ClusterSessionImpl cacheSession = (ClusterSessionImpl) sessions.get(sessionIds[i]);
					if (cacheSession.isBad()) {
						for (int j = 0; j < integers.length; j++) {
							sessions.remove(sessionIds[i]);
						}
					}
				}
			}
			
		}
	}

	@Override
	public XASession createXASession() throws JMSException {
		if (!isXAConnection) {
			throw new JMSException("Connection is not a XAConnection");
		}
		int createSessionId = createSessionId();
		ClusterSessionImpl clusterSessionImpl = new ClusterSessionImpl(this, createSessionId, false, true);
		Set set = connectionRecovery.keySet();
		Integer[] integers = new Integer[set.size()];
		set.toArray(integers);
		for (int i = 0; i < integers.length; i++) {
			connectionRecovery.get(integers[i]).addSession(createSessionId, clusterSessionImpl);
		}
		return clusterSessionImpl;
	}
	
	protected XAQueueSession createXAQueueSession() throws JMSException {
		if (!isXAConnection) {
			throw new JMSException("Connection is not a XAConnection");
		}
		int createSessionId = createSessionId();
		QueueClusterSessionImpl clusterSessionImpl = new QueueClusterSessionImpl(this, createSessionId, false, true);
		Set set = connectionRecovery.keySet();
		Integer[] integers = new Integer[set.size()];
		set.toArray(integers);
		for (int i = 0; i < integers.length; i++) {
			connectionRecovery.get(integers[i]).addSession(createSessionId, clusterSessionImpl);
		}
		return clusterSessionImpl;
	}
}
