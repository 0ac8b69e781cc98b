/*
 * A JMS session that fronts cluster producers and consumers. Its create methods build
 * ClusterMessageProducerImpl and ClusterMessageConsumerImpl objects bound to this session, and its
 * message factories build the client's own message types. run is a background sweep: every 3 s it
 * drops producers and consumers whose isBad is true, until close sets isClosed. The transaction
 * mode is fixed at construction. Local mode builds a ClusterLocalXAResourceManager, and commit and
 * rollback go to it. XA mode builds a ClusterXAResourceImpl, which getXAResource returns, and
 * session commit and rollback throw instead. Several unsupported features return null or throw.
 */
package com.pelbevia.tmqi.jmsclient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * 簇会话，管理其下的簇生产者和簇消费者。
 *
 */
public class ClusterSessionImpl implements Session, Runnable, XASession {

	/** 所属的连接 */
	private ClusterConnectionImpl clusterConnection;

	/** 簇发送者列表 */
	private List<ClusterMessageProducerImpl> producers = new ArrayList<ClusterMessageProducerImpl>();
	/** 簇消费者列表 */
	private List<ClusterMessageConsumerImpl> consumers = new ArrayList<ClusterMessageConsumerImpl>();
	/** 簇会话id */
	private int sessionId;
	/** 是否已关闭 */
	private boolean isClosed = false;
	/** 轮询触发间隔 */
	private static final int SLEEP_INTERVAL = 3000;
	/** 应答模式 */
	private int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;

	/** 本地事务标识 */
	private boolean localTransactionFlag = false; 
	/** xa事务标识 */
	private boolean xaTransactionFlag = false;
	
	/**
	 * Null unless the session was built in XA mode; getXAResource hands this out.
	 */
	private ClusterXAResourceImpl xaResource;
	/**
	 * Null unless the session was built with local transactions; commit and rollback rely on it in
	 * that mode.
	 */
	private ClusterLocalXAResourceManager localXAManager;
	
	/**
	 * Leaves both transaction flags false, so commit and rollback return without doing anything.
	 */
	public ClusterSessionImpl(ClusterConnectionImpl clusterConnection, int sessionId) {
		this.clusterConnection = clusterConnection;
		this.sessionId = sessionId;
	}
	public ClusterSessionImpl(ClusterConnectionImpl clusterConnection, int sessionId, boolean localTransaction, boolean xaTransaction) throws JMSException {
		this.clusterConnection = clusterConnection;
		this.sessionId = sessionId;
		
		this.localTransactionFlag = localTransaction;
		// Construction failures are rethrown as JMSException carrying only the original message
		// text.
		if (localTransactionFlag) {
			try {
				localXAManager = new ClusterLocalXAResourceManager();
			}catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
		
		this.xaTransactionFlag = xaTransaction;
		if (xaTransactionFlag) {
			xaResource = new ClusterXAResourceImpl();
		}
	}

	/**
	 * Getter method for property <tt>sessionId</tt>.
	 * 
	 * @return property value of sessionId
	 */
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Setter method for property <tt>sessionId</tt>.
	 * 
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Getter method for property <tt>clusterConnection</tt>.
	 * 
	 * @return property value of clusterConnection
	 */
	public ClusterConnectionImpl getClusterConnection() {
		return clusterConnection;
	}

	/**
	 * Setter method for property <tt>clusterConnection</tt>.
	 * 
	 * @param clusterConnection the clusterConnection to set
	 */
	public void setClusterConnection(ClusterConnectionImpl clusterConnection) {
		this.clusterConnection = clusterConnection;
	}

	/**
	 * Getter method for property <tt>producers</tt>.
	 * 
	 * @return property value of producers
	 */
	public List<ClusterMessageProducerImpl> getProducers() {
		return producers;
	}

	/**
	 * Setter method for property <tt>producers</tt>.
	 * 
	 * @param producers the producers to set
	 */
	public void setProducers(List<ClusterMessageProducerImpl> producers) {
		this.producers = producers;
	}

	/**
	 * Getter method for property <tt>consumers</tt>.
	 * 
	 * @return property value of consumers
	 */
	public List<ClusterMessageConsumerImpl> getConsumers() {
		return consumers;
	}

	/**
	 * Setter method for property <tt>consumers</tt>.
	 * 
	 * @param consumers the consumers to set
	 */
	public void setConsumers(List<ClusterMessageConsumerImpl> consumers) {
		this.consumers = consumers;
	}

	/**
	 * 是否已关闭
	 * @return
	 */
	public boolean isBad() {
		// Returns true only after close has run.
		return isClosed;
	}

	@Override
	public int getAcknowledgeMode() throws JMSException {
		return acknowledgeMode;
	}

	protected void setAcknowledgeMode(int mode) {
		this.acknowledgeMode = mode;
	}

	@Override
	public void close() throws JMSException {
		// Set first, so run's loop ends after its current sleep.
		isClosed = true; // 标记会话已关闭

		// An exception from any producer or consumer close propagates, leaving later entries open
		// and the lists not cleared.
		for (int i = 0; i < producers.size(); i++) {
			producers.get(i).close();
		}

		producers.clear();

		for (int i = 0; i < consumers.size(); i++) {
			consumers.get(i).close();
		}
		
		consumers.clear();
	}

	@Override
	public void commit() throws JMSException {
		// In XA mode the transaction is completed through the XAResource, so session-level commit
		// throws instead.
		if (xaTransactionFlag) {
			throw new TransactionInProgressException("commit not supported by non-XA session");
		}		
		
		// With neither flag set, commit returns without effect.
		if (localTransactionFlag) {
			localXAManager.commit();
		}
	}

	@Override
	public void recover() throws JMSException {
		throw new JMSException("recover not supported");
	}

	@Override
	public void rollback() throws JMSException {
		if (xaTransactionFlag) {
			throw new TransactionInProgressException("rollback not supported by non-XA session");
		}
		
		if (localTransactionFlag) {
			localXAManager.rollback();
		}
	}

	@Override
	public void run() {
		while (!isClosed) {
			try {
				// Sleep failures, interrupts included, are ignored, so only isClosed stops the
				// sweep.
				Thread.currentThread().sleep(SLEEP_INTERVAL);
			} catch (Exception e) {
			}

			// The iterator's own remove is used so the walk can continue after each removal.
			Iterator<ClusterMessageProducerImpl> iter = producers.iterator();
			while (iter.hasNext()) {
				ClusterMessageProducerImpl producer = iter.next();
				if (producer.isBad()) {
					iter.remove();
				}
			}

			Iterator<ClusterMessageConsumerImpl> it = consumers.iterator();
			while (it.hasNext()) {
				ClusterMessageConsumerImpl consumer = it.next();
				if (consumer.isBad()) {
					it.remove();
				}
			}
		}
	}

	@Override
	public boolean getTransacted() throws JMSException {
		// True only in local mode; an XA session reports false.
		return localTransactionFlag;
	}

	@Override
	public void unsubscribe(String name) throws JMSException {
		throw new JMSException("unsubscribe not supported");
	}

	@Override
	public BytesMessage createBytesMessage() throws JMSException {
		return new BytesMessageImpl(true, 2);
	}

	@Override
	public MapMessage createMapMessage() throws JMSException {
		return new MapMessageImpl(2);
	}

	@Override
	public Message createMessage() throws JMSException {
		return new MessageImpl(2);
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		// Session-level listeners are not kept: the getter always returns null and the setter
		// ignores its argument.
		return null;
	}

	@Override
	public void setMessageListener(MessageListener listener) throws JMSException {
	}

	@Override
	public ObjectMessage createObjectMessage() throws JMSException {
		return new ObjectMessageImpl(2);
	}

	@Override
	public StreamMessage createStreamMessage() throws JMSException {
		return new StreamMessageImpl(true, 2);
	}

	@Override
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		// Temporary queues and topics, topics, browsers and durable subscribers all come back as
		// null rather than throwing, so callers must check.
		return null;
	}

