/*
 * Wraps one cluster member's JMS connection, session and consumer, and routes that consumer's
 * messages in one of two ways: into a shared blocking queue through an internal listener, or
 * straight to an application listener. setConn registers this object as the connection's exception
 * listener and starts the connection. From then on, any reported connection error runs close,
 * which tears down consumer, XA registrations, session and connection and returns status to INIT.
 * The selection strategies read status and change weight and curWeight to choose among receivers.
 * With local transactions enabled, each message is queued inside a ClusterMessage that also
 * carries this receiver.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.XASession;

/**
 * 客户端cluster的接收单元，每个cluster地址对应一个ClusterReceiver，负责消费消息。
 * 
 * 如果客户端开启了XA，则会利用{@link ClusterXAResourceImpl}将所有ClusterReceiver的XAResource<br>
 * 封装成一个
 *
 */
public class ClusterReceiver implements ExceptionListener {
	
	/** 初始化后 */
	public static final int INIT = 0;
	/** 正在连接服务器 */
	public static final int CONNECTING = 1;
	/** 连接成功之后 */
	public static final int CONNECTED = 2;
	/** 禁止再连接服务器 */
	public static final int FORBID = 3;
	
	/** 接收器ID */
	private int id;
	/** 连接 */
	private Connection conn;
	/** 会话 */
	private Session sess;
	/** 消费者 */
	private MessageConsumer consumer;
	/** 初始化状态 */
	private int status = INIT;
	/** 标识内部监听器是否已经设置 */
	private Boolean internalToggled = false;
	/** 内部监听器 */
	private MessageListener internalListener = null;
	/** 外部监听器 */
	private MessageListener externalListener = null;
	/** 是否开启本地簇事务 */
	private Boolean enableLocalTran = false;
	
	/** 是否禁用内部监听器 */
	private Boolean disableInternalListener = false;
	/** 内部监听器接收到消息后缓存 */
	private ArrayBlockingQueue receiveQueue = null;
	/** 通知队列 */
	private ArrayBlockingQueue notifyQueue = new ArrayBlockingQueue(1);
	
	/** 该接收器连续被选中的最大次数 */
	private int weight = 1;
	/** 当前连续被选中次数，达到weight阈值后，重置为0 */
	private int curWeight = 0;
	
	/** xa事务 */
	private boolean xaTransactionFlag = false;
	/** xa事务中的簇xa资源，封装RECEIVER中的XAResource */
	private ClusterXAResourceImpl clusterXAResource = null;
	
	/** 是否开启本地簇事务 */
	private boolean localXaTransactionFlag = false;
	/** 本地事务中的簇事务资源管理 */ 
	private ClusterLocalXAResourceManager localXaManager = null;
	
	/**
	 * @param id 			接收器ID
	 */
	public ClusterReceiver(int id) {
		this.id = id;
	}

	/**
	 * 设置开启本地簇事务
	 * @param flag
	 */
	public void setEnableLocalTran(boolean flag) {
		// The internal listener reads this flag on every hand-off attempt, so changing it while
		// messages flow switches the queued type from raw Message to ClusterMessage, or back, from
		// then on.
		this.enableLocalTran = flag;
	}
	
	/** 内部监听器已经设置 */
	public Boolean getInternalToggled() {
		return internalToggled;
	}
	
	/** 内部监听器是否已禁用 */
	public Boolean isDisableInternalListener() {
		return disableInternalListener;
	}
	
	/** 通知队列 */
	public ArrayBlockingQueue getNotifyQueue() {
		return notifyQueue;
	}

	/**
	 * Getter method for property <tt>id</tt>.
	 * 
	 * @return property value of id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Setter method for property <tt>id</tt>.
	 * 
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Getter method for property <tt>conn</tt>.
	 * 
	 * @return property value of conn
	 */
	public Connection getConn() {
		return conn;
	}

	/**
	 * 设置Connection同时添加异常监听器，并启动conn
	 * Setter method for property <tt>conn</tt>.
	 * 
	 * @param conn the conn to set
	 * @throws JMSException
	 */
	public void setConn(Connection conn) throws JMSException {
		this.conn = conn;
		// Registering this object means a connection failure calls onException, which runs close
		// and puts status back to INIT.
		this.conn.setExceptionListener(this);
		
		// Under JMS, a stopped connection delivers nothing to receive calls or listeners, so the
		// connection is started as soon as it is attached.
		this.conn.start();
	}

