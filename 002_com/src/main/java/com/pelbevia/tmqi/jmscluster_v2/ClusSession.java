/*
 * Presents one JMS session over a cluster connection by opening one member session per member
 * connection of a ClusConnection, stored under the same connection keys the connection uses.
 * createClusterSession builds every member (createClusterSessionMemmber adds one) and, in XA mode,
 * registers each member's XAResource with a shared ClusXAResourceImpl. For transacted non-XA use,
 * one key is picked as the current member through ConntionMemberKey.getNextconnkey; commit and
 * rollback act on that member alone and then pick the next. Producers and consumers are numbered
 * from per-session counters and kept in maps under those numbers, while the message factories
 * build client messages without touching any member.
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

/**
 * Implements the plain, topic, queue and XA session interfaces at once, so one object serves every
 * connection style and getSession can return itself.
 */
public class ClusSession implements Session, TopicSession, QueueSession,
		XASession {

	static Logger logger = LoggerFactory.getLogger(ClusSession.class);

	/**
	 * Values for SessionType: the topic value makes members through createTopicSession, the queue
	 * value through createQueueSession, and 0, the default, through plain createSession.
	 */
	public static int CLU_SESSION__TYPE_TOPICSESSION = 1;
	public static int CLU_SESSION__TYPE_QUEUEQUESESSION = 2;
	public static int CLU_SESSION__TYPE_SESSION = 0;
	public ClusConnection clusConnection;
	private ClusXAResourceImpl clusterXAResource;
	/**
	 * Connection key to member Session; filled by the two create methods and emptied entry by
	 * entry in close.
	 */
	private ConcurrentHashMap clusterSessionMembers = new ConcurrentHashMap();
	/**
	 * Connection key to the string "true" or "false"; unsubscribe and createTopic only use members
	 * whose value is "true", and a key with no entry counts as false.
	 */
	private ConcurrentHashMap clusterSessionMembersHaveTrans = new ConcurrentHashMap();
	private ConcurrentHashMap clusterproducers = new ConcurrentHashMap();//<producerID,producer>
	private ConcurrentHashMap clusterconsumers = new ConcurrentHashMap();//<consumerID,consumer>
	private boolean transacted = false;
	/**
	 * Key of the member carrying the current local transaction; while null, commit throws and
	 * rollback skips the member call.
	 */
	private String currentTransConntionKey;
	private boolean ignoreClose;
	private int clusterSessionID;//session ID
	/**
	 * Both counters start at 0 and are advanced before use by the synchronized getters, so the
	 * first consumer and the first producer each get 1.
	 */
	private int clusterConSumerSeq = 0;
	private int clusterProducerSeq = 0;
	private int ackMode;
	private boolean closed = false;
	private int SessionType = CLU_SESSION__TYPE_SESSION;
	/**
	 * Receives subscribers and receivers through the private add helpers and loses them in
	 * onConsumerClose; it is separate from clusterconsumers.
	 */
	private final CopyOnWriteArrayList consumers = new CopyOnWriteArrayList();
	private final CopyOnWriteArrayList browsers = new CopyOnWriteArrayList();
	private final CopyOnWriteArrayList tempDestEventListeners = new CopyOnWriteArrayList();
	
	private boolean isXa;
	
	private ConntionMemberKey conntionMemberkey;
	
	/**
	 * Reset to 0 by commit and rollback and raised by one in addHaveTransedNum.
	 */
	public int haveTransedNum = 0;

	/**
	 * Builds the member-key chooser from the connection's member states, client ID, server URLs
	 * and per-member connection limit; clusConnection is read here, so it must be non-null. No
	 * member sessions exist until createClusterSession runs.
	 */
	public ClusSession(ClusConnection clusConnection, int clusterSessionID,
			boolean transacted, int ackMode) {
		this.clusConnection = clusConnection;
		this.clusterSessionID = clusterSessionID;
		this.transacted = transacted;
		this.ackMode = ackMode;
		this.conntionMemberkey = new ConntionMemberKey(
				clusConnection.getClusterConectionMemberStates(),clusConnection.getClientID(),clusConnection.getJmsServerUrls(),clusConnection.getMaxConnsPerClusterMember());
	}

	/**
	 * 创建一个会话的成员
	 * 
	 * @param connectionkey
	 * @throws JMSException
	 */
	public void createClusterSessionMemmber(String connectionkey) throws JMSException {

		if(this.clusConnection==null){
			throw new JMSException("clusConnection is null");
		}
		this.clusConnection.assertNotClosed();
		// isXa is set by createClusterSession or setIsXa; in XA mode the shared resource built by
		// createClusterSession must already exist before a single member is added.
		if(this.isXa && this.clusterXAResource==null){
			throw new JMSException("clusterXAResource is null");
		}
		ConcurrentHashMap clusterConectionMembers = this.clusConnection
		.getClusterConectionMembers();

		Connection connection = (Connection) clusterConectionMembers
		.get(connectionkey);

		// An unknown key, or one mapped to no connection, returns quietly and adds no member.
		if (connection == null ) {
			return;
		}
		Session session = null;
		// The casts need the member connection to implement TopicConnection or QueueConnection
		// when the session type asks for it.
		if (this.SessionType == CLU_SESSION__TYPE_TOPICSESSION) {
			session = ((TopicConnection) connection).createTopicSession(
					this.transacted, ackMode);
		} else if (this.SessionType == CLU_SESSION__TYPE_QUEUEQUESESSION) {
			session = ((QueueConnection) connection).createQueueSession(
					this.transacted, ackMode);
		} else {
			session = connection.createSession(this.transacted,
					ackMode);
		}
		// put replaces any session already stored under this key.
		this.clusterSessionMembers.put(connectionkey, session);

		// In XA mode the member must be an XASessionImpl, and its XAResource is filed under the
		// same key so the cluster resource can reach each member; the member is already in
		// clusterSessionMembers if the type check throws.
		if (this.isXa) {
			XAResource xaresource = null;
			if(! (session instanceof XASessionImpl)){
				throw new JMSException("not suport session type ");
			}
			XASessionImpl mysession=(XASessionImpl)session;
			xaresource=mysession.getXAResource();
			this.clusterXAResource.xaResources.put(connectionkey, xaresource);
		}

	}
	/**
	 * 创建一个会话的所有可用的成员
	 * @param isXa
	 * @throws JMSException
	 */
	public void createClusterSession(boolean isXa) throws JMSException {
		// Stored first so that later single-member additions and commit or rollback see the mode.
		this.isXa=isXa;
		if(this.clusConnection==null){
			throw new JMSException("clusConnection is null");
		}
		this.clusConnection.assertNotClosed();
		if(isXa){
			// A new cluster XA resource is made on each call, replacing any earlier one.
			this.clusterXAResource =new ClusXAResourceImpl(this,this.conntionMemberkey);
		}
		ConcurrentHashMap clusterConectionMembers = this.clusConnection
		.getClusterConectionMembers();
		



		// Every key with a live connection gets a member; keys mapped to no connection are
		// skipped.
		Iterator iterator = clusterConectionMembers.keySet().iterator();
		while (iterator.hasNext()) {
			String connectionkey = (String) iterator.next();
			Connection connection = (Connection) clusterConectionMembers
			.get(connectionkey);
			if (connection == null ) {
				continue;
			}
			Session session = null;
			if (this.SessionType == CLU_SESSION__TYPE_TOPICSESSION) {
				session = ((TopicConnection) connection).createTopicSession(
						this.transacted, ackMode);
			} else if (this.SessionType == CLU_SESSION__TYPE_QUEUEQUESESSION) {
				session = ((QueueConnection) connection).createQueueSession(
						this.transacted, ackMode);
			} else {
				session = connection.createSession(this.transacted,
						ackMode);
			}
			this.clusterSessionMembers.put(connectionkey, session);
			if(isXa){
				if(!(session instanceof XASessionImpl)){
					throw new JMSException("not suport session type ");
				}
				XASessionImpl mysession=(XASessionImpl)session;
				XAResource xaresource=mysession.getXAResource();				
				this.clusterXAResource.xaResources.put(connectionkey, xaresource);
			}
			
		}
		//设置当前成员
		if(!isXa){
			if(transacted){
				this.currentTransConntionKey=this.conntionMemberkey.getNextconnkey();
			}
		}
		
	}

	protected boolean isIgnoreClose() {
		return ignoreClose;
	}

	protected void setIgnoreClose(boolean ignoreClose) {
		this.ignoreClose = ignoreClose;
	}

	/**
	 * 关闭会话
	 */
	public void close() throws JMSException {
		// closed is set before any check, so a null connection or a connection in state 3 still
		// marks the session closed but returns with its members open and the session still
		// registered.
		synchronized (this) {
			this.closed = true;
			if (this.clusConnection == null) {
				return ;			
			}
			if(this.clusConnection.getClusterConnionState()==3){
				return ;
			}
			this.clusConnection.getClusterConectionMembers();
			logger.trace("cluster session={} will  closed.", this);
			Iterator iterator = this.clusterSessionMembers.keySet().iterator();
			while (iterator.hasNext()) {
				String connectionkey = (String) iterator.next();
				Session session = (Session)this.clusterSessionMembers
				.get(connectionkey);
				if(session==null){
					continue;
				}
				// A failing member close is logged and the finally block still removes its entry,
				// so one bad member does not stop the rest; the concurrent map's key iterator
				// allows removal during the loop.
				try {
					session.close();					
				} catch (JMSException e) {					
					logger.error( "session close error "+e);					
				}finally{
					this.clusterSessionMembers.remove(connectionkey);
				}				
			}
			// Drops this session from the connection's session map under its session ID.
			this.clusConnection.getClusterSessions().remove(clusterSessionID);
		}   
	}

	/**
	 * 设置 会话成员事务状态
	 * 
	 * @param connectionkey
	 * @param havetranflag
	 */
	public void setClusterSessionMemberTrans(String connectionkey,
			boolean havetranflag) {
		// Flags are kept as strings; for example, after setClusterSessionMemberTrans("k", true),
		// getClusterSessionMemberTrans("k") returns true, and any key never set returns false.
		String value;
		if (havetranflag) {
			value = "true";
		} else {
			value = "false";
		}
		this.clusterSessionMembersHaveTrans.put(connectionkey, value);
	}

	/**
	 * 获取会话成员事务状态
	 * 
	 * @param connectionkey
	 * @return
	 */
	public boolean getClusterSessionMemberTrans(String connectionkey) {
		String value = (String) this.clusterSessionMembersHaveTrans
		.get(connectionkey);
		if (value != null && value.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * commit
	 */
	public void commit() throws JMSException {
		
		// Checks run in this order: live connection, not XA (XA work completes through the
		// XAResource), a current member chosen, and that member's session still present.
		if (this.clusConnection == null
				|| this.clusConnection.getClusterConnionState() == 3) {
			throw new JMSException("cluster conn is closed! ");
		}
		if(this.isXa){
		    throw new JMSException("cluster conn used XA,can not call session.commit,please check FactoryName["+this.clusConnection.getClusterFactory().getFactoryName()+"] config on server !! ");	 
		}
		if( this.currentTransConntionKey==null ){
			throw new JMSException("cluster Session not have begin");
		}
		Session session = (Session)this.clusterSessionMembers.get(this.currentTransConntionKey);
		if(session==null){
			throw new JMSException("the session in cluster Session hava closed");
		}
		// Only the current member commits; other members of the cluster are not touched.
		session.commit();
		logger.trace("cluster Session commit ok");
		
		// These steps run only after the member commit succeeds; if it throws, the same member
		// stays current and the counter is kept.
		this.setCurrentTransConntionKey(null)	;	
		this.setHaveTransedNum(0);
		//设置当前成员
		if(!this.isXa){
			if(this.transacted){
				this.currentTransConntionKey=this.conntionMemberkey.getNextconnkey();
			}
		}
	}

	/**
	 * Every message factory builds a client message object locally with constructor argument 2, so
	 * they need no member session and work before createClusterSession.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		BytesMessage msg = new BytesMessageImpl(2);
		return msg;
	}

	public MapMessage createMapMessage() throws JMSException {
		MapMessageImpl msg = new MapMessageImpl(2);
		return msg;
	}

	public Message createMessage() throws JMSException {
		MessageImpl msg = new MessageImpl(2);
		return msg;
	}

	public ObjectMessage createObjectMessage() throws JMSException {

		ObjectMessage msg = new ObjectMessageImpl(2);
		return msg;
	}

	public ObjectMessage createObjectMessage(Serializable serializable)
	throws JMSException {
		// Delegates to the no-argument factory and then sets the payload.
		final ObjectMessage om = createObjectMessage();
		om.setObject(serializable);
		return om;
	}

	/**
	 * Built locally from the name alone, with no closed check and no member lookup.
	 */
	public Queue createQueue(String queueName) throws JMSException {

		return new BasicQueue(queueName);

	}

	public StreamMessage createStreamMessage() throws JMSException {
		StreamMessageImpl msg = new StreamMessageImpl(2);
		return msg;
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return null;
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return null;
	}

	/**
	 * Unsubscribes only on members flagged "true" by setClusterSessionMemberTrans; an exception
	 * from one member stops the loop and leaves the later members untouched.
	 */
	public void unsubscribe(String name) throws JMSException {
		if (this.clusConnection == null
				|| this.clusConnection.getClusterConnionState() == 3) {
			throw new JMSException("connection  closed");
		}
	
		this.clusConnection.getClusterConectionMembers();
		Iterator iterator = this.clusterSessionMembers.keySet().iterator();
		while (iterator.hasNext()) {
			String connectionkey = (String) iterator.next();
			Session session = (Session)this.clusterSessionMembers
			.get(connectionkey);
			if(session==null){
				continue;
			}
			if(getClusterSessionMemberTrans(connectionkey)){
				session.unsubscribe(name);
			}			
		}
	}

	public TextMessage createTextMessage() throws JMSException {
		TextMessageImpl msg = new TextMessageImpl(2);
		return msg;
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		// The cast holds because createTextMessage always returns a TextMessageImpl.
		final TextMessageImpl tm = (TextMessageImpl) createTextMessage();
		tm.setText(text);
		return tm;
	}

	/**
	 * The first member flagged "true", in map iteration order, makes the Topic; if no member is
	 * flagged, null is returned.
	 */
	public Topic createTopic(String topicName) throws JMSException {
		if (this.clusConnection == null
				|| this.clusConnection.getClusterConnionState() == 3) {
			throw new JMSException("connection  closed");
		}
		this.clusConnection.getClusterConectionMembers();
		Iterator iterator = this.clusterSessionMembers.keySet().iterator();
		while (iterator.hasNext()) {
			String connectionkey = (String) iterator.next();
			Session session = (Session)this.clusterSessionMembers
			.get(connectionkey);
			if(session==null){
				continue;
			}
			if(getClusterSessionMemberTrans(connectionkey)){
				return session.createTopic(topicName);
			}	
		}
		return null;		
	}

	public int getAcknowledgeMode() throws JMSException {

		return this.ackMode;
	}

	public boolean getTransacted() throws JMSException {

		return this.transacted;
	}

	public void recover() throws JMSException {
		// Always logs and then throws, whatever the session state.
		logger.error("cluster session recover method  not implemet!!");
		throw new JMSException("cluster session recover method  not implemet!!");
	}

	public void rollback() throws JMSException {

		
		if (this.clusConnection == null
				|| this.clusConnection.getClusterConnionState() == 3) {
			throw new JMSException("connection  closed");
		}
		if(this.isXa){
			throw new JMSException("cluster conn used XA,can not call session.rollback,please check FactoryName["+this.clusConnection.getClusterFactory().getFactoryName()+"] config on server !! ");  
		}
		// Unlike commit, a missing current member is not an error here: the key and counter are
		// still reset and a new member is picked.
		if( this.currentTransConntionKey!=null ){
			Session session = (Session)this.clusterSessionMembers.get(this.currentTransConntionKey);
			if(session==null){
				throw new JMSException("the session in cluster Session hava closed");
			}
			session.rollback();
			logger.trace("cluster Session commit ok");

		}
		this.setCurrentTransConntionKey(null)	;
		this.setHaveTransedNum(0);
			//设置当前成员
		if(!this.isXa){
			if(this.transacted){
				this.currentTransConntionKey=this.conntionMemberkey.getNextconnkey();
			}
		}

	}

	public XAResource getXAResource() {
		// Null unless createClusterSession(true) has run.
		return this.clusterXAResource;
	}

	/* (non-Javadoc)
	 * @see javax.jms.XASession#getSession()
	 */
	public Session getSession() {
		return this;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#createBrowser(javax.jms.Queue)
	 */
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#createBrowser(javax.jms.Queue, java.lang.String)
	 */
	public QueueBrowser createBrowser(Queue queue, String selector)
			throws JMSException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#createConsumer(javax.jms.Destination)
	 */
	public MessageConsumer createConsumer(Destination destination)
	throws JMSException {
		return createConsumer(destination,null);
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#createConsumer(javax.jms.Destination, java.lang.String)
	 */
	public MessageConsumer createConsumer(Destination destination,
			String selector) throws JMSException {
		// The consumer is stored only after createConsumerMember returns, so a failure there
		// leaves no entry while the sequence number stays used.
		int consumerSeq = getNextclusterConSumerSeq();
		ClusMessageConsumer consumer = new ClusMessageConsumer(this,destination,selector,consumerSeq);
		consumer.createConsumerMember(null);
		this.clusterconsumers.put(new Integer(consumerSeq), consumer);
		return consumer;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#createConsumer(javax.jms.Destination, java.lang.String, boolean)
	 */
	public MessageConsumer createConsumer(Destination destination,
			String selector, boolean noLocal) throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusMessageConsumer consumer = new ClusMessageConsumer(this,destination,selector,consumerSeq);
		consumer.createConsumerMember(null);
		this.clusterconsumers.put(new Integer(consumerSeq), consumer);
		return consumer;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String)
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
	throws JMSException {
		// The durable flag and name are set before createConsumerMember runs, so they are in place
		// when the member consumers are made.
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,null,consumerSeq);
		sub.setDurable(true);
		sub.setDurableName(name);
		sub.createConsumerMember(null);
		this.clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String, java.lang.String, boolean)
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String selector, boolean noLocal) throws JMSException {
		// Same steps as the two-argument form, with the selector passed to the subscriber's
		// constructor.
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,selector,consumerSeq);
		sub.setDurable(true);
		sub.setDurableName(name);
		sub.createConsumerMember(null);
		this.clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic)
	 */
	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		// Marked non-durable and given no selector.
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,null,consumerSeq);
		sub.setDurable(false);
		sub.createConsumerMember(null);
		this.clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic, java.lang.String, boolean)
	 */
	public TopicSubscriber createSubscriber(Topic topic, String selector,
			boolean local) throws JMSException {
		int consumerSeq = getNextclusterConSumerSeq();
		ClusTopicSubscriber sub = new ClusTopicSubscriber(this,topic,selector,consumerSeq);
		sub.setDurable(false);
		// The local argument becomes the subscriber's no-local flag, which getNoLocal later
		// reports.
		sub.setNoLocal(local);
		sub.createConsumerMember(null);
		this.clusterconsumers.put(new Integer(consumerSeq), sub);
		return sub;
	}

	

	/* (non-Javadoc)
	 * @see javax.jms.QueueSession#createReceiver(javax.jms.Queue)
	 */
	public QueueReceiver createReceiver(Queue queue)
	throws JMSException {
		
		int consumerSeq = getNextclusterConSumerSeq();
		// The constructor gets null for the destination and the selector; the queue reaches the
		// members only through createReceiverMember.
		ClusQueueReceiver cluRecever = new ClusQueueReceiver(this,null,null,consumerSeq);
		cluRecever.createReceiverMember(null,queue);
		this.clusterconsumers.put(new Integer(consumerSeq), cluRecever);
		return cluRecever;
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueSession#createReceiver(javax.jms.Queue, java.lang.String)
	 */
	public QueueReceiver createReceiver(Queue queue, String selector)
	throws JMSException {
		
		int consumerSeq = getNextclusterConSumerSeq();
		// Unlike the one-argument form, the queue and selector are passed both to the constructor
		// and to createReceiverMember.
		ClusQueueReceiver cluRecever = new ClusQueueReceiver(this,queue,selector,consumerSeq);
		cluRecever.createReceiverMember(null,queue);
		this.clusterconsumers.put(new Integer(consumerSeq), cluRecever);
		return cluRecever;
	}

	/* (non-Javadoc)
	 * @see javax.jms.Session#createProducer(javax.jms.Destination)
	 */
	public MessageProducer createProducer(Destination destination)
	throws JMSException {
		// The sequence number is used only as the map key; the producer itself is not given it.
		int producerSeq = getNextclusterProducerSeq();
		ClusProducer producer = new ClusProducer(this,destination);
		producer.createProducerMember(null);
		this.clusterproducers.put(new Integer(producerSeq), producer);
		return producer;
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueSession#createSender(javax.jms.Queue)
	 */
	public QueueSender createSender(Queue queue) throws JMSException {
		int producerSeq = getNextclusterProducerSeq();
		ClusQueueSender producer = new ClusQueueSender(this,queue);
		producer.createProducerMember(null);
		this.clusterproducers.put(new Integer(producerSeq), producer);
		return producer;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSession#createPublisher(javax.jms.Topic)
	 */
	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		int producerSeq = getNextclusterProducerSeq();
		ClusTopicPublisher pulisher = new ClusTopicPublisher(this,topic);
		// The topic goes both to the constructor and to createPublisherMember.
		pulisher.createPublisherMember(null, topic);
		this.clusterproducers.put(new Integer(producerSeq), pulisher);
		return pulisher;
	}

	/**
	 * 
	 * @param consumer
	 */
	protected void onConsumerClose(MessageConsumer consumer) {
		// Removes from the consumers list only; the entry in clusterconsumers is kept.
		this.consumers.remove(consumer);
	}

	private QueueBrowser addQueueBrowser(QueueBrowser browser) {
		this.browsers.add(browser);
		return browser;
	}

	private TopicSubscriber addTopicSubscriber(TopicSubscriber subscriber) {
		this.consumers.add(subscriber);
		return subscriber;
	}

	private QueueReceiver addQueueReceiver(QueueReceiver receiver) {
		this.consumers.add(receiver);
		return receiver;
	}
	public void setIsXa(boolean isXa){
		this.isXa=isXa;
	}
	public boolean getIsXa(){
		return this.isXa;
	}
	
	public String toString(){
		return "ClusSession {  connectionid="+this.clusConnection.getClientID()+"clusterSessionid="+this.clusterSessionID+"}";
	}

	public ConcurrentHashMap getClusterSessionMembers() {
		return clusterSessionMembers;
	}

	public void setClusterSessionMembers(ConcurrentHashMap clusterSessionMembers) {
		this.clusterSessionMembers = clusterSessionMembers;
	}
	/**
	 * Synchronized so concurrent creations get distinct numbers; at Integer.MAX_VALUE the counter
	 * wraps, so the values run MAX_VALUE, then 0, then 1.
	 */
	private synchronized int getNextclusterConSumerSeq(){
		if(this.clusterConSumerSeq>= Integer.MAX_VALUE){
			this.clusterConSumerSeq=0;
		}else{
			this.clusterConSumerSeq++;
		}
		return this.clusterConSumerSeq;
	}
	/**
	 * Runs separately from the consumer counter with the same wrap rule, so a producer and a
	 * consumer can share a number.
	 */
	private synchronized int getNextclusterProducerSeq(){
		if(this.clusterProducerSeq>= Integer.MAX_VALUE){
			this.clusterProducerSeq=0;
		}else{
			this.clusterProducerSeq++;
		}
		return this.clusterProducerSeq;
	}

	public MessageListener getMessageListener() throws JMSException {
		return null;
	}

	public void setMessageListener(MessageListener listener)
			throws JMSException {
	}

	public String getCurrentTransConntionKey() {
		return currentTransConntionKey;
	}

	/**
	 * Lets other classes move the transaction to another member, or clear it, without a commit or
	 * rollback.
	 */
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

	public  ConntionMemberKey getConntionMemberkey(){
		return this.conntionMemberkey;
	}
	

	public int getHaveTransedNum() {
		return haveTransedNum;
	}

	public void setHaveTransedNum(int haveTransedNum) {
		this.haveTransedNum = haveTransedNum;
	}
	public void addHaveTransedNum(){
		this.haveTransedNum++;
	}
	public void getNextSessionTrans() throws JMSException
	{
		// Moves to the next member without committing or rolling back the current one, whatever
		// the XA and transacted settings.
		currentTransConntionKey=conntionMemberkey.getNextconnkey();
	}

}
