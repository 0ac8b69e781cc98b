/*
 * Presents several broker connections as one JMS MessageConsumer by opening a ClusterReceiver for
 * each connection record of the session's cluster connection. The constructor picks one setup path
 * by session mode: transacted sessions use the session's local XA manager, XA sessions use its
 * cluster XA resource, and all others use plain sessions. It then starts a background thread that
 * reruns the matching reconnect pass on a timer. Blocking receives make every receiver push into
 * one shared bounded queue, while receiveNoWait and setMessageListener switch them away from it.
 * The receivers map, the toggled flag and isClosed are shared between caller threads and that
 * reconnect thread.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.QueueConnectionFactory;
import com.pelbevia.tmqi.XAQueueConnectionFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * As a Runnable, run() is the reconnect loop; each init path starts it on its own thread once
 * setup succeeds.
 */
public class ClusterMessageConsumerImpl implements MessageConsumer, Runnable {

	public static final int MIN_CACHE_CAPACITY = 1;
	/**
	 * Capacity used only until an init path replaces it with the first record's consumer cache
	 * size.
	 */
	public static final int DEFAULT_CACHE_CAPACITY = 10000;
	/**
	 * Shared buffer for internal-listener mode; receive paths unwrap ClusterMessage or Message
	 * items and skip anything else, which includes the plain Object placeholders that close()
	 * inserts.
	 */
	private ArrayBlockingQueue receiveQueue = null;

	// session
	private ClusterSessionImpl clusterSession=null;

	// container with id-record key-value entries
	// in order to get properties of factory and initialize container
	private HashMap<Integer, ConnectionRecordContainer> connectionRecovery=null;
	// number of connection records
	private int activeNum=0;
	/**
	 * Set by close() or when setup opens no receiver; every receive path and the reconnect loop
	 * check it, and the loop exits once it is true.
	 */
	private Boolean isClosed=false;
	// container with id-receiver key-value entries
	private HashMap<Integer, ClusterReceiver> receivers=new HashMap<Integer, ClusterReceiver>();

	private Destination destination=null;

	/**
	 * Holds every record id, including ones whose receiver failed to open; reconnect passes walk a
	 * cloned copy, so ids with no entry in receivers get a fresh attempt on each pass.
	 */
	private ClusterId recordIds=new ClusterId();
	
	// seconds
	private int reconnectInterval = 30;
	/**
	 * Milliseconds per sleep step in run(); each step takes SLEEP_INTERVAL/1000 = 3 seconds off
	 * reconnectInterval.
	 */
	private static final int SLEEP_INTERVAL=3000;

	
	private String messageSelector = null;
	private MessageListener messageListener = null;
	private boolean noLocal = false;

	/**
	 * True while receivers feed receiveQueue. receive() and receive(timeout) set it, while
	 * receiveNoWait() and setMessageListener() clear it. reconnect() reads it to choose the mode
	 * for a newly built receiver.
	 */
	private Boolean toggled = false;

	private int cachSize= DEFAULT_CACHE_CAPACITY;

	/**
	 * Set only by init() when the cache size is exactly 1; sessions are then created transacted
	 * instead of with the session's acknowledge mode.
	 */
	private Boolean enableLocalTrans = false;
	
	private ClusterXAResourceImpl clusterXAResource=null;
	
	private ClusterLocalXAResourceManager localXAManager=null;

	/**
	 * Stores the selector settings before choosing a setup path, because every path reads them to
	 * create consumers. The chosen path throws JMSException when no connection record yields a
	 * receiver.
	 */
	public ClusterMessageConsumerImpl(ClusterSessionImpl session,
									  Destination destination,
									  String msgSelector, boolean noLocal)throws JMSException {
		clusterSession=session;
		this.destination = destination;
		this.messageSelector = msgSelector;
		this.noLocal = noLocal;
	
		// Transacted is tested first, so a session that also reports XA takes the local-XA path;
		// run() uses the same order.
		if(clusterSession.getTransacted()) {
			initLocalXA();
		}
		else if(clusterSession.isXATransaction()) {
			initXA();
		}
		else {
			init();			
		}		
	}
	
