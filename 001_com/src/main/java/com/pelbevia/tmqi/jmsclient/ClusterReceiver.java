/*
 * Wraps one cluster link's JMS connection, session and consumer, and passes its messages either
 * into a queue supplied by the caller or to an external listener. setConn registers this object as
 * the connection's exception listener, so a connection failure runs close, which tears everything
 * down in order and returns the status to INIT. setInternalListener and setListener are
 * alternatives: each replaces the consumer's current listener with its own. The weight fields are
 * read and advanced by the strategy classes to rotate between links. The XA references let close
 * deregister the session's XAResource.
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

public class ClusterReceiver implements ExceptionListener {

	/**
	 * Status values: commit, rollback and closeConnection act only in CONNECTED, and close always
	 * returns the receiver to INIT. Other changes come from outside through setStatus.
	 */
	public final static int INIT = 0;
	public final static int CONNECTING = 1;
	public final static int CONNECTED = 2;
	public final static int FORBID = 3;

	private int id; //ClusterReceiver在clusterReceiverMap中的键值
	private Connection conn;
	private Session sess;
	private MessageConsumer consumer;
	private int status = INIT;
	/**
	 * True only once setInternalListener has finished; resetInternalListener clears it again.
	 */
	private Boolean internalToggled = false;
	private MessageListener internalListener = null;
	private MessageListener externalListener = null;
    private Boolean enableLocalTran = false;
	/**
	 * Set by close to stop the internal listener's retry loop; setInternalListener clears it
	 * again.
	 */
	private Boolean disableInternalListener = false;
	/**
	 * Hand-off queue that the internal listener fills; it is supplied by setInternalListener.
	 */
	private ArrayBlockingQueue receiveQueue = null;
	/**
	 * Capacity of one; this class only exposes it through getNotifyQueue.
	 */
	private ArrayBlockingQueue notifyQueue = new ArrayBlockingQueue(1);
	
	// 对有权重设置的多个集群通信链路的优化使用
	private int weight = 1;     // 权重（刚连接后权重为1）
	private int curWeight = 0;  // 当前权重（刚连接后当前权重为0）
	
	private boolean xaTransactionFlag = false; //接收端集群会话支持XA事务特性标识
	private ClusterXAResourceImpl clusterXAResource = null; //ClusterSession支持XA事务时，对应的ClusterXAResource对象
	private boolean localXaTransactionFlag = false; //集群会话支持本地事务特性标识
    private ClusterLocalXAResourceManager localXaManager = null; //集群会话支持本地事务时，对应的ClusterLocalXAResourceManager对象
	
	public ClusterReceiver(int id)
	{
		this.id = id;
	}
    
    public void setEnableLocalTran(boolean flag){
    	this.enableLocalTran = flag;
    }
    
	public Boolean getInternalToggled() {
		return internalToggled;
	}
	
	public Boolean isDisableInternalListener() {
		return disableInternalListener;
	}
	
	public ArrayBlockingQueue getNotifyQueue() {
		return notifyQueue;
	}	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Connection getConn() {
		return conn;
	}

	/**
	 * Registering this object before start means a later failure on the connection calls
	 * onException and so close; conn must be non-null or the first call throws.
	 */
	public void setConn(Connection conn) throws JMSException {
		this.conn = conn;
		this.conn.setExceptionListener(this);
		this.conn.start();
	}

	public Session getSess() {
		return sess;
	}

	public void setSess(Session sess) {
		this.sess = sess;
	}

	public MessageConsumer getConsumer() {
		return consumer;
	}

	public void setConsumer(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Synchronized with close, so a listener cannot be installed in the middle of a teardown. With
	 * no consumer yet, nothing is installed but the toggle is still set to true.
	 */
	public synchronized void setInternalListener(ArrayBlockingQueue receiveQueue) throws JMSException {
		disableInternalListener = false;
		internalToggled = false;
		this.receiveQueue = receiveQueue;
		resetInternalListener();
		resetExternalListener();
		final ClusterReceiver receiver = this;
		if (consumer != null) {
			internalListener = new MessageListener() {	
				public void onMessage(Message paramMessage) {	
					try {
						Boolean result = false;
						// Each message blocks the delivery thread here until the queue accepts it
						// or close sets the disable flag; a failed attempt costs up to one second
						// of waiting plus a 100 ms pause, about 1.1 s per retry.
						while (!receiver.isDisableInternalListener()) {
							if(enableLocalTran){
								ClusterMessage msg = new ClusterMessage();
								msg.setMsg(paramMessage);
								msg.setReceiver(receiver);
								// In local-transaction mode, a new ClusterMessage that carries
								// this receiver is built and offered on each attempt.
								result = receiver.receiveQueue.offer(msg, 1, TimeUnit.SECONDS);
								if (result) {
									// The loop ends only when setAlarm(1) returns true, after
									// which the wrapper's commit runs; if it returns false, the
									// message is wrapped and offered again after 100 ms.
									if(msg.setAlarm(1)){
										msg.commit();
										break;
									}

									Thread.currentThread().sleep(100);
								} else {
									Thread.currentThread().sleep(100);
								}
							}else{
								// Without local transactions the raw JMS message is queued
								// directly.
								result = receiver.receiveQueue.offer((Object)paramMessage, 1L, TimeUnit.SECONDS);
								if (result) {
									break;
								}
								Thread.currentThread().sleep(100);
							}
						}
					} catch (InterruptedException e) {
						// An interrupt or a JMS failure ends the loop; the trace is printed and
						// the handler returns.
						e.printStackTrace();				
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			};
			consumer.setMessageListener(internalListener);
		}	
		internalToggled = true;
	}
	
	/**
	 * Detaches the consumer's listener only when the internal one is installed, but always clears
	 * the toggle.
	 */
	public void resetInternalListener() throws JMSException {
		if (consumer != null && internalListener != null) {
			consumer.setMessageListener(null);
			internalListener = null;
		}		
		internalToggled = false;
	}
	
	private void resetExternalListener() throws JMSException {
		externalListener = null;
		if (consumer != null && externalListener != null) {
			consumer.setMessageListener(null);
		}	
	}
	
	/**
	 * Hands delivery to the caller's listener, after which this link no longer feeds receiveQueue.
	 */
	public void setListener(MessageListener listener) throws JMSException {
		resetInternalListener();
		externalListener = listener;
		if (consumer != null) consumer.setMessageListener(listener);
	}


	/**
	 * Sets the disable flag first so a listener thread still retrying its offer stops on its next
	 * check. Each resource is closed in its own try, so one failure does not skip the rest.
	 */
	public synchronized void close() {
		disableInternalListener = true;
		if (consumer != null) {
	    	try {	    		
	    		consumer.close();
	   		} catch(Exception e) {
	
	   		}
		}
		// Deregistration asks the session for its XAResource, so it runs before the session is
		// closed; a session that is not an XASession fails the cast and the step is skipped.
		if (xaTransactionFlag) {
	    	try {	    		
	           if (clusterXAResource != null && sess != null) {
	        	  XASession xasess = (XASession) sess;
	              clusterXAResource.removeXAResource(xasess.getXAResource());
	           }
	   		} catch(Exception e) {
	
	   		}
		}
		if (localXaTransactionFlag) {
			try {
				if (localXaManager != null && sess != null) {
		        	XASession xasess = (XASession) sess;
					localXaManager.removeXAResource(xasess.getXAResource());
				}
			} catch (Exception e) {
				
			}
		}
		if (sess != null) {
			try {
				sess.close();
			} catch (Exception e) {

			}
		}				
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {

			}
		}
		// All references and XA flags are dropped, so after a reconnect the XA resource or local
		// manager must be set again before close will deregister anything.
		consumer = null;
		xaTransactionFlag = false;
		clusterXAResource = null;
		localXaTransactionFlag = false;
		localXaManager = null;
		sess = null;
		conn = null;
		status = INIT;
	}

	/**
	 * Does nothing unless the link is CONNECTED and has a session; rollback follows the same rule.
	 */
	public synchronized void commit() throws JMSException
	{
		if (status==CONNECTED) {
			if (sess != null) {
				sess.commit();
			}
		}
	}

	public synchronized void rollback() throws JMSException
	{
		if (status==CONNECTED) {
			if (sess != null) {
				sess.rollback();
			}
		}
	}

	/**
	 * Closes only the connection, leaving the session, the consumer and the status untouched.
	 */
	public synchronized void closeConnection() {
		if (status==CONNECTED) {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
				conn = null;
			}
		}
	}

	/**
	 * A connection failure tears down the whole link and sets the status back to INIT.
	 */
	public void onException(JMSException paramJMSException) {
		close();
	}
	
	// 当前集群通道对应集群通信链路的权重
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	// 获取当前集群通信链路的当前已访问的权重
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
	 * Returns null when no consumer is attached, as well as when no message is waiting.
	 */
	public Message receiveNoWait() throws JMSException {
		if(consumer != null){
			return consumer.receiveNoWait();
		}
		return null;
	}
	
	/**
	 * Marks the session as XA so that close will remove its XAResource from this resource;
	 * setLocalXAResource does the same for the local manager.
	 */
	public void setClusterXAResource(ClusterXAResourceImpl clusterXAResource){
		this.clusterXAResource = clusterXAResource;
		xaTransactionFlag = true; //标记Session采用的是XA事务
	}
	
	public boolean isXA(){
		return xaTransactionFlag;
	}
	
	public void setLocalXAResource(ClusterLocalXAResourceManager manager){
		localXaManager = manager;
		localXaTransactionFlag = true;
	}

	public boolean isLocalXA(){
		return localXaTransactionFlag;
	}
}