	/**
	 * Getter method for property <tt>sess</tt>.
	 * 
	 * @return property value of sess
	 */
	public Session getSess() {
		return sess;
	}

	/**
	 * Setter method for property <tt>sess</tt>.
	 * 
	 * @param sess the sess to set
	 */
	public void setSess(Session sess) {
		this.sess = sess;
	}

	/**
	 * Getter method for property <tt>consumer</tt>.
	 * 
	 * @return property value of consumer
	 */
	public MessageConsumer getConsumer() {
		return consumer;
	}

	/**
	 * Setter method for property <tt>consumer</tt>.
	 * 
	 * @param consumer the consumer to set
	 */
	public void setConsumer(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Getter method for property <tt>status</tt>.
	 * 
	 * @return property value of status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Setter method for property <tt>status</tt>.
	 * 
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 设置内部监听器，收到的消息放入queue
	 * @param queue
	 */
	public synchronized void setInternalListener(ArrayBlockingQueue queue) throws JMSException {
		// Clears the disable flag left by an earlier close so the new listener's retry loop can
		// run; internalToggled stays false until the listener is fully installed.
		disableInternalListener = false;
		internalToggled = false;
		
		this.receiveQueue = queue;
		
		// Drops references to any earlier listener; the setMessageListener call below then
		// replaces whatever the consumer still had.
		resetInternalListener();
		resetExternalListener();
		
		// The anonymous listener reaches the disable flag and receiveQueue through this reference.
		final ClusterReceiver receiver = this;
		// With no consumer yet, no listener is installed, but internalToggled still becomes true
		// below.
		if (consumer != null) {
			internalListener = new MessageListener() { // 将收到的消息放入接收队列，直到成功或监听器被禁用
				@Override
				public void onMessage(Message msg) {
					try {
						// Retries the hand-off until it succeeds or close sets
						// disableInternalListener. Each failed try costs up to 1 s of offer
						// timeout plus a 100 ms sleep, and onMessage does not return meanwhile, so
						// a full receiveQueue stalls delivery from this consumer.
						while (!receiver.isDisableInternalListener()) {
							if (ClusterReceiver.this.enableLocalTran) {
								// A new wrapper is built on every attempt, pairing the message
								// with the receiver it came from.
								ClusterMessage message = new ClusterMessage();
								message.setMsg(msg);
								message.setReceiver(receiver);
								if (receiver.receiveQueue.offer(message, 1, TimeUnit.SECONDS)) {
									// commit runs only after the wrapper is queued and setAlarm(1)
									// returns true; otherwise the loop sleeps 100 ms and tries
									// again with a fresh wrapper.
									if (message.setAlarm(1)) {
										message.commit();
										break;
									} 
									else {
										Thread.currentThread().sleep(100);
									}
								}
								else {
									Thread.currentThread().sleep(100);
								}
							}
							else {
								// Without local transactions the raw Message itself is queued, so
								// readers of receiveQueue may see either Message or ClusterMessage
								// depending on enableLocalTran.
								if (receiver.receiveQueue.offer(msg, 1, TimeUnit.SECONDS)) {
									break;
								}
								else {
									Thread.currentThread().sleep(100);
								}
							}
						}
					} catch (InterruptedException e){
						// Either exception ends the retry loop once its stack trace is printed.
						e.printStackTrace();
					} catch (JMSException e) {
						e.printStackTrace();
					} 
				}
			};

			consumer.setMessageListener(internalListener);
		}
		
		// Set last, so a true value means the listener setup above has finished.
		internalToggled = true;
	}
	
	/**
	 * 重置内部监听器
	 */
	public void resetInternalListener() throws JMSException {
		// The consumer's listener is cleared only when an internal one was installed; a listener
		// placed by setListener stays in place.
		if (consumer != null && internalListener != null) {
			consumer.setMessageListener(null);
			internalListener = null;
		}

		internalToggled = false;
	}

	/**
	 * 重置外部监听器
	 */
	private void resetExternalListener() throws JMSException {
		externalListener = null;
		if (consumer != null && externalListener != null) {
			consumer.setMessageListener(null);
		}
	}

	/**
	 * 设置外部监听器
	 * @param listener
	 */
	public void setListener(
			MessageListener listener) throws JMSException {
		// Removes the internal listener first so messages go to the application listener instead
		// of receiveQueue. With no consumer yet, the listener is only remembered.
		resetInternalListener();

		externalListener = listener;
		if (consumer != null) {
			consumer.setMessageListener(listener);
		}
	}

	/**
	 * 关闭内部监听器及一系列JMS对象
	 */
	public synchronized void close() {
		// Set before anything is closed, so a listener stuck in its retry loop leaves at its next
		// check instead of offering forever.
		disableInternalListener = true;

		// Each step has its own try with the error ignored, so one failure does not skip the rest;
		// the order is consumer, XA deregistration, session, then connection.
		try {
			if (consumer != null) {
				consumer.close();
			}
		} catch (Exception e1) {
		}
		
		if (xaTransactionFlag) {
			try {
				if (clusterXAResource != null && this.sess != null) {
					// The session's XAResource is fetched before sess.close below, because JMS
					// methods on a closed session fail. A session that is not an XASession throws
					// here and the catch ignores it.
					XASession xaSess = (XASession)this.sess;
					clusterXAResource.removeXAResource(xaSess.getXAResource());
				}
			} catch (Exception e) {
			}
		}
		
		if (localXaTransactionFlag) {
			try {
				if (this.localXaManager != null && this.sess != null) {
					XASession xaSess = (XASession)this.sess;
					localXaManager.removeXAResource(xaSess.getXAResource());
				}
			} catch (Exception e) {
			}
		}

		try {
			if (sess != null) {
				sess.close();
			}
		} catch (Exception e1) {
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
		}

		// Clearing references and XA flags returns the receiver to a reusable INIT state, ready
		// for setConn, setSess, setConsumer and the XA setters again.
		consumer = null;
		xaTransactionFlag = false;
		clusterXAResource = null;
		this.localXaTransactionFlag = false;
		this.localXaManager = null;
		sess = null;
		conn = null;
		status = ClusterReceiver.INIT;
	}

	public synchronized void commit() throws JMSException {
		// Does nothing unless status is CONNECTED and a session is present; rollback below follows
		// the same rule.
		if (status == ClusterReceiver.CONNECTED && sess != null) {
			sess.commit();
		}
	}

	public synchronized void rollback() throws JMSException {
		if (status == ClusterReceiver.CONNECTED && sess != null) {
			sess.rollback();
		}
	}

	public synchronized void closeConnection() {
		// Closes only the connection; the session, consumer and status are left as they were.
		if (status == ClusterReceiver.CONNECTED && conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}

			conn = null;
		}
	}

