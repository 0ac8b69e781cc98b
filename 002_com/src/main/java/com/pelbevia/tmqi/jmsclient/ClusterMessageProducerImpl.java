/*
 * Implements a JMS producer that spreads sends over one broker connection per record in the
 * cluster connection's recovery map. The constructor picks one setup path from the session:
 * transacted sessions enlist XA sessions with the local XA manager, XA sessions enlist them with
 * the cluster XA resource, and all others use plain sessions. Each record that connects becomes a
 * ClusterSender in senders, keyed by record id; setup fails if none connect. A thread started at
 * the end of setup runs run, which periodically rebuilds missing senders or senders in status 0
 * until isClosed is set. send asks ClusterSenderStrategy for a sender, closes any sender whose
 * send fails on the connection, and asks again.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.QueueConnectionFactory;
import com.pelbevia.tmqi.XAQueueConnectionFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class ClusterMessageProducerImpl implements MessageProducer, Runnable {

	/**
	 * Number of record ids found at setup; it sizes the key array and bounds the setup loops.
	 */
	private int activeNum = 0;

	/**
	 * Set by close, or by setup when no record connects; read by send, isBad and the reconnect
	 * thread's loops.
	 */
	private Boolean isClosed = false;

	/**
	 * Record id to sender, holding only records that connected; the reconnect thread adds entries
	 * while send reads them.
	 */
	private HashMap<Integer, ClusterSender> senders = new HashMap<Integer, ClusterSender>();

	private Destination destination;

	/**
	 * Holds every record id, connected or not, so the strategy, close and reconnect passes all
	 * cover the full cluster.
	 */
	private ClusterId recordIds = new ClusterId();

	private HashMap<Integer, ConnectionRecordContainer> connectionRecovery;

	/**
	 * Seconds between reconnect passes; setup replaces this default with the first record's value.
	 */
	private int reconnectInterval = 30;

	/**
	 * Milliseconds per nap in run; short naps let a close be noticed within about three seconds.
	 */
	private static final int SLEEP_INTERVAL = 3000;

	/**
	 * This value and the two defaults below are used by the send overloads that take no explicit
	 * value.
	 */
	private int deliveryMode = Message.DEFAULT_DELIVERY_MODE;

	private int priority = Message.DEFAULT_PRIORITY;

	private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

	private ClusterSessionImpl clusterSession;

	/**
	 * Set only on the XA path, and the local manager below only on the transacted path; each
	 * sender of that path is enlisted with it.
	 */
	private ClusterXAResourceImpl clusterXAResource = null;

	private ClusterLocalXAResourceManager localXAManager = null;

	/**
	 * The transacted check comes first, so a transacted session takes the local XA path even if it
	 * also reports an XA transaction.
	 */
	public ClusterMessageProducerImpl(ClusterSessionImpl clusterSession,
			Destination destination) throws JMSException {
		this.clusterSession = clusterSession;
		this.destination = destination;

		if (clusterSession.getTransacted()) {
			initLocalXA();
		} else if (clusterSession.isXATransaction()) {
			initXA();
		} else {
			init();
		}
	}

	/**
	 * Builds a plain session and a destination-less producer for each record and keeps the ones
	 * that succeed.
	 */
	private void init() throws JMSException {
		boolean result;
		connectionRecovery = clusterSession.getClusterConnection()
				.getConnectionRecovery();
		// A non-empty recovery map is required, since the first key is read without a check; key
		// order is whatever the map's key set yields.
		Set<Integer> keys = connectionRecovery.keySet();
		activeNum = keys.size();
		Integer[] keyArray = new Integer[activeNum];
		keys.toArray(keyArray);

		for (int i = 0; i < activeNum; i++) {
			recordIds.add(keyArray[i]);
		}

		// The reconnect interval comes only from the first key's factory record.
		ConnectionRecordContainer container = connectionRecovery
				.get(keyArray[0]);
		reconnectInterval = container.getFactoryRecord()
				.getReconnectInterval();

		for (int i = 0; i < activeNum; i++) {
			container = connectionRecovery.get(keyArray[i]);
			clusterSession.getProducers().add(this);
			QueueConnectionFactory fctry;
			String addrList = container.getFactoryRecord().getRemoteAddress();

			Connection conn = null;
			Session sess = null;
			MessageProducer producer = null;
			result = true;
			try {
				fctry = new QueueConnectionFactory();
				// The record's remote address list goes in as the tmqiAddressList property, then
				// ClusterUtils copies the record's other factory settings.
				fctry.setProperty("tmqiAddressList", addrList);
				ClusterUtils.setFactoryProperties(fctry, container
						.getFactoryRecord());
				conn = fctry.createConnection();
				sess = conn.createSession(false, clusterSession
						.getAcknowledgeMode());
				// A null destination means each send must name its destination, which is why every
				// send overload passes one.
				producer = sess.createProducer(null);
			} catch (JMSException e) {
				// On failure, the partial session and connection are closed and their errors
				// ignored; the id stays in recordIds without a sender, so the reconnect thread
				// retries it.
				result = false;
				
				if (sess != null) {
					try {
						sess.close();
					} catch (Exception e2) {
					}
				}
				
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception e1) {
					}
				}
				
				
			}

			if (result) {
				ClusterSender sender = new ClusterSender(keyArray[i]);
				sender.setConn(conn);
				sender.setSess(sess);
				sender.setProducer(producer);
				// Send weight comes from the factory record and the running weight starts at 0,
				// ready for ClusterSenderStrategy's selection.
				sender.setWeight(container.getFactoryRecord()
						.getSendMessageWeight());
				sender.setCurWeight(0);
				// Status 2 marks a connected sender; reconnect passes skip statuses 1, 2 and 3 and
				// rebuild only status 0.
				sender.setStatus(2);
				// connected
				this.senders.put(keyArray[i], sender);
			}

		}

		// With no sender at all, the producer is marked closed and throws before the reconnect
		// thread starts.
		if (this.senders.keySet().size() == 0) {
			this.isClosed = true;
			throw new JMSException("no connection available");
		}
		// start the reconnect thread
		(new Thread(this)).start();
	}

	/**
	 * Same as init, but it builds XA connections and sessions and enlists each session's
	 * XAResource with the session's cluster XA resource.
	 */
	private void initXA() throws JMSException {
		boolean result;
		connectionRecovery = clusterSession.getClusterConnection()
				.getConnectionRecovery();
		Set<Integer> keys = connectionRecovery.keySet();
		activeNum = keys.size();
		Integer[] keyArray = new Integer[activeNum];
		keys.toArray(keyArray);

		for (int i = 0; i < activeNum; i++) {
			recordIds.add(keyArray[i]);
		}

		ConnectionRecordContainer container = connectionRecovery
				.get(keyArray[0]);
		reconnectInterval = container.getFactoryRecord()
				.getReconnectInterval();

		// The session's XAResource must be a ClusterXAResourceImpl, or this cast throws
		// ClassCastException.
		clusterXAResource = (ClusterXAResourceImpl) clusterSession
				.getXAResource();

		for (int i = 0; i < activeNum; i++) {
			container = connectionRecovery.get(keyArray[i]);
			clusterSession.getProducers().add(this);
			XAQueueConnectionFactory xafctry;
			String addrList = container.getFactoryRecord().getRemoteAddress();

			XAConnection conn = null;
			XASession sess = null;
			XAResource xares = null;
			MessageProducer producer = null;
			result = true;
			try {
				xafctry = new XAQueueConnectionFactory();
				xafctry.setProperty("tmqiAddressList", addrList);
				ClusterUtils.setFactoryProperties(xafctry, container
						.getFactoryRecord());
				conn = xafctry.createXAConnection();
				sess = conn.createXASession();
				xares = sess.getXAResource();
				// The resource is enlisted before the producer is created, so a later
				// createProducer failure leaves it registered; the catch below removes it.
				clusterXAResource.addXAResource(xares);
				producer = sess.createProducer(null);
			} catch (JMSException e) {
				result = false;
				if (xares != null) {
					try {
						clusterXAResource.removeXAResource(xares);
					} catch (Exception e2) {
					}
				}
				
				if (sess != null) {
					try {
						sess.close();
					} catch (Exception e3) {
					}
				}
				
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception e1) {
					}
				}
				
				
			}

			if (result) {
				ClusterSender sender = new ClusterSender(keyArray[i]);
				sender.setConn(conn);
				sender.setSess(sess);
				sender.setProducer(producer);
				sender.setWeight(container.getFactoryRecord()
						.getSendMessageWeight());
				sender.setCurWeight(0);
				sender.setClusterXAResource(clusterXAResource);
				sender.setStatus(2);
				// connected
				this.senders.put(keyArray[i], sender);
			}

		}

		if (this.senders.keySet().size() == 0) {
			this.isClosed = true;
			throw new JMSException("no connection available");
		}
		// start the reconnect thread
		(new Thread(this)).start();
	}

	/**
	 * Same as initXA, but each XAResource is enlisted with the session's local XA resource manager
	 * instead.
	 */
	private void initLocalXA() throws JMSException {
		boolean result;
		connectionRecovery = clusterSession.getClusterConnection()
				.getConnectionRecovery();
		Set<Integer> keys = connectionRecovery.keySet();
		activeNum = keys.size();
		Integer[] keyArray = new Integer[activeNum];
		keys.toArray(keyArray);

		for (int i = 0; i < activeNum; i++) {
			recordIds.add(keyArray[i]);
		}

		ConnectionRecordContainer container = connectionRecovery
				.get(keyArray[0]);
		reconnectInterval = container.getFactoryRecord()
				.getReconnectInterval();

		localXAManager = clusterSession.getLocalXAResourceManager();

		for (int i = 0; i < activeNum; i++) {
			container = connectionRecovery.get(keyArray[i]);
			clusterSession.getProducers().add(this);
			XAQueueConnectionFactory xafctry;
			String addrList = container.getFactoryRecord().getRemoteAddress();

			XAConnection conn = null;
			XASession sess = null;
			XAResource xares = null;
			MessageProducer producer = null;
			result = true;
			try {
				xafctry = new XAQueueConnectionFactory();
				xafctry.setProperty("tmqiAddressList", addrList);
				ClusterUtils.setFactoryProperties(xafctry, container
						.getFactoryRecord());
				conn = xafctry.createXAConnection();
				sess = conn.createXASession();
				xares = sess.getXAResource();
				// The resource is enlisted before the producer is created, so the catch must
				// remove it if createProducer then fails.
				localXAManager.addXAResource(xares);
				producer = sess.createProducer(null);
			} catch (JMSException e) {
				result = false;
				if (xares != null) {
					try {
						localXAManager.removeXAResource(xares);
					} catch (Exception e2) {
					}
				}
				
				if (sess != null) {
					try {
						sess.close();
					} catch (Exception e3) {
					}
				}
				
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception e1) {
					}
				}
				
				
			}

			if (result) {
				ClusterSender sender = new ClusterSender(keyArray[i]);
				sender.setConn(conn);
				sender.setSess(sess);
				sender.setProducer(producer);
				sender.setWeight(container.getFactoryRecord()
						.getSendMessageWeight());
				sender.setCurWeight(0);
				sender.setLocalXAResource(localXAManager);
				sender.setStatus(2);
				// connected
				this.senders.put(keyArray[i], sender);
			}

		}

		if (this.senders.keySet().size() == 0) {
			this.isClosed = true;
			throw new JMSException("no connection available");
		}
		// start the reconnect thread
		(new Thread(this)).start();
	}

	/**
	 * Makes one reconnect pass for plain sessions: it connects records that have no sender and
	 * rebuilds, in place, senders whose status is 0.
	 */
	private void reconnect() {
		boolean result;
		ClusterSender sender;
		int status;
		// The pass iterates the list from getCloned, not recordIds itself.
		List<Integer> ids = recordIds.getCloned();
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			QueueConnectionFactory fctry;
			ConnectionRecordContainer container = connectionRecovery.get(id);
			String addrList = container.getFactoryRecord().getRemoteAddress();
			sender = this.senders.get(id);

			// A missing sender means this record never connected at setup or in an earlier pass;
			// success adds a new sender to the map.
			if (sender == null) {
				Connection conn = null;
				Session sess = null;
				MessageProducer producer = null;
				result = true;
				try {
					fctry = new QueueConnectionFactory();
					fctry.setProperty("tmqiAddressList",
							addrList);
					ClusterUtils.setFactoryProperties(fctry, container
							.getFactoryRecord());
					conn = fctry.createConnection();
					sess = conn.createSession(false, clusterSession
							.getAcknowledgeMode());
					producer = sess.createProducer(null);
				} catch (JMSException e) {
					result = false;
					if (sess != null) {
						try {
							sess.close();
						} catch (Exception e2) {
						}
					}
					
					if (conn != null) {
						try {
							conn.close();
						} catch (Exception e1) {
						}
					}
					
					
				}
				if (result) {
					sender = new ClusterSender(id);
					sender.setConn(conn);
					sender.setSess(sess);
					sender.setProducer(producer);
					sender.setWeight(container.getFactoryRecord()
							.getSendMessageWeight());
					sender.setCurWeight(0);
					sender.setStatus(2);
					// connected
					this.senders.put(id, sender);
				}
				continue;
			}

			status = sender.getStatus();
			// Statuses 1, 2 and 3 are left alone; only status 0 causes a rebuild.
			if (status == 2
					|| status == 3
					|| status == 1) {
				continue;
			} else if (status == 0) {
				Connection conn = null;
				Session sess = null;
				MessageProducer producer = null;
				result = true;
				try {
					fctry = new QueueConnectionFactory();
					fctry.setProperty("tmqiAddressList",
							addrList);
					ClusterUtils.setFactoryProperties(fctry, container
							.getFactoryRecord());
					conn = fctry.createConnection();
					sess = conn.createSession(false, clusterSession
							.getAcknowledgeMode());
					producer = sess.createProducer(null);
				} catch (JMSException e) {
					result = false;
					if (sess != null) {
						try {
							sess.close();
						} catch (Exception e2) {
						}
					}
					
					if (conn != null) {
						try {
							conn.close();
						} catch (Exception e1) {
						}
					}
					
					
				}

				// The existing sender object is reused, so holders of it see the new connection;
				// its running weight is reset to 0.
				if (result) {
					sender.setConn(conn);
					sender.setSess(sess);
					sender.setProducer(producer);
					sender.setWeight(container.getFactoryRecord()
							.getSendMessageWeight());
					sender.setCurWeight(0);
					sender.setStatus(2);
					// connected
				}
			}
		}
	}

	/**
	 * Makes one reconnect pass for XA sessions, enlisting each new XAResource with
	 * clusterXAResource, following the same rules as reconnect.
	 */
	private void reconnectXA() {
		boolean result;
		ClusterSender sender;
		int status;
		List<Integer> ids = recordIds.getCloned();
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			XAQueueConnectionFactory xafctry;
			ConnectionRecordContainer container = connectionRecovery.get(id);
			String addrList = container.getFactoryRecord().getRemoteAddress();
			sender = this.senders.get(id);
			if (sender == null) {
				result = true;
				XAConnection conn = null;
				XASession sess = null;
				XAResource xares = null;
				MessageProducer producer = null;
				try {
					xafctry = new XAQueueConnectionFactory();
					xafctry.setProperty("tmqiAddressList",
							addrList);
					ClusterUtils.setFactoryProperties(xafctry, container
							.getFactoryRecord());
					conn = xafctry.createXAConnection();
					sess = conn.createXASession();
					xares = sess.getXAResource();
					// As in setup, the resource is enlisted before the producer is created and
					// removed again in the catch on failure.
					clusterXAResource.addXAResource(xares);
					producer = sess.createProducer(null);
				} catch (JMSException e) {
					result = false;
					if (xares != null) {
						try {
							clusterXAResource.removeXAResource(xares);
						} catch (Exception e2) {
						}
					}
					
					if (sess != null) {
						try {
							sess.close();
						} catch (Exception e3) {
						}
					}
					
					if (conn != null) {
						try {
							conn.close();
						} catch (Exception e1) {
						}
					}
					
					
				}
				if (result) {
					sender = new ClusterSender(id);
					sender.setConn(conn);
					sender.setSess(sess);
					sender.setProducer(producer);
					sender.setWeight(container.getFactoryRecord()
							.getSendMessageWeight());
					sender.setCurWeight(0);
					sender.setClusterXAResource(clusterXAResource);
					sender.setStatus(2);
					// connected
					this.senders.put(id, sender);
				}
				continue;
			}

			// Only status 0 is rebuilt; the rebuilt sender is given the cluster XA resource again.
			status = sender.getStatus();
			if (status == 2
					|| status == 3
					|| status == 1) {
				continue;
			} else if (status == 0) {
				result = true;
				XAConnection conn = null;
				XASession sess = null;
				XAResource xares = null;
				MessageProducer producer = null;
				try {
					xafctry = new XAQueueConnectionFactory();
					xafctry.setProperty("tmqiAddressList",
							addrList);
					ClusterUtils.setFactoryProperties(xafctry, container
							.getFactoryRecord());
					conn = xafctry.createXAConnection();
					sess = conn.createXASession();
					xares = sess.getXAResource();
					clusterXAResource.addXAResource(xares);
					producer = sess.createProducer(null);
				} catch (JMSException e) {
					result = false;
					if (xares != null) {
						try {
							clusterXAResource.removeXAResource(xares);
						} catch (Exception e2) {
						}
					}
					
					if (sess != null) {
						try {
							sess.close();
						} catch (Exception e3) {
						}
					}
					
					if (conn != null) {
						try {
							conn.close();
						} catch (Exception e1) {
						}
					}
					
					
				}
				if (result) {
					sender.setConn(conn);
					sender.setSess(sess);
					sender.setProducer(producer);
					sender.setWeight(container.getFactoryRecord()
							.getSendMessageWeight());
					sender.setCurWeight(0);
					sender.setClusterXAResource(clusterXAResource);
					sender.setStatus(2);
					// connected
				}
			}
		}
	}

	/**
	 * Makes one reconnect pass for transacted sessions, enlisting each new XAResource with
	 * localXAManager, following the same rules as reconnect.
	 */
	private void reconnectLocalXA() {
		boolean result;
		ClusterSender sender;
		int status;
		List<Integer> ids = recordIds.getCloned();
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			XAQueueConnectionFactory xafctry; 
			ConnectionRecordContainer container = connectionRecovery.get(id);
			String addrList = container.getFactoryRecord().getRemoteAddress();
			sender = this.senders.get(id);
			if (sender == null) {
				result = true;
				XAConnection conn = null; 
				XASession sess = null; 
				XAResource xares = null;
				MessageProducer producer = null;
				try {
					xafctry = new XAQueueConnectionFactory();
					xafctry.setProperty("tmqiAddressList",
							addrList);
					ClusterUtils.setFactoryProperties(xafctry, container
							.getFactoryRecord());
					conn = xafctry.createXAConnection();
					sess = conn.createXASession();
					xares = sess.getXAResource();
					localXAManager.addXAResource(xares);
					producer = sess.createProducer(null);
				} catch (JMSException e) {
					result = false;
					if (xares != null) {
						try {
							localXAManager.removeXAResource(xares);
						} catch (Exception e2) {
						}
					}
					
					if (sess != null) {
						try {
							sess.close();
						} catch (Exception e3) {
						}
					}
					
					if (conn != null) {
						try {
							conn.close();
						} catch (Exception e1) {
						}
					}
					
					
				}
				if (result) {
					sender = new ClusterSender(id);
					sender.setConn(conn);
					sender.setSess(sess);
					sender.setProducer(producer);
					sender.setWeight(container.getFactoryRecord()
							.getSendMessageWeight());
					sender.setCurWeight(0);
					sender.setLocalXAResource(localXAManager);
					sender.setStatus(2);
					// connected
					this.senders.put(id, sender);
				}
				continue;
			}

			// Only status 0 is rebuilt; the rebuilt sender is given the local XA manager again.
			status = sender.getStatus();
			if (status == 2
					|| status == 3
					|| status == 1) {
				continue;
			} else if (status == 0) {
				result = true;
				XAConnection conn = null; 
				XASession sess = null; 
				XAResource xares = null;
				MessageProducer producer = null;
				try {
					xafctry = new XAQueueConnectionFactory();
					xafctry.setProperty("tmqiAddressList",
							addrList);
					ClusterUtils.setFactoryProperties(xafctry, container
							.getFactoryRecord());
					conn = xafctry.createXAConnection();
					sess = conn.createXASession();
					xares = sess.getXAResource();
					localXAManager.addXAResource(xares);
					producer = sess.createProducer(null);
				} catch (JMSException e) {
					result = false;
					if (xares != null) {
						try {
							localXAManager.removeXAResource(xares);
						} catch (Exception e2) {
						}
					}
					
					if (sess != null) {
						try {
							sess.close();
						} catch (Exception e3) {
						}
					}
					
					if (conn != null) {
						try {
							conn.close();
						} catch (Exception e1) {
						}
					}
					
					
				}
				if (result) {
					sender.setConn(conn);
					sender.setSess(sess);
					sender.setProducer(producer);
					sender.setWeight(container.getFactoryRecord()
							.getSendMessageWeight());
					sender.setCurWeight(0);
					sender.setLocalXAResource(localXAManager);
					sender.setStatus(2);
					// connected
				}
			}
		}
	}

	public int getDeliveryMode() throws JMSException {
		return deliveryMode;
	}

	public int getPriority() throws JMSException {
		return priority;
	}

	public long getTimeToLive() throws JMSException {
		return timeToLive;
	}

	/**
	 * Only the first call gets past the flag check; later calls return at once. Setting the flag
	 * also ends the reconnect thread after its current nap.
	 */
	public void close() throws JMSException {
		synchronized (isClosed) {
			if (isClosed) {
				return;
			}
			isClosed = true;
		}

		// Closes every sender that exists; ids that never connected are skipped.
		List<Integer> ids = recordIds.getCloned();
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			ClusterSender sender;
			sender = this.senders.get(id);
			if (sender != null) {
				sender.close();
			}
		}
	}

	/**
	 * Always false, and the matching setters below ignore their argument.
	 */
	public boolean getDisableMessageID() throws JMSException {
		return false;
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return false;
	}

	/**
	 * Applies the mode to the one sender chosen by getAvaiableId and stores it as the default for
	 * later sends.
	 */
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		int id = recordIds.getAvaiableId();
		ClusterSender sender = senders.get(id);
		sender.setDeliveryMode(deliveryMode);
		this.deliveryMode = deliveryMode;
	}

	public void setPriority(int priority) throws JMSException {
		int id = recordIds.getAvaiableId();
		ClusterSender sender = senders.get(id);
		sender.setPriority(priority);
		this.priority = priority;
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		int id = recordIds.getAvaiableId();
		ClusterSender sender = senders.get(id);
		sender.setTimeToLive(timeToLive);
		this.timeToLive = timeToLive;
	}

	public void setDisableMessageID(boolean value) throws JMSException {
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
	}

	public Destination getDestination() throws JMSException {
		return destination;
	}

	/**
	 * Each short overload fills in the producer's stored destination or stored defaults and
	 * delegates to the full send.
	 */
	public void send(Message message) throws JMSException {
		send(destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		send(destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message)
			throws JMSException {
		send(destination, message, deliveryMode, priority, timeToLive);
	}

	/**
	 * Keeps retrying until a send succeeds, the producer is closed, or no sender is available.
	 * Example: with two senders where the first fails, that sender is closed, times becomes 1, the
	 * availability count is checked, and the strategy is asked again.
	 */
	public void send(Destination destination, Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		int times = 0;
		boolean conti = true;
		while (conti) {
			if (isClosed) {
				throw new JMSException("ClusterMessageProducer has been closed");
			}
			// The availability count is checked only after a failed attempt; the first pass relies
			// on the lookup below.
			if (times > 0) {
				if (ClusterSenderStrategy.getAvailableClusterSenderNum(
						recordIds, senders) <= 0) {
					// no sender is available, just throw an exception
					throw new JMSException(
							"no available message sender");
				}
			}
			ClusterSender sender = null;
			// Asks the strategy up to twice before giving up.
			for(int k=0;k<2;k++){
				sender = ClusterSenderStrategy
						.getAvailableClusterSender(recordIds, senders);
				// default to set 2 times searching for an available sender
				if (sender != null) {
					// get a sender, should send the message
					break;
				}
			}

			if (sender == null) {
				// no sender is available, just throw an exception
				throw new JMSException(
						"no available message sender");
			}

			// The subclass catches must come before the JMSException catch; blame on the message
			// or destination is rethrown at once instead of triggering another sender.
			try {
				// send the message
				sender.getProducer().send(destination, message, deliveryMode, priority,
						timeToLive);
				conti = false;
			} catch (InvalidDestinationException e) {
				// the destination is at fault, not the connection
				throw e;
			} catch (MessageFormatException e) {
				// the message is at fault, not the connection
				throw e;
			} catch (MessageNotWriteableException e) {
				// the message is at fault, not the connection
				throw e;
			} catch (JMSException e) {
				// just change a sender
				sender.close();
				// The failing sender is closed before the loop asks for another sender.
				times++;
			}
		}
	}

	/**
	 * True once closed, including when setup found no connection.
	 */
	public boolean isBad() {
		return isClosed;
	}

	/**
	 * Body of the reconnect thread, choosing the variant with the same precedence as the
	 * constructor.
	 */
	public void run() {
		while (!isClosed) {
			try {
				if (clusterSession.getTransacted()) {
					reconnectLocalXA();
				} else if (clusterSession.isXATransaction()) {
					reconnectXA();
				} else {
					reconnect();
				}
			} catch (JMSException e) {
				e.printStackTrace();
			}

			// Example: an interval of 30 gives ten naps of 3000 ms, since each nap subtracts 3000
			// / 1000 = 3. An interval of 0 or less still waits one nap.
			int sleepTime = reconnectInterval;

			while (!isClosed) {
				try {
					Thread.currentThread().sleep(SLEEP_INTERVAL);
					sleepTime -= SLEEP_INTERVAL / 1000;
					if (sleepTime <= 0) {
						// time to do the reconnect operation
						break;
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait early and starts the next pass at once if the
					// producer is still open.
					break;
				}
			}
		}

	}

}
