/*
 * Presents a cluster connection as one JMS Session and XASession, handing out cluster producers,
 * consumers, queues and message objects. It keeps lists of producers and consumers: close closes
 * and empties both, while run, meant for its own thread, wakes every three seconds to drop entries
 * that report isBad until the session is closed. Transactions go either to a
 * ClusterLocalXAResourceManager for a locally transacted session or to a ClusterXAResourceImpl
 * exposed through getXAResource. Temporary destinations, topics, browsers and durable subscribers
 * are not provided and come back as null.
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

public class ClusterSessionImpl implements Session, Runnable,XASession {
	
	private ClusterConnectionImpl clusterConnection;
	
	private List<ClusterMessageProducerImpl> producers=new ArrayList<ClusterMessageProducerImpl>();
	
	private List<ClusterMessageConsumerImpl> consumers=new ArrayList<ClusterMessageConsumerImpl>();
	
	private int sessionId;
	
	/**
	 * Set only by close; it ends run's loop and makes isBad report true.
	 */
	private boolean isClosed=false;
	
	/**
	 * Milliseconds that run sleeps between sweeps, so a closed session's thread may take up to
	 * this long to exit.
	 */
	private static final int SLEEP_INTERVAL=3000;
	
	private int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
    
    private boolean localTransactionFlag = false;
    
    private boolean xaTransactionFlag = false; //支持反序列事务特性标识
    
    private ClusterXAResourceImpl xaResource;
    
    private ClusterLocalXAResourceManager localXAManager;
	

	/**
	 * Neither transaction flag is set, so commit and rollback do nothing and getXAResource returns
	 * null.
	 */
	public ClusterSessionImpl(ClusterConnectionImpl clusterConnection,int sessionId){
		this.clusterConnection=clusterConnection;
		this.sessionId=sessionId;
	}
	
	/**
	 * The two flags are independent. A failure while building the local manager is rethrown as a
	 * JMSException that carries only the original message.
	 */
	public ClusterSessionImpl(ClusterConnectionImpl clusterConnection,int sessionId,boolean localTransacted,boolean xaTransacted)throws JMSException{
		this.clusterConnection=clusterConnection;
		this.sessionId=sessionId;
        localTransactionFlag = localTransacted;
        if(localTransactionFlag){
        	try{
        		localXAManager = new ClusterLocalXAResourceManager();
        	}catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
        }	
        xaTransactionFlag = xaTransacted;
        if(xaTransactionFlag){
        	xaResource = new ClusterXAResourceImpl();
        }
	}
	
	public int getSessionId() {
		return sessionId;
	}
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public ClusterConnectionImpl getClusterConnection() {
		return clusterConnection;
	}
	

	public void setClusterConnection(ClusterConnectionImpl clusterConnection) {
		this.clusterConnection = clusterConnection;
	}






	public List<ClusterMessageProducerImpl> getProducers() {
		return producers;
	}


	public void setProducers(List<ClusterMessageProducerImpl> producers) {
		this.producers = producers;
	}


	public List<ClusterMessageConsumerImpl> getConsumers() {
		return consumers;
	}


	public void setConsumers(List<ClusterMessageConsumerImpl> consumers) {
		this.consumers = consumers;
	}


	/**
	 * 该方法表示当前ClusterSessionImpl是否已经处于坏状态,即不可用状态
	 * */
	public boolean isBad(){
		return isClosed;
	}

	public int getAcknowledgeMode() throws JMSException {
		return acknowledgeMode;
	}
	
	/**集群中的会话不能设置应答模式
	 * @param acknowledgeMode the acknowledgeMode to set
	 */
	protected void setAcknowledgeMode(int acknowledgeMode) {
		this.acknowledgeMode = acknowledgeMode;
	}


	/**
	 * Setting the flag before closing the children lets run stop when it next wakes; a second call
	 * finds both lists empty and closes nothing again.
	 */
	public void close() throws JMSException {
		this.isClosed=true;
		for(int j=0;j<producers.size();j++){
			ClusterMessageProducerImpl producer = producers.get(j);
			producer.close();
		}
		producers.clear();
		for(int j=0;j<consumers.size();j++){
			ClusterMessageConsumerImpl consumer = consumers.get(j);
			consumer.close();
		}
		consumers.clear();
		
	}

	/**
	 * An XA session rejects commit with TransactionInProgressException, and a local one delegates
	 * to its manager; otherwise the call has no effect. rollback follows the same three cases.
	 */
	public void commit() throws JMSException {
		if (this.xaTransactionFlag){
			throw new TransactionInProgressException("commit not supported by non-XA session");
		}
		if (this.localTransactionFlag){
			localXAManager.commit();
		}
	}
	
	public void recover() throws JMSException {
		throw new JMSException("recover not supported");
	}

	public void rollback() throws JMSException {
		if (this.xaTransactionFlag){
			throw new TransactionInProgressException("rollback not supported by non-XA session");
		}
		if(this.localTransactionFlag){
			localXAManager.rollback();
		}
	}

	public void run() {
		while(!isClosed){
			try{
				Thread.currentThread();
				// An interrupt is swallowed, so the sweep just runs early and the loop continues
				// until isClosed is seen.
				Thread.sleep(SLEEP_INTERVAL);
			}catch(Exception e){
				
			}
			// Removing through the iterator avoids the ConcurrentModificationException that
			// removing from the list during iteration would throw.
			Iterator<ClusterMessageProducerImpl> it1=this.producers.iterator();
			while(it1.hasNext()){
				ClusterMessageProducerImpl tmpProducer=it1.next();
				if(tmpProducer.isBad()){
					it1.remove();
				}
			}
			Iterator<ClusterMessageConsumerImpl> it2=this.consumers.iterator();
			while(it2.hasNext()){
				ClusterMessageConsumerImpl tmpConsumer=it2.next();
				if(tmpConsumer.isBad()){
					it2.remove();
				}
			}
		}
	}


	public BytesMessage createBytesMessage() throws JMSException {
		BytesMessageImpl tmpMessage=new BytesMessageImpl(true, 2);
		return tmpMessage;
	}



	/**
	 * Reports only local transactions, so a session that is XA only answers false.
	 */
	public boolean getTransacted() throws JMSException {
		return this.localTransactionFlag;
	}

	public void unsubscribe(String paramString) throws JMSException {
		throw new JMSException("unsubscribe not supported");
		
	}

	public MapMessage createMapMessage() throws JMSException {
		return new MapMessageImpl(2);
	}

	public Message createMessage() throws JMSException {
		Message message = new MessageImpl(2); 
		return message;
	}

	/**
	 * Session-level listeners are not supported: the getter always returns null and the setter
	 * ignores its argument.
	 */
	public MessageListener getMessageListener() throws JMSException {
		return null;
	}

	public void setMessageListener(MessageListener paramMessageListener) throws JMSException {
		
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return new ObjectMessageImpl(2);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return new StreamMessageImpl(true, 2);
	}

	/**
	 * Callers get null here rather than an exception, as with createTemporaryTopic, createTopic,
	 * the browsers and the durable subscribers.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return null;
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return null;
	}

	public TextMessage createTextMessage() throws JMSException {
		TextMessageImpl msg = new TextMessageImpl(2);
		return msg;
	}

	/**
	 * Creates a consumer with no selector and noLocal false; the two-argument form adds only the
	 * selector.
	 */
	public MessageConsumer createConsumer(Destination paramDestination) throws JMSException {
		return new ClusterMessageConsumerImpl(this, paramDestination, null,false);
	}

	public MessageProducer createProducer(Destination paramDestination) throws JMSException {
		return new ClusterMessageProducerImpl(this, paramDestination);
	}

	public ObjectMessage createObjectMessage(Serializable paramSerializable) throws JMSException {
		ObjectMessage objectMessage = new ObjectMessageImpl(2);
		objectMessage.setObject(paramSerializable);
		return objectMessage;
	}

	/**
	 * Only queues can be created; createTopic below returns null.
	 */
	public Queue createQueue(String paramString) throws JMSException {
		return new ClusterQueueImpl(paramString);
	}

	public QueueBrowser createBrowser(Queue paramQueue) throws JMSException {
		return null;
	}

	public TextMessage createTextMessage(String paramString) throws JMSException {
		TextMessageImpl message = new TextMessageImpl(2);
		message.setText(paramString);
		return message;
	}

	public Topic createTopic(String paramString) throws JMSException {
		return null;
	}

	public MessageConsumer createConsumer(Destination paramDestination, String paramString) throws JMSException {
		return new ClusterMessageConsumerImpl(this, paramDestination, paramString,false);
	}

	public MessageConsumer createConsumer(Destination paramDestination, String paramString, boolean paramBoolean)
			throws JMSException {
		return new ClusterMessageConsumerImpl(this, paramDestination, paramString, paramBoolean);
	}

	public QueueBrowser createBrowser(Queue paramQueue, String paramString) throws JMSException {
		return null;
	}

	public TopicSubscriber createDurableSubscriber(Topic paramTopic, String paramString) throws JMSException {
		return null;
	}

	public TopicSubscriber createDurableSubscriber(Topic paramTopic, String paramString1, String paramString2,
			boolean paramBoolean) throws JMSException {
		return null;
	}
	
	@Override
	public Session getSession() throws JMSException {
		// The session and its XA view are the same object.
		return this;
	}

	@Override
	public XAResource getXAResource() {
		// Null unless the session was built with xaTransacted true.
		return xaResource;
	}
	
	/**
	 * @return the xaTransactionFlag
	 */
	public boolean isXATransaction(){
		return this.xaTransactionFlag;
	}

	/**
	 * @return the localXAManager
	 */
	public ClusterLocalXAResourceManager getLocalXAResourceManager(){
		// Null unless the session was built as locally transacted.
		return this.localXAManager;
	}
}