	/**
	 * 异常时关闭所有JMS对象，重置状态
	 */
	public void onException(JMSException exception) {
		// The JMS provider calls this because setConn registered the receiver; close is
		// synchronized, so this waits for any commit or rollback in progress.
		close();
	}

	public int getWeight() {
		// The number of times in a row a strategy may pick this receiver before rotating it to the
		// back; curWeight counts those picks.
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getCurWeight() {
		return curWeight;
	}

	public void setCurWeight(int curWeight) {
		this.curWeight = curWeight;
	}
	
	public void resetCurWeight() {
		this.curWeight = 0;
	}
	
	public void incrCurWeight() {
		this.curWeight++;
	}

	/**
	 * 当前没有消息时，直接返回null
	 * @return
	 * @throws JMSException
	 */
	public Message receiveNoWait() throws JMSException {
		if (consumer != null) {
			// Returns null both when there is no consumer and when no message is waiting, so
			// callers cannot tell the two apart.
			return consumer.receiveNoWait();
		}
		
		return null;
	}

	public void setClusterXAResource(ClusterXAResourceImpl clusterXAResource) {
		this.clusterXAResource = clusterXAResource;
		
		// Turning on the flag makes close remove this session's XAResource from the shared cluster
		// resource.
		xaTransactionFlag = true;
	}
	
	public boolean isXA() {
		return xaTransactionFlag;
	}
	
	public void setLocalXAResource(ClusterLocalXAResourceManager xaManager) {
		this.localXaManager = xaManager;
		
		// Same for the local manager: close will remove this session's XAResource from it.
		this.localXaTransactionFlag = true;
	}
	
	public boolean isLocalXA() {
		return this.localXaTransactionFlag;
	}
}