	@Override
	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return null;
	}

	@Override
	public TextMessage createTextMessage() throws JMSException {
		return new TextMessageImpl(2);
	}

	@Override
	public MessageConsumer createConsumer(Destination dest) throws JMSException {
		// The single-argument form passes a null selector and noLocal false.
		return new ClusterMessageConsumerImpl(this, dest, null, false);
	}

	@Override
	public MessageProducer createProducer(Destination dest) throws JMSException {
		return new ClusterMessageProducerImpl(this, dest);
	}

	@Override
	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		ObjectMessage msg = new ObjectMessageImpl(2);
		// The Serializable form fills the new message before returning it;
		// createTextMessage(String) below does the same with text.
		msg.setObject(object);

		return msg;
	}

	@Override
	public Queue createQueue(String queueName) throws JMSException {
		// Builds a ClusterQueueImpl from the name alone.
		return new ClusterQueueImpl(queueName);
	}

	@Override
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return null;
	}

	@Override
	public TextMessage createTextMessage(String text) throws JMSException {
		TextMessage msg = new TextMessageImpl(2);
		msg.setText(text);

		return msg;
	}

	@Override
	public Topic createTopic(String topicName) throws JMSException {
		return null;
	}

	@Override
	public MessageConsumer createConsumer(Destination destination, 
			String messageSelector) throws JMSException {
		return new ClusterMessageConsumerImpl(this, destination, messageSelector, false);
	}

	@Override
	public MessageConsumer createConsumer(
			Destination destination, 
			String messageSelector,
			boolean NoLocal) throws JMSException {
		return new ClusterMessageConsumerImpl(this, destination, messageSelector, NoLocal);
	}

	@Override
	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		return null;
	}

	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		return null;
	}

	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
			boolean noLocal)  throws JMSException {
		return null;
	}
	
	@Override
	public Session getSession() throws JMSException {
		// Returns this, since the class is both the Session and the XASession.
		return this;
	}
	@Override
	public XAResource getXAResource() {
		// Null when the session is not in XA mode.
		return this.xaResource;
	}
	
	public boolean isXATransaction() {
		return xaTransactionFlag;
	}
	
	public ClusterLocalXAResourceManager getLocalXAResourceManager() {
		return localXAManager;
	}
}
