/*
 * Presents one JMS session over a cluster connection by holding one real session per member
 * connection in clusterSessionMembers, keyed by connection key. createClusterSession fills that
 * map for every member, and createClusterSessionMemmber adds or replaces a single member.
 * Producers and consumers made here build their own per-member delegates. They are then filed
 * under a sequence number in clusterproducers or clusterconsumers. Local transactions run on one
 * member at a time: currentTransConntionKey names it, and commit or rollback touch only that
 * session before the next key is picked from ConntionMemberKey. In XA mode each member's
 * XAResource is added to a shared ClusXAResourceImpl instead.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.backport.java.util.concurrent.CopyOnWriteArrayList;
import com.pelbevia.jms.QueueConnection;
import com.pelbevia.jms.TopicConnection;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.BasicQueue;
import com.pelbevia.tmqi.jmsclient.BytesMessageImpl;
import com.pelbevia.tmqi.jmsclient.MapMessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.ObjectMessageImpl;
import com.pelbevia.tmqi.jmsclient.StreamMessageImpl;
import com.pelbevia.tmqi.jmsclient.TextMessageImpl;
import com.pelbevia.tmqi.jmsclient.XASessionImpl;

import java.io.Serializable;
import java.util.Iterator;

import javax.jms.BytesMessage;
import javax.jms.Connection;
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
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

public class ClusSession implements Session, TopicSession, QueueSession,
		XASession {

	static Logger logger = LoggerFactory.getLogger(ClusSession.class);

	/**
	 * Values for SessionType, which decides whether member sessions are made with
	 * createTopicSession, createQueueSession or createSession; set it before createClusterSession.
	 */
	public static int CLU_SESSION__TYPE_TOPICSESSION = 1;
	public static int CLU_SESSION__TYPE_QUEUEQUESESSION = 2;
	public static int CLU_SESSION__TYPE_SESSION = 0;

	public ClusConnection clusConnection;
	private ClusXAResourceImpl clusterXAResource;

	/**
	 * Connection key to the real member Session; close removes entries as it closes them.
	 */
	private ConcurrentHashMap clusterSessionMembers = new ConcurrentHashMap();

	/**
	 * 记录每个连接上是否进行过事务处理
	 */
	private ConcurrentHashMap clusterSessionMembersHaveTrans = new ConcurrentHashMap();

	/**
	 * 生产对象存放该session创建的生产者
	 */
	private ConcurrentHashMap clusterproducers = new ConcurrentHashMap();

	/**
	 * 消费对象存放该session创建的消费者
	 */
	private ConcurrentHashMap clusterconsumers = new ConcurrentHashMap();

	private boolean transacted = false;
	/**
	 * Key of the member session that carries the current local transaction; null means none has
	 * been chosen.
	 */
	private String currentTransConntionKey;
	private boolean ignoreClose;
	private int clusterSessionID;

	/**
	 * consumer 序号标识
	 */
	private int clusterConSumerSeq = 0;

	/**
	 * producer 序号标识
	 */
	private int clusterProducerSeq = 0;
	private int ackMode;
	private boolean closed = false;
	private  int SessionType = CLU_SESSION__TYPE_SESSION;
	
	private final CopyOnWriteArrayList consumers = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList browsers = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList tempDestEventListeners = new CopyOnWriteArrayList();
    private boolean isXa;
    /**
     * Picks member connection keys for local transactions through getNextconnkey.
     */
    private ConntionMemberKey conntionMemberkey;
    
    //已进行事务的次数
    public int haveTransedNum = 0;

	/**
	 * Only records settings and builds the key picker from the connection's member states, client
	 * ID, server URLs and per-member connection limit; no member sessions exist until
	 * createClusterSession is called.
	 */
	public ClusSession(ClusConnection clusConnection, int clusterSessionID,
			boolean transacted, int ackMode) {
		this.clusConnection = clusConnection;
		this.clusterSessionID = clusterSessionID;
		this.transacted = transacted;
		this.ackMode = ackMode;
		conntionMemberkey = new ConntionMemberKey(clusConnection.getClusterConectionMemberStates(),clusConnection.getClientID(),clusConnection.getJmsServerUrls(),clusConnection.getMaxConnsPerClusterMember());
	}

	/**
	 * Adds or replaces the session for one member key; if the connection map has no entry for the
	 * key, nothing happens. In XA mode the resource from createClusterSession(true) must already
	 * exist.
	 */
	public void createClusterSessionMemmber(String connectionkey)
			throws JMSException {
		if (clusConnection == null) {
			throw new JMSException("clusConnection is null");
		}
		clusConnection.assertNotClosed();
		if (isXa && clusterXAResource == null) {
			throw new JMSException("clusterXAResource is null");
		}
		ConcurrentHashMap clusterConectionMembers = clusConnection
				.getClusterConectionMembers();
		Connection connection = (Connection) clusterConectionMembers
				.get(connectionkey);
		if (connection != null) {
			Session session = null;
			// Member connections must be the matching pelbevia connection type for the chosen
			// SessionType, or the cast throws.
			if(SessionType == CLU_SESSION__TYPE_TOPICSESSION)
			{
				session = ((TopicConnection) connection).createTopicSession(transacted, ackMode);
			}
			else if(SessionType == CLU_SESSION__TYPE_QUEUEQUESESSION)
			{
				session = ((QueueConnection) connection).createQueueSession(transacted, ackMode);
			}
			else
			{
				session = connection.createSession(transacted, ackMode);
			}
			
			// The session is stored before the XA type check, so when that check throws, the
			// session stays in the map.
			clusterSessionMembers.put(connectionkey, session);
			if (isXa) {
				if (session instanceof XASessionImpl) {
					XASessionImpl mysession = (XASessionImpl) session;
					XAResource xaresource = mysession.getXAResource();
					clusterXAResource.xaResources.put(connectionkey, xaresource);
				} else {
					throw new JMSException("not suport session type ");
				}
			}
		}
	}

	/**
	 * Sets the XA flag, makes the shared XA resource first so the loop can register each member's
	 * XAResource, then opens a session on every member connection present.
	 */
	public void createClusterSession(boolean isXa) throws JMSException {
		this.isXa = isXa;
		if (clusConnection == null) {
			throw new JMSException("clusConnection is null");
		}
		clusConnection.assertNotClosed();
		if (isXa) {
			clusterXAResource = new ClusXAResourceImpl(this,conntionMemberkey);
		}
		ConcurrentHashMap clusterConectionMembers = clusConnection
				.getClusterConectionMembers();

		Iterator iterator = clusterConectionMembers.keySet().iterator();
		while (iterator.hasNext()) {
			String connectionkey = (String) iterator.next();
			Connection connection = (Connection) clusterConectionMembers
					.get(connectionkey);
			if (connection != null) {
				Session session = null;
				if(SessionType == CLU_SESSION__TYPE_TOPICSESSION)
				{
					session = ((TopicConnection) connection).createTopicSession(transacted, ackMode);
				}
				else if(SessionType == CLU_SESSION__TYPE_QUEUEQUESESSION)
				{
					session = ((QueueConnection) connection).createQueueSession(transacted, ackMode);
				}
				else
				{
					session = connection.createSession(transacted, ackMode);
				}
				clusterSessionMembers.put(connectionkey, session);
				if (isXa) {
					if (session instanceof XASessionImpl) {
						XASessionImpl mysession = (XASessionImpl) session;
						XAResource xaresource = mysession.getXAResource();
						clusterXAResource.xaResources.put(connectionkey,
								xaresource);
					} else {
						throw new JMSException("not suport session type ");
					}
				}

			}
		}
		
		// A local transacted session picks its first transaction member only after all member
		// sessions exist.
		if (!isXa && transacted) {
			this.currentTransConntionKey = conntionMemberkey.getNextconnkey();
		}
	}
	
	protected boolean isIgnoreClose() {
        return ignoreClose;
    }

    protected void setIgnoreClose(boolean ignoreClose){
        this.ignoreClose = ignoreClose;
    }

	/**
	 * closed is set before the state check, so the session is marked closed even when a null
	 * connection or state 3 makes it return without closing members.
	 */
	public void close() throws JMSException {

		synchronized(this) {
			closed = true;
			if(clusConnection == null || clusConnection.getClusterConnionState() == 3)
			{
				return;
			}
			clusConnection.getClusterConectionMembers();
			logger.trace("cluster session={} will  closed.",this);
			Iterator iterator = this.clusterSessionMembers.keySet().iterator();
			while (iterator.hasNext()) {
				String connectionkey = (String) iterator.next();
				Session session = (Session) this.clusterSessionMembers
				.get(connectionkey);
				if (session != null) {
					try {
						session.close();
					} catch (JMSException e) {
						logger.error("session close error " + e);
					} finally {
						// Removal sits in finally so a member whose close fails is still dropped;
						// removing while iterating is allowed by the concurrent map's iterator.
						this.clusterSessionMembers.remove(connectionkey);
					}
				}
				
			}
			// Detaches this session from the connection's session map, which is keyed by the
			// Integer session ID.
			clusConnection.getClusterSessions().remove(Integer.valueOf(clusterSessionID));
		}

	}

	/**
	 * Flags are kept as the strings "true" and "false"; getClusterSessionMemberTrans treats a
	 * missing entry or any other value as false.
	 */
	public void setClusterSessionMemberTrans(String connectionkey,boolean havetranflag)
	{
		String value = null;
		if(havetranflag)
		{
			value = "true";
		}
		else
		{
			value = "false";
		}
		this.clusterSessionMembersHaveTrans.put(connectionkey, value);
		
	}
	
	public boolean getClusterSessionMemberTrans(String connectionkey)
	{
		boolean rvalue = false;
		String value = (String) this.clusterSessionMembersHaveTrans.get(connectionkey);
		if(value != null && value.equals("true"))
		{
			rvalue = true;
		}
		return rvalue;
	}

	/**
	 * Checks run in order: closed connection, XA mode, no current key, missing member session.
	 * Only the current member's session is committed; other members are left alone. If that commit
	 * throws, the key and counter stay unchanged.
	 */
	public void commit() throws JMSException {
		if (clusConnection == null || clusConnection.getClusterConnionState() == 3){
			throw new JMSException("cluster conn is closed! ");
		}
		if(isXa)
		{
			throw new JMSException("cluster conn used XA,can not call session.commit," +
			"please check FactoryName[" +clusConnection.getClusterFactory().getFactoryName()  +"] config on server !! ");
		}
		if (this.currentTransConntionKey == null)
		{
			throw new JMSException("cluster Session not have begin");
		}
		Session session = (Session) this.clusterSessionMembers.get(this.currentTransConntionKey);
		if(session == null)
		{
			throw new JMSException("the session in cluster Session hava closed");
		}
		session.commit();
		logger.trace("cluster Session commit ok");
		// After a commit the counter goes back to 0 and a fresh member key is chosen, so the next
		// transaction may land on another member.
		setCurrentTransConntionKey(null);
		setHaveTransedNum(0);
		if (isXa == false && transacted == true) {
			this.currentTransConntionKey = conntionMemberkey.getNextconnkey();
		}
	}

	/**
	 * Message factories build client message objects directly, without touching any member session
	 * or checking the connection state.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		return new BytesMessageImpl(2);
	}

	public MapMessage createMapMessage() throws JMSException {
		return new MapMessageImpl(2);
	}

	public Message createMessage() throws JMSException {
		return new MessageImpl(2);
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return new ObjectMessageImpl(2);
	}

	public ObjectMessage createObjectMessage(Serializable serializable)
			throws JMSException {
		ObjectMessage message = new ObjectMessageImpl(2);
		message.setObject(serializable);
		return message;
	}

	/**
	 * Builds the queue object locally from its name, with no call to a member session.
	 */
	public Queue createQueue(String s) throws JMSException {

		return  new BasicQueue(s);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return new StreamMessageImpl(2);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return null;
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return null;
	}

	/**
	 * Unsubscribes only on member sessions flagged through setClusterSessionMemberTrans; if none
	 * are flagged, nothing happens and no error is raised.
	 */
	public void unsubscribe(String s) throws JMSException {
		if (clusConnection != null && clusConnection.getClusterConnionState() != 3) {
			clusConnection.getClusterConectionMembers();
			Iterator iterator = this.clusterSessionMembers.keySet().iterator();
			while (iterator.hasNext()) {
				String connectionkey = (String) iterator.next();
				Session session = (Session) this.clusterSessionMembers.get(connectionkey);
				if (session != null && this.getClusterSessionMemberTrans(connectionkey)) {
					session.unsubscribe(s);
				}
			}
		} else {
			throw new JMSException("connection  closed");
		}
	}

	public TextMessage createTextMessage() throws JMSException {
		return new TextMessageImpl(2);
	}

	public TextMessage createTextMessage(String s) throws JMSException {
		TextMessage msg = new TextMessageImpl(2);
		msg.setText(s);
		return msg;
	}

	/**
	 * Uses the first flagged member session in map iteration order and stops there; if no member
	 * is flagged, the result is null.
	 */
	public Topic createTopic(String s) throws JMSException {
		Topic topic = null;
		if (clusConnection != null && clusConnection.getClusterConnionState() != 3) {
			clusConnection.getClusterConectionMembers();
			Iterator iterator = this.clusterSessionMembers.keySet().iterator();
			while (iterator.hasNext()) {
				String connectionkey = (String) iterator.next();
				Session session = (Session) this.clusterSessionMembers
						.get(connectionkey);
				if (session != null) {
					if (this.getClusterSessionMemberTrans(connectionkey)) {
						topic = session.createTopic(s);
						break;
					}
				}
			}
		} else {
			throw new JMSException("connection  closed");
		}
		return topic;
	}

	public int getAcknowledgeMode() throws JMSException {
		return this.ackMode;
	}

	public boolean getTransacted() throws JMSException {
		return this.transacted;
	}

	public void recover() throws JMSException {
		logger.error("cluster session recover method  not implemet!!");
		throw new JMSException("cluster session recover method  not implemet!!");
	}

	/**
	 * Unlike commit, a null current key is not an error here: nothing is rolled back, but the
	 * counter is still reset and a new key picked.
	 */
	public void rollback() throws JMSException {
		if (clusConnection != null && clusConnection.getClusterConnionState() != 3) {
			if (isXa)
				throw new JMSException(
						"cluster conn used XA,can not call session.rollback,"
								+ "please check FactoryName["
								+ clusConnection.getClusterFactory()
										.getFactoryName()
								+ "] config on server !! ");
			if (this.currentTransConntionKey != null) {
				Session session = (Session) this.clusterSessionMembers
						.get(this.currentTransConntionKey);
				if (session == null) {
					throw new JMSException(
							"the session in cluster Session hava closed");
				}
				session.rollback();
				logger.trace("cluster Session commit ok");
			}
			setCurrentTransConntionKey(null);
			setHaveTransedNum(0);
			if (isXa == false && transacted == true) {
				this.currentTransConntionKey = conntionMemberkey.getNextconnkey();
			}
		} else {
			throw new JMSException("connection  closed");
		}
	}

	public XAResource getXAResource() {
		return clusterXAResource;
	}

	public Session getSession() {
		return this;
	}

	public void run() {
		
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return null;
	}

	public QueueBrowser createBrowser(Queue queue, String s)
			throws JMSException {
		return null;
	}

	/**
	 * The consumer is filed only after createConsumerMember returns, so a failure leaves no entry,
	 * though the sequence number is still used up.
	 */
	public MessageConsumer createConsumer(Destination destination, String selector)
			throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusMessageConsumer consumer = new ClusMessageConsumer(this,destination,selector,consumerSeq);
		consumer.createConsumerMember(null);
		clusterconsumers.put(new Integer(consumerSeq), consumer);
		return consumer;
	}

	public MessageConsumer createConsumer(Destination destination, String selector,
			boolean noLocal) throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusMessageConsumer consumer = new ClusMessageConsumer(this,destination,selector,consumerSeq);
		consumer.createConsumerMember(null);
		clusterconsumers.put(new Integer(consumerSeq), consumer);
		return consumer;
	}   


	/**
	 * The durable flag and name are set on the subscriber before its members are created.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,null,consumerSeq);
		sub.setDurable(true);
		sub.setDurableName(name);
		sub.createConsumerMember(null);
		clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub; 
	}   

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String selector, boolean noLocal) throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,selector,consumerSeq);
		sub.setDurable(true);
		sub.setDurableName(name);
		sub.createConsumerMember(null);
		clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub; 
	}   


	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,null,consumerSeq);
		sub.setDurable(false);
		sub.createConsumerMember(null);
		clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub;  
	}   


	public TopicSubscriber createSubscriber(Topic topic, String selector,
			boolean local) throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,selector,consumerSeq);
		sub.setDurable(false);
		sub.setNoLocal(local);
		sub.createConsumerMember(null);
		clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub; 
	}   

	/**
	 * The receiver is built with a null destination and selector; the queue reaches it only
	 * through createReceiverMember, which stores it and opens a receiver on every member session.
	 */
	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusQueueReceiver cluRecever = new ClusQueueReceiver(this,null,null,consumerSeq);
		cluRecever.createReceiverMember(null, queue);
		clusterconsumers.put(new Integer(consumerSeq), cluRecever);
		return cluRecever; 
	}   

	/**
	 * Here the queue is also handed to the constructor as the destination, along with the selector
	 * that createReceiverMember uses.
	 */
	public QueueReceiver createReceiver(Queue queue, String selector)
			throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusQueueReceiver cluRecever = new ClusQueueReceiver(this,queue,selector,consumerSeq);
		cluRecever.createReceiverMember(null,queue);
		clusterconsumers.put(new Integer(consumerSeq), cluRecever);
		return cluRecever; 
	}   

	/**
	 * Producer numbers come from their own counter and serve only as the map key; the producer
	 * itself is not given the number.
	 */
	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		int producerSeq = getNextclusterProducerSeq();
		ClusProducer producer = new ClusProducer(this,destination);
		producer.createProducerMember(null);
		clusterproducers.put(new Integer(producerSeq), producer);
		return producer;
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		int producerSeq = getNextclusterProducerSeq();
		ClusQueueSender producer = new ClusQueueSender(this,queue);
		producer.createProducerMember(null);
		clusterproducers.put(new Integer(producerSeq), producer);
		return producer;
	}

	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		int producerSeq = getNextclusterProducerSeq();
		ClusTopicPublisher pulisher = new ClusTopicPublisher(this,topic);
		pulisher.createPublisherMember(null,topic);
		clusterproducers.put(new Integer(producerSeq), pulisher);
		return pulisher;
	}

	protected void onConsumerClose(MessageConsumer consumer){
        consumers.remove(consumer);
    }

   
    private QueueBrowser addQueueBrowser(QueueBrowser browser){
        browsers.add(browser);
        return browser;
    }

    private TopicSubscriber addTopicSubscriber(TopicSubscriber subscriber){
        consumers.add(subscriber);
        return subscriber;
    }

    private QueueReceiver addQueueReceiver(QueueReceiver receiver){
        consumers.add(receiver);
        return receiver;
    }
	
	
	public void setIsXa(boolean isXa) {
		this.isXa = isXa;
	}

	public boolean getIsXa() {
		return isXa;
	}

	@Override
	public String toString() {
		return "ClusSession {  connectionid=" + clusConnection.getClientID()
				+"clusterSessionid=" + clusterSessionID+ "}";
	}


	public ConcurrentHashMap getClusterSessionMembers() {
		return clusterSessionMembers;
	}


	public void setClusterSessionMembers(ConcurrentHashMap clusterSessionMembers) {
		this.clusterSessionMembers = clusterSessionMembers;
	}
	/**
	 * Synchronized so concurrent creators get distinct numbers. The first number is 1. At
	 * Integer.MAX_VALUE the next is 0, then 1 again, so after wrap-around a number can replace an
	 * older map entry.
	 */
	private synchronized int getNextclusterConSumerSeq() {

		if (clusterConSumerSeq >= Integer.MAX_VALUE) {
			clusterConSumerSeq = 0;
		} else {
			clusterConSumerSeq++;
		}
		return clusterConSumerSeq;
	}

	private synchronized int getNextclusterProducerSeq() {

		if (clusterProducerSeq >= Integer.MAX_VALUE) {
			clusterProducerSeq = 0;
		} else {
			clusterProducerSeq++;
		}
		return clusterProducerSeq;
	}


	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		return this.createConsumer(destination, null);
	}


	public MessageListener getMessageListener() throws JMSException {
		return null;
	}


	public void setMessageListener(MessageListener arg0) throws JMSException {
		
	}


	public String getCurrentTransConntionKey() {
		return currentTransConntionKey;
	}


	public void setCurrentTransConntionKey(String currentTransConntionKey) {
		this.currentTransConntionKey = currentTransConntionKey;
	}


	public ConcurrentHashMap getClusterproducers() {
		return clusterproducers;
	}


	public void setClusterproducers(ConcurrentHashMap clusterproducers) {
		this.clusterproducers = clusterproducers;
	}


	public ConcurrentHashMap getClusterconsumers() {
		return clusterconsumers;
	}


	public void setClusterconsumers(ConcurrentHashMap clusterconsumers) {
		this.clusterconsumers = clusterconsumers;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public int getSessionType() {
		return SessionType;
	}

	public void setSessionType(int sessionType) {
		SessionType = sessionType;
	}

	public ConntionMemberKey getConntionMemberkey() {
		return conntionMemberkey;
	}

	public int getHaveTransedNum() {
		return haveTransedNum;
	}

	public void setHaveTransedNum(int haveTransedNum) {
		this.haveTransedNum = haveTransedNum;
	}
	
	public void addHaveTransedNum() {
		this.haveTransedNum++;
	}
	
	/**
	 * Moves the transaction to the next member key without committing or rolling back the current
	 * member's session.
	 */
	public void getNextSessionTrans() throws JMSException {
		this.currentTransConntionKey = conntionMemberkey.getNextconnkey();
	}

}