	private void init() throws JMSException {
		// Plain-session setup: one Connection, Session and MessageConsumer per record, each
		// wrapped in a receiver.
		connectionRecovery=clusterSession.getClusterConnection().getConnectionRecovery();
		Set keys=connectionRecovery.keySet();
		activeNum=keys.size();
		Integer[] intKeys=new Integer[activeNum];
		keys.toArray(intKeys);
		for(int i=0;i<activeNum;i++) {
			this.recordIds.add(intKeys[i]);
		}
		// Reconnect interval and cache size come from the first record alone and apply to the
		// whole consumer; an empty record map would make intKeys[0] throw
		// ArrayIndexOutOfBoundsException.
		this.reconnectInterval = 
				connectionRecovery.get(intKeys[0]).getFactoryRecord().getReconnectInterval();
		this.cachSize = connectionRecovery.get(intKeys[0]).getFactoryRecord().getConsumerCacheSize();
		// Capacity must be at least 1 or ArrayBlockingQueue throws IllegalArgumentException;
		// fairness true makes threads blocked on it proceed in arrival order.
		this.receiveQueue = new ArrayBlockingQueue(cachSize, true);
		if (cachSize == 1) {
			this.enableLocalTrans = true;
		}

		for(int i=0;i<activeNum;i++) {
			ConnectionRecordContainer recordContainer=
					connectionRecovery.get(intKeys[i]);
			clusterSession.getConsumers().add(this);
			String url=recordContainer.getFactoryRecord().getRemoteAddress();
			QueueConnectionFactory qcf = null;
			Connection conn = null;
			Session sess = null;
			MessageConsumer consumer = null;
			boolean initOK = false;
			//initialize ClusterReceiver
			try {
				// A fresh factory for each record, with its address list set to that record's
				// remote address before the record's other factory settings are applied.
				qcf = new QueueConnectionFactory();
				qcf.setProperty("tmqiAddressList", url);
				ClusterUtils.setFactoryProperties
						(qcf, recordContainer.getFactoryRecord());
				conn = qcf.createConnection();
				if(enableLocalTrans) {
					// In a transacted session JMS ignores the acknowledge mode, so 0 is only a
					// placeholder argument.
					sess = conn.createSession
							(true, 0);
				}
				else {
					sess = conn.createSession
							(false,
								 clusterSession.getAcknowledgeMode());
				}
				consumer =  sess.createConsumer(
						destination, messageSelector,noLocal);
				initOK = true;
			}
			catch (JMSException e) {
				// Partial resources are closed and cleanup errors are swallowed; the record then
				// has no receiver, so a later reconnect() pass will try it again.
				if(sess != null) {
					try {
						sess.close();
					}
					catch (Exception ee) {
					}
				}
				if(conn != null) {
					try {
						conn.close();
					}
					catch (Exception ee) {
					}
				}
				initOK = false;
			}
			if(initOK) {
				ClusterReceiver receiver=new ClusterReceiver(intKeys[i]);
				receiver.setEnableLocalTran(enableLocalTrans);
				receiver.setConn(conn);
				receiver.setSess(sess);
				receiver.setConsumer(consumer);
				// Status 2 marks a ready receiver; reconnect passes rebuild only receivers in
				// status 0.
				receiver.setStatus(2);
				receivers.put(intKeys[i],receiver);
	
			}
		}
		// Every record failed, so the consumer is marked closed and no reconnect thread is
		// started.
		if(receivers.keySet().size() == 0) {
			isClosed = true;
			throw new JMSException("no connection available");
		}
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * XA setup: like init(), but each XASession's XAResource is registered with the session's
	 * cluster XA resource, and receivers never use local transactions.
	 */
	private void initXA() throws JMSException {
		connectionRecovery=clusterSession.getClusterConnection().
				getConnectionRecovery();
		Set keys=connectionRecovery.keySet();
		activeNum=keys.size();
		Integer[] intKeys=new Integer[activeNum];
		keys.toArray(intKeys);
		for(int i=0;i<activeNum;i++) {
			this.recordIds.add(intKeys[i]);
		}
		this.reconnectInterval =
				connectionRecovery.get(intKeys[0]).getFactoryRecord().getReconnectInterval();
		clusterXAResource=(ClusterXAResourceImpl)clusterSession.getXAResource();
		this.cachSize = connectionRecovery.get(intKeys[0]).getFactoryRecord().getConsumerCacheSize();
		this.receiveQueue = new ArrayBlockingQueue(this.cachSize, true);

		
		for(int i=0;i<activeNum;i++) {
			ConnectionRecordContainer recordContainer=
					connectionRecovery.get(intKeys[i]);
			clusterSession.getConsumers().add(this);
			String url=recordContainer.getFactoryRecord().getRemoteAddress();
			XAQueueConnectionFactory qcf = null;
			XAConnection conn = null;
			XASession sess = null;
			XAResource xaresource = null;
			MessageConsumer consumer = null;
			boolean initOK = false;
			try {
				qcf = new XAQueueConnectionFactory();
				qcf.setProperty("tmqiAddressList", url);
				ClusterUtils.setFactoryProperties
						(qcf, recordContainer.getFactoryRecord());
				conn = qcf.createXAConnection();
				sess = conn.createXASession();
				xaresource = sess.getXAResource();
				// The resource is registered before the consumer is created, so a failure at
				// createConsumer leaves it registered until the catch block removes it.
				clusterXAResource.addXAResource(xaresource);
				consumer =  sess.createConsumer(
						destination, messageSelector,noLocal);
				initOK = true;
			}
			catch (JMSException e) {
				if(xaresource != null) {
					try {
						clusterXAResource.removeXAResource(xaresource);
					}
					catch (Exception ee) {
					}
				}
				if(sess != null) {
					try {
						sess.close();
					}
					catch (Exception ee) {
					}
				}
				if(conn != null) {
					try {
						conn.close();
					}
					catch (Exception ee) {
					}
				}
				initOK = false;
			}
			if(initOK) {
				ClusterReceiver receiver=new ClusterReceiver(intKeys[i]);
				// Local transactions stay off in XA mode whatever the cache size is;
				// enableLocalTrans is not consulted here.
				receiver.setEnableLocalTran(false);
				receiver.setConn(conn);
				receiver.setSess(sess);
				receiver.setConsumer(consumer);
				receiver.setClusterXAResource(clusterXAResource);
				receiver.setStatus(2);
				receivers.put(intKeys[i],receiver);
	
			}
		}
		if(receivers.keySet().size() == 0) {
			isClosed = true;
			throw new JMSException("no connection available");
		}
		
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Setup for transacted sessions: XA sessions whose resources are enlisted with the session's
	 * local XA manager rather than with the cluster XA resource.
	 */
	private void initLocalXA() throws JMSException {
		connectionRecovery=
				clusterSession.getClusterConnection().
				getConnectionRecovery();
		Set keys=connectionRecovery.keySet();
		activeNum=keys.size();
		Integer[] intKeys=new Integer[activeNum];
		keys.toArray(intKeys);
		for(int i=0;i<activeNum;i++) {
			this.recordIds.add(intKeys[i]);
		}
		this.reconnectInterval =
				connectionRecovery.get(intKeys[0]).getFactoryRecord().getReconnectInterval();
		// Fetched here as well, though receivers in this path are bound to localXAManager.
		clusterXAResource=(ClusterXAResourceImpl)clusterSession.getXAResource();
		this.cachSize = connectionRecovery.get(intKeys[0]).getFactoryRecord().getConsumerCacheSize();
		this.receiveQueue = new ArrayBlockingQueue(this.cachSize, true);

		this.localXAManager=
				clusterSession.getLocalXAResourceManager();
		for(int i=0;i<activeNum;i++) {
			ConnectionRecordContainer recordContainer=
					connectionRecovery.get(intKeys[i]);
			clusterSession.getConsumers().add(this);
			String url=recordContainer.getFactoryRecord().getRemoteAddress();
			XAQueueConnectionFactory qcf = null;
			XAConnection conn = null;
			XASession sess = null;
			XAResource xaresource = null;
			MessageConsumer consumer = null;
			boolean initOK = false;
			try {
				qcf = new XAQueueConnectionFactory();
				qcf.setProperty("tmqiAddressList", url);
				ClusterUtils.setFactoryProperties
						(qcf, recordContainer.getFactoryRecord());
				conn = qcf.createXAConnection();
				sess = conn.createXASession();
				xaresource = sess.getXAResource();
				localXAManager.addXAResource(xaresource);
				consumer =  sess.createConsumer(
						destination, messageSelector,noLocal);
				initOK = true;
			}
			catch (JMSException e) {
				if(xaresource != null) {
					try {
						// Takes back the resource registered above so the manager keeps no
						// resource whose session is being closed.
						localXAManager.removeXAResource(xaresource);
					}
					catch (Exception ee) {
					}
				}
				if(sess != null) {
					try {
						sess.close();
					}
					catch (Exception ee) {
					}
				}
				if(conn != null) {
					try {
						conn.close();
					}
					catch (Exception ee) {
					}
				}
				initOK = false;
			}
			if(initOK) {
				ClusterReceiver receiver=new ClusterReceiver(intKeys[i]);
				receiver.setEnableLocalTran(false);
				receiver.setConn(conn);
				receiver.setSess(sess);
				receiver.setConsumer(consumer);
				receiver.setLocalXAResource(localXAManager);
				receiver.setStatus(2);
				receivers.put(intKeys[i],receiver);
	
			}
		}
		if(receivers.keySet().size() == 0) {
			isClosed = true;
			throw new JMSException("no connection available");
		}
		
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Sends each current receiver's messages into receiveQueue; receivers that a reconnect pass
	 * adds later pick their mode from toggled or their own flag.
	 */
	private void setInternalListener() throws JMSException {
		Set keys = this.receivers.keySet();
		Integer[] ids = new Integer[keys.size()];
		keys.toArray(ids);
		for (int i = 0; i < ids.length; i++) {
			ClusterReceiver receiver 
					= receivers.get(ids[i]);
			receiver.setInternalListener(this.receiveQueue);
		}
	}
	
	/**
	 * Hands the listener to every current receiver; messageListener is stored by the caller so
	 * that reconnect passes can attach it to rebuilt receivers.
	 */
	private void setExternalListener(MessageListener listener)
			throws JMSException {
		Set keys = this.receivers.keySet();
		Integer[] ids = new Integer[keys.size()];
		keys.toArray(ids);
		for (int i = 0; i < ids.length; i++) {
			ClusterReceiver receiver 
					= receivers.get(ids[i]);
			receiver.setListener(listener);
		}
	}
	
	/**
	 * Takes every current receiver out of internal-listener mode so that receiveNoWait can pull
	 * from receivers directly.
	 */
	private void resetListener() throws JMSException {
		Set keys = this.receivers.keySet();
		Integer[] ids = new Integer[keys.size()];
		keys.toArray(ids);
		for (int i = 0; i < ids.length; i++) {
			ClusterReceiver receiver 
					= receivers.get(ids[i]);
			receiver.resetInternalListener();
		}		
	}
	
	/**
	 * Returns true after close() or after a setup that found no usable connection.
	 */
	public boolean isBad() {
		return this.isClosed;
	}
	/**
	 * One plain-session reconnect pass. It builds receivers for records that never had one and
	 * rebuilds those in status 0, then restores the consumer's listener mode on each.
	 */
	private void reconnect() throws JMSException{
		// traverse all connections and try to reconnect
		List<Integer> ids=this.recordIds.getCloned();
		for(int i=0;i<ids.size();i++) {
			int id=ids.get(i).intValue();
			ConnectionRecordContainer recordContainer=
					connectionRecovery.get(id);
			String url=recordContainer.getFactoryRecord().getRemoteAddress();
			ClusterReceiver receiver=receivers.get(id);
			// lazy initialization of receiver
			if(receiver==null) {
				QueueConnectionFactory qcf = null;
				Connection conn = null;
				Session sess = null;
				MessageConsumer consumer = null;
				boolean initOK = false;
				try {
					qcf = new QueueConnectionFactory();
					qcf.setProperty("tmqiAddressList", url);
					ClusterUtils.setFactoryProperties
							(qcf, recordContainer.getFactoryRecord());
					conn = qcf.createConnection();
					if(enableLocalTrans) {
						sess = conn.createSession
								(true, 0);
					}
					else {
						sess = conn.createSession
								(false,
										clusterSession.getAcknowledgeMode());
					}
					consumer =  sess.createConsumer(
							destination, messageSelector,noLocal);
					initOK = true;

				}
				catch (JMSException e) {
					if(sess != null) {
						try {
							sess.close();
						}
						catch (Exception ee) {
						}
					}
					if(conn != null) {
						try {
							conn.close();
						}
						catch (Exception ee) {
						}
					}
					initOK = false;
				}
				if(initOK) {
					receiver = new ClusterReceiver(id);
					receiver.setEnableLocalTran(enableLocalTrans);
					receiver.setConn(conn);
					receiver.setSess(sess);
					receiver.setConsumer(consumer);
					receiver.setStatus(2);
					receivers.put(id,receiver);
					// A new receiver follows the consumer-wide mode: internal queue if toggled,
					// otherwise the external listener if one has been set.
					if (this.toggled) {
						receiver.setInternalListener(this.receiveQueue);
					} else if (this.messageListener != null) {
						receiver.setListener(this.messageListener);
					}
				}
			}
			else {
				int status=receiver.getStatus();
				// Statuses 1, 2 and 3 are all left alone; only status 0 leads to a rebuild.
				if(status==1||
						status==3) {
					continue;
				}
				else if(status==2) {
					continue;
				}
				else if(status==0) {
					// reconnect
					QueueConnectionFactory qcf = null;
					Connection conn = null;
					Session sess = null;
					MessageConsumer consumer = null;
					boolean initOK = false;
					try {
						qcf = new QueueConnectionFactory();
						qcf.setProperty("tmqiAddressList", url);
						ClusterUtils.setFactoryProperties
								(qcf, recordContainer.getFactoryRecord());
						conn = qcf.createConnection();
						if(enableLocalTrans) {
							sess = conn.createSession
									(true, 0);
						}
						else {
							sess = conn.createSession
									(false,
											clusterSession.getAcknowledgeMode());
						}
						consumer =  sess.createConsumer(
								destination, messageSelector,noLocal);

						initOK = true;
					}
					catch (JMSException e) {
						if(sess != null) {
							try {
								sess.close();
							}
							catch (Exception ee) {
							}
						}
						if(conn != null) {
							try {
								conn.close();
							}
							catch (Exception ee) {
							}
						}
						initOK = false;
					}
					if(initOK) {
						// The existing receiver object is reused, so its map entry and id stay the
						// same while its connection, session and consumer are replaced.
						receiver.setEnableLocalTran(enableLocalTrans);
						receiver.setConn(conn);
						receiver.setSess(sess);
						receiver.setConsumer(consumer);
						receiver.setStatus(2);
						// The rebuilt receiver keeps its own internal-mode flag rather than
						// reading the consumer's toggled.
						if (receiver.getInternalToggled()) {
							receiver.setInternalListener(this.receiveQueue);
						} else if (this.messageListener != null) {
							receiver.setListener(this.messageListener);
						}
					}		
				}
			}
		}

	}
	
	/**
	 * XA version of reconnect(); new XAResources are registered with clusterXAResource and removed
	 * again if building the consumer fails.
	 */
	private void reconnectXA() throws JMSException{
		// traverse all connections and try to reconnect
		List<Integer> ids=this.recordIds.getCloned();
		for(int i=0;i<ids.size();i++) {
			int id=ids.get(i).intValue();
			ConnectionRecordContainer recordContainer=
					connectionRecovery.get(id);
			String url=recordContainer.getFactoryRecord().getRemoteAddress();
			ClusterReceiver receiver=receivers.get(id);
			// lazy initialization of receiver
			if(receiver==null) {
				XAQueueConnectionFactory qcf = null;
				XAConnection conn = null;
				XASession sess = null;
				XAResource xaresource = null;
				MessageConsumer consumer = null;
				boolean initOK = false;
				try {
					qcf = new XAQueueConnectionFactory();
					qcf.setProperty("tmqiAddressList", url);
					ClusterUtils.setFactoryProperties
							(qcf, recordContainer.getFactoryRecord());
					conn = qcf.createXAConnection();
					sess = conn.createXASession();
					xaresource = sess.getXAResource();
					clusterXAResource.addXAResource(xaresource);
					consumer =  sess.createConsumer(
							destination, messageSelector,noLocal);
					initOK = true;
				}
				catch (JMSException e) {
					if(xaresource != null) {
						try {
							clusterXAResource.removeXAResource(xaresource);
						}
						catch (Exception ee) {
						}
					}
					if(sess != null) {
						try {
							sess.close();
						}
						catch (Exception ee) {
						}
					}
					if(conn != null) {
						try {
							conn.close();
						}
						catch (Exception ee) {
						}
					}
					initOK = false;
				}
				if(initOK) {
					receiver=new ClusterReceiver(id);
					receiver.setEnableLocalTran(false);
					receiver.setConn(conn);
					receiver.setSess(sess);
					receiver.setConsumer(consumer);
					receiver.setClusterXAResource(clusterXAResource);
					receiver.setStatus(2);
					receivers.put(id,receiver);
					// The mode comes from the new receiver's own internal flag, not from toggled.
					if (receiver.getInternalToggled()) {
						receiver.setInternalListener(this.receiveQueue);
					} else if (this.messageListener != null) {
						receiver.setListener(this.messageListener);
					}
				}
			}
			else {
				int status=receiver.getStatus();
				if(status==1||
						status == 3) {
					continue;
				}
				else if(status==2) {
					continue;
				}
				else if(status==0) {
					// reconnect
					XAQueueConnectionFactory qcf = null;
					XAConnection conn = null;
					XASession sess = null;
					XAResource xaresource = null;
					MessageConsumer consumer = null;
					boolean initOK = false;
					try {
						qcf = new XAQueueConnectionFactory();
						qcf.setProperty("tmqiAddressList", url);
						ClusterUtils.setFactoryProperties
								(qcf, recordContainer.getFactoryRecord());
						conn = qcf.createXAConnection();
						sess = conn.createXASession();
						xaresource = sess.getXAResource();
						// Each rebuild registers the new session's XAResource with the cluster
						// resource before creating the consumer.
						clusterXAResource.addXAResource(xaresource);
						consumer =  sess.createConsumer(
								destination, messageSelector,noLocal);
						initOK = true;
					}
					catch (JMSException e) {
						if(xaresource != null) {
							try {
								clusterXAResource.removeXAResource(xaresource);
							}
							catch (Exception ee) {
							}
						}
						if(sess != null) {
							try {
								sess.close();
							}
							catch (Exception ee) {
							}
						}
						if(conn != null) {
							try {
								conn.close();
							}
							catch (Exception ee) {
							}
						}

						initOK = false;
					}
					if(initOK) {
						receiver.setEnableLocalTran(false);
						receiver.setConn(conn);
						receiver.setSess(sess);
						receiver.setConsumer(consumer);
						receiver.setClusterXAResource(clusterXAResource);
						receiver.setStatus(2);
						if (receiver.getInternalToggled()) {
							receiver.setInternalListener(this.receiveQueue);
						} else if (this.messageListener != null) {
							receiver.setListener(this.messageListener);
						}
					}
				}
			}
		}

	}

	/**
	 * Reconnect pass for transacted sessions; it mirrors reconnectXA() but enlists resources with
	 * localXAManager.
	 */
	private void reconnectLocalXA() throws JMSException{
		// traverse all connections and try to reconnect
		List<Integer> ids=this.recordIds.getCloned();
		for(int i=0;i<ids.size();i++) {
			int id=ids.get(i).intValue();
			ConnectionRecordContainer recordContainer=
					connectionRecovery.get(id);
			String url=recordContainer.getFactoryRecord().getRemoteAddress();
			ClusterReceiver receiver=receivers.get(id);
			// lazy initialization of receiver
			if(receiver==null) {
				XAQueueConnectionFactory qcf = null;
				XAConnection conn = null;
				XASession sess = null;
				XAResource xaresource = null;
				MessageConsumer consumer = null;
				boolean initOK = false;
				try {
					qcf = new XAQueueConnectionFactory();
					qcf.setProperty("tmqiAddressList", url);
					ClusterUtils.setFactoryProperties
							(qcf, recordContainer.getFactoryRecord());
					conn = qcf.createXAConnection();
					sess = conn.createXASession();
					xaresource = sess.getXAResource();
					localXAManager.addXAResource(xaresource);
					consumer =  sess.createConsumer(
							destination, messageSelector,noLocal);
					initOK = true;
				}
				catch (JMSException e) {
					if(xaresource != null) {
						try {
							localXAManager.removeXAResource(xaresource);
						}
						catch (Exception ee) {
						}
					}
					if(sess != null) {
						try {
							sess.close();
						}
						catch (Exception ee) {
						}
					}
					if(conn != null) {
						try {
							conn.close();
						}
						catch (Exception ee) {
						}
					}
					initOK = false;
				}
				if(initOK) {
					receiver=new ClusterReceiver(id);
					receiver.setEnableLocalTran(false);
					receiver.setConn(conn);
					receiver.setSess(sess);
					receiver.setConsumer(consumer);
					receiver.setLocalXAResource(this.localXAManager);
					receiver.setStatus(2);
					receivers.put(id,receiver);
					if (receiver.getInternalToggled()) {
						receiver.setInternalListener(this.receiveQueue);
					} else if (this.messageListener != null) {
						receiver.setListener(this.messageListener);
					}
				}
			}
			else {
				int status=receiver.getStatus();
				if(status==1||
						status == 3) {
					continue;
				}
				else if(status==2) {
					continue;
				}
				else if(status==0) {
					// reconnect
					XAQueueConnectionFactory qcf = null;
					XAConnection conn = null;
					XASession sess = null;
					XAResource xaresource = null;
					MessageConsumer consumer = null;
					boolean initOK = false;
					try {
						qcf = new XAQueueConnectionFactory();
						qcf.setProperty("tmqiAddressList", url);
						ClusterUtils.setFactoryProperties
								(qcf, recordContainer.getFactoryRecord());
						conn = qcf.createXAConnection();
						sess = conn.createXASession();
						xaresource = sess.getXAResource();
						// The resource is added before the consumer is created; on failure the
						// catch block removes it from the manager again.
						localXAManager.addXAResource(xaresource);
						consumer =  sess.createConsumer(
								destination, messageSelector,noLocal);
						initOK = true;
					}
					catch (JMSException e) {
						if(xaresource != null) {
							try {
								localXAManager.removeXAResource(xaresource);
							}
							catch (Exception ee) {
							}
						}
						if(sess != null) {
							try {
								sess.close();
							}
							catch (Exception ee) {
							}
						}
						if(conn != null) {
							try {
								conn.close();
							}
							catch (Exception ee) {
							}
						}

						initOK = false;
					}
					if(initOK) {
						receiver.setEnableLocalTran(false);
						receiver.setConn(conn);
						receiver.setSess(sess);
						receiver.setConsumer(consumer);
						receiver.setLocalXAResource(localXAManager);
						receiver.setStatus(2);
						if (receiver.getInternalToggled()) {
							receiver.setInternalListener(this.receiveQueue);
						} else if (this.messageListener != null) {
							receiver.setListener(this.messageListener);
						}
					}
				}
			}
		}

	}
		
	@Override
	public void close() throws JMSException {
		// The first caller flips isClosed and carries on; later callers return at once.
		synchronized(this.isClosed) {
			if(this.isClosed) {
				return;
			}
			isClosed=true;
		}
		// Walks the cloned id list, so receivers are closed by record id; clearing the map
		// afterwards leaves nothing for receive paths to use.
		List<Integer> ids=recordIds.getCloned();
		for(int i=0;i<ids.size();i++) {
			ClusterReceiver receiver=this.receivers.get(ids.get(i));
				if(receiver!=null) {
					receiver.close();
				}
		}
		receivers.clear();
		// Wakes threads blocked in receive() by offering up to one placeholder per record id, each
		// waiting at most 1 second. With 3 records and an empty queue, 3 placeholders are added.
		// Each woken taker skips its placeholder, loops, and then throws at the isClosed check.
		for (int i = 0; i < ids.size(); i++)
		{
			try
			{
				if (receiveQueue.remainingCapacity() > 0)
				{
					receiveQueue.offer(new Object(), 1, TimeUnit.SECONDS);
				}
			}
			catch (InterruptedException localInterruptedException) {}
		}
	}

	@Override
	public String getMessageSelector() throws JMSException {
		return messageSelector;
	}

	@Override
	public Message receive() throws JMSException {
		Message message = null;
		Object obj = null; 
		while(1 == 1) {
			if (this.isClosed) {
				throw new JMSException("ClusterMessageConsumer has been closed");
			}
			try {
				synchronized(this.toggled) {
					// The first blocking receive switches every receiver to feed receiveQueue; the
					// switch stays on until receiveNoWait or setMessageListener clears it.
					if (!this.toggled) {
						this.setInternalListener();
						this.toggled = true;
					}
				}
				// take() waits with no time limit; only a queued item or an interrupt ends the
				// wait.
				obj = receiveQueue.take();
				if (obj instanceof ClusterMessage) {
					ClusterMessage cmsg = (ClusterMessage)obj;
					message = cmsg.getMsg();
					// A ClusterMessage wrapper gets alarm() called on it once its payload has been
					// taken out.
					cmsg.alarm();
					break;
				}
				else if (obj instanceof Message) {
					message = (Message) obj;
					break;
				}
				else {
					// A non-message item (a close() placeholder) is skipped, and the isClosed
					// check at the top of the loop then ends the call.
					continue;
				}
				
			}
			catch (Exception e) {
				// Any failure, including interruption and JMSExceptions from the receivers, is
				// rethrown as a new JMSException that carries only the original message text.
				throw new JMSException(e.getMessage());
			}
		}
		
		return message;
	}

	@Override
	public Message receiveNoWait() throws JMSException {
		Message message = null;
		Object obj = null; 
		while(1 == 1) {
			if (this.isClosed) {
				throw new JMSException("ClusterMessageConsumer has been closed");
			}
			try {
				// Messages already buffered in internal mode are drained first, so nothing queued
				// is lost by the mode switch below.
				if (receiveQueue.size() > 0) {
					obj = receiveQueue.poll();
					if (obj instanceof ClusterMessage) {
						ClusterMessage cmsg = (ClusterMessage)obj;
						message = cmsg.getMsg();
						cmsg.alarm();
						break;
					}
					else if (obj instanceof Message) {
						message = (Message) obj;
						break;
					}
					else {
						continue;
					}
				}
				else {
					// The queue is empty, so receivers leave internal mode and are polled
					// directly.
					synchronized(this.toggled) {
						if (this.toggled) {
							this.resetListener();
							this.toggled = false;
						}
					}
					// according to the strategy,
					// pick up a ClusterReceiver and get message
					int tryNum = 0;
					int availableNum = 0;
					do {
						ClusterReceiver receiver = null;
						// The strategy is asked at most twice for a receiver; if both calls give
						// null, the method returns null.
						for (int i = 0; i < 2; i++) {
							receiver = ClusterReceiverStrategy.
									getAvailableClusterReceiver
										(recordIds, receivers);
							if (receiver != null) {
								break;
							}
						}
						if (receiver ==  null) {
							return null;
						}
						message = receiver.receiveNoWait();
						if (message != null) return message;
						tryNum++;
						// availableNum is computed once, after the first empty poll, and caps the
						// attempts. With 3 available, tryNum goes 1, 2, 3 and the loop stops after
						// the third poll. With 0 or 1 available, it stops after the first.
						if(tryNum == 1)
						{
							availableNum = ClusterReceiverStrategy.
									getAvailableClusterReceiverNum(recordIds, receivers);
						}
					} while (tryNum < availableNum);
					// Every polled receiver came back empty, so message is still null here.
					break;
				}
			}
			catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}

		return message;
	}

	@Override
	public Message receive(long timeout) throws JMSException {
		Message message = null;
		Object obj = null;
	
		if (this.isClosed) {
			throw new JMSException("ClusterMessageConsumer has been closed");
		}
		
		if (timeout == 0) {
			return receive();
		}
		else if (timeout < 0) {
			throw new JMSException("timeout value " + timeout + " is invalid");
		}
		
		try {
			synchronized(this.toggled) {
				if (!this.toggled) {
					this.setInternalListener();
					this.toggled = true;
				}
			}
			// Unlike receive(), a close() placeholder is not retried; it falls through to the else
			// branch and yields null.
			obj = this.receiveQueue.poll(timeout, TimeUnit.MILLISECONDS);
			if (obj instanceof ClusterMessage) {
				ClusterMessage cmsg = (ClusterMessage)obj;
				message = cmsg.getMsg();
				cmsg.alarm();
			}
			else if (obj instanceof Message) {
				message = (Message) obj;
			}
			else {
				message = null;
			}
			
		}
		catch (Exception e) {
			throw new JMSException(e.getMessage());
		}			
	
		
		return message;
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		return this.messageListener;
	}

	@Override
	public void setMessageListener(MessageListener listener)
			throws JMSException {
		// Clearing toggled makes later reconnect passes attach the external listener to new
		// receivers instead of the internal queue.
		synchronized(this.toggled) {
			if(this.toggled) {
				this.toggled = false;
			}
		}
		// add this listener to every receiver
		this.setExternalListener(listener);
		// Stored after every receiver has the listener, so reconnect passes that read it later
		// reattach the same listener.
		this.messageListener = listener;
	}

	public Destination getDestination() {
		return this.destination;
	}

	@Override
	public void run() {
		// Each turn runs one reconnect pass and then sleeps roughly reconnectInterval seconds,
		// returning once the consumer is closed.
		while(1 == 1) {
			//scanning the connections and reconnect
			if (this.isClosed) return;

			try {
				// Same mode order as the constructor, so the reconnect variant matches the way the
				// receivers were first built.
				if(clusterSession.getTransacted()) {
					reconnectLocalXA();
				}
				else if(clusterSession.isXATransaction()) {
					reconnectXA();
				}
				else {
				reconnect();
				}
			} catch (JMSException e2) {
				// A failed pass is only printed; the loop carries on and tries again after the
				// next sleep.
				e2.printStackTrace();
			}
			// The interval is counted down in 3-second steps. For 30 seconds that is 10 sleeps;
			// for 10 seconds it is 4 sleeps (10, 7, 4, 1, then -2), giving 12 seconds. An
			// interrupt ends the sleeping early and starts the next pass at once.
			int interval=reconnectInterval;		
			try {				// 把休眠分解为多次休眠，方便close能及时执行完成;
				  while (!this.isClosed) {
					  Thread.currentThread().sleep(SLEEP_INTERVAL);
	                  interval -=SLEEP_INTERVAL/1000;
	                  if (interval <=0)
	                      break;
	              }
			} catch (InterruptedException e) {
			}
		}
	}
}
