/*
 * Presents one JMS consumer that is backed by several real consumers, one per member connection of
 * a cluster, keyed by the same connection keys as the owning ClusSession's session map.
 * createConsumerMember builds those members from the session's per-key sessions: topic subscribers
 * (durable or not) or plain consumers. The durable, durableName and noLocal setters are read
 * there, so they must be called first. Each receive method picks a key per try: the session's
 * current transaction key when XA or transacted, otherwise the next key from a ConntionMemberKey
 * rotation. A failing member has its connection state marked for reconnection through
 * ClusConnection.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * 功能描述：  $ClusterConsumer$
 */
public class ClusMessageConsumer implements javax.jms.MessageConsumer{
    static Logger logger =LoggerFactory.getLogger(ClusMessageConsumer.class);

	/**
	 * JMS Cluster 的Consumer的成员
	 */
	public ConcurrentHashMap clusterConsumerMembers = new ConcurrentHashMap();//成员consumer主键需要Conn中一致


    public ConcurrentHashMap getClusterConsumerMembers() {
        return clusterConsumerMembers;
    }

    public void setClusterConsumerMembers(ConcurrentHashMap clusterConsumerMembers) {
        this.clusterConsumerMembers = clusterConsumerMembers;
    }

    /**
     * Supplies the per-key member sessions and the transaction state that decides which key each
     * receive uses.
     */
    private ClusSession clusSession;//给予那个Session创建的Consumer
	
	/**
	 * When null, the selector-free create and subscribe overloads are used and noLocal is not
	 * passed.
	 */
	private String selector;	//消息选择器
	private Destination destination;
	private MessageListener msgListener;

    private boolean durable = false;		//是否durable类型
    private String durableName;		//durable订阅名
    private boolean noLocal;

	private int clusterConsumerID;
	private int strategy;
	
	/**
	 * Round-robin source of connection keys for non-transacted receives, built from the
	 * connection's member states, client ID, server URLs and per-member connection limit.
	 */
	private ConntionMemberKey conntionMemberkey;
	
	private boolean closed = false;

	/**
	 * Only stores settings and builds the key rotation; no member consumer exists until
	 * createConsumerMember runs. The session and its clusConnection must be non-null here.
	 */
	public ClusMessageConsumer(ClusSession session ,Destination destination ,String selector,int clusterConsumerID)  throws JMSException{
		this.clusSession = session;
		this.selector = selector;
		this.destination = destination;
		this.clusterConsumerID = clusterConsumerID;
		this.conntionMemberkey = new ConntionMemberKey(clusSession.clusConnection.getClusterConectionMemberStates(),clusSession.clusConnection.getClientID(),clusSession.clusConnection.getJmsServerUrls(),clusSession.clusConnection.getMaxConnsPerClusterMember());
		
	}


	
	

	/**
	 * With a key, rebuilds the member for that one connection; with null, builds a member for
	 * every key in the session map. Throws if the session map is null or a key has no session.
	 */
	public void createConsumerMember(String connectionKey)  throws JMSException { 


	//注意建立messageconsumer时最好给予确定String value
     
        
    ConcurrentHashMap sessionmember = clusSession.getClusterSessionMembers();
    
    if(sessionmember == null ) throw new JMSException("session is not create!");
    
	if (connectionKey != null){
		MessageConsumer consumer = (MessageConsumer)clusterConsumerMembers.get(connectionKey);
		// The old member is closed before put replaces it in the map, so it is not left open and
		// unreachable.
		if (consumer != null) consumer.close(); //关闭以后在重新创建
			
		if(destination instanceof Topic){
			
			// For a Topic the stored session must be a TopicSession; any other session type fails
			// this cast.
			TopicSession tsession = (TopicSession)sessionmember.get(connectionKey);
		
			if(tsession ==null) throw new JMSException("session is not create!");
			
			TopicSubscriber sub = null;

            // Four cases: durable with or without a selector uses durableName, non-durable with or
            // without a selector does not; noLocal goes only with a selector.
            if(durable){
                if(selector == null) sub = tsession.createDurableSubscriber((Topic)destination,durableName);
                else sub = tsession.createDurableSubscriber((Topic)destination,durableName,selector,noLocal);
            }
            else{
                if (selector == null) sub = tsession.createSubscriber((Topic)destination);
                else sub = tsession.createSubscriber((Topic)destination, selector, noLocal);
            }
			
			if (sub != null) clusterConsumerMembers.put(connectionKey, sub);
			
		}else{
	
			Session session = (Session)sessionmember.get(connectionKey);

			if(session == null)  throw new JMSException("session is not create!");


			if (selector != null)  consumer = session.createConsumer(destination, selector);
			else  consumer = session.createConsumer(destination);
			
			clusterConsumerMembers.put(connectionKey, consumer);
		}
	}else{
		// Walks every key of the session map, so a member is created for each member session.
		for(Iterator iterator =sessionmember.keySet().iterator();iterator.hasNext();)	{
				String temkey = (String)iterator.next();
				
			if(destination instanceof Topic){
					
					TopicSession tsession =(TopicSession) sessionmember.get(temkey);
				
					if(tsession==null) throw new JMSException("session is not create!");

                    TopicSubscriber sub;
                    if(durable){
                        if(selector == null) sub = tsession.createDurableSubscriber((Topic)destination,durableName);
                        else sub = tsession.createDurableSubscriber((Topic)destination,durableName,selector,noLocal);
                    }
                    else{
                        if (selector == null) sub = tsession.createSubscriber((Topic)destination);
                        else sub = tsession.createSubscriber((Topic)destination, selector, noLocal);
                    }

					if (sub != null) clusterConsumerMembers.put(temkey, sub);
					
			}else{
		
				Session session =(Session) sessionmember.get(temkey);
			
				if(session==null) throw new JMSException("session is not create!");

				MessageConsumer consumer;
				
				if (selector != null) consumer = session.createConsumer(destination, selector);
				else consumer = session.createConsumer(destination);
				
				clusterConsumerMembers.put(temkey, consumer);
			}
			
		}		
	}


		}	
	



	/**
	 * 功能描述：关闭Consumer
	 * @see MessageConsumer#close()
	 */
	public void close() throws JMSException {
		
		// Marks the consumer closed, then closes each member and removes its entry, leaving the
		// map empty afterward; an empty map makes every receive method throw.
		synchronized(this){
			closed = true;
			if(clusterConsumerMembers.isEmpty())return;			
			
			for(Iterator iterator =clusterConsumerMembers.keySet().iterator();iterator.hasNext();){		
				String connectionkey = (String)iterator.next();
				
				MessageConsumer consumer = (MessageConsumer)clusterConsumerMembers.get(connectionkey);
				
				if(consumer!=null)consumer.close();
				
				 clusterConsumerMembers.remove(connectionkey);
	                        
				}
		}

	}

	/**
	 * @see MessageConsumer#getMessageListener()
	 */
	public MessageListener getMessageListener() throws JMSException {
		
		return msgListener;
	}

	/**
	 * @see MessageConsumer#getMessageSelector()
	 */
	public String getMessageSelector() throws JMSException {
	
		return selector;
	}

	/**
	 * @see MessageConsumer#receive()
	 */
	public Message receive() throws JMSException {
		
		// Makes at most as many tries as there are members, each a blocking receive. Example with
		// three non-transacted members: the rotation may yield k1, k2, k3; a null or failed
		// receive on one moves on to the next, and null comes back after the third. Transacted
		// sessions retry the same current key.
		Message msg = null;
		int retrycount =0;
		if (clusterConsumerMembers.isEmpty()) throw new JMSException("all consumer hava closed, please retry again!");
		while(retrycount < clusterConsumerMembers.size()){
			retrycount++;
				
			String connectionkey ;		//事务和xa只能用current
			
			if(clusSession.getIsXa() || clusSession.getTransacted())connectionkey = clusSession.getCurrentTransConntionKey();
			else  connectionkey = conntionMemberkey.getNextconnkey();
			
			MessageConsumer consumer  = (MessageConsumer)clusterConsumerMembers.get(connectionkey);
				
			if(consumer!=null){
				// Serialises calls on one member consumer across threads.
				synchronized(consumer){//接收时对该成员consumer加锁
					try{
						msg =consumer.receive();
					}catch (JMSException e) {
						logger.error("cluster MessageConsumer receive error，conntion will Reconnte  e={}",e);
						// msg stays null here, so the loop goes on to the next try after marking
						// this connection for reconnection.
						ClusConnection.setConntionMemberStateRecon(clusSession.clusConnection.getClusterConectionMemberStates(), connectionkey);						
					}
				}
				
				if(msg!=null){		
					logger.debug("cluster MessageConsumer receive one Message={}",msg);						
					return msg;
				}
					
			// Reached only when the member gave no message or failed; the key is handed back to
			// the rotation with the normal ignore count.
			conntionMemberkey.setIgnoreTimes(connectionkey, ConntionMemberKey.NORMOR_IGNORETIMES);
			}		
		}

		return null;

	}

	/**
	 * 功能描述：receive接口循环访问所有的成员链接，让循环的消息比平均
	 * @param timeout
	 * @return
	 * @throws JMSException
	 * @see MessageConsumer#receive(long)
	 */
	public Message receive(long timeout) throws JMSException {

		// Polls members with receiveNoWait instead of blocking on one. A timeout of 0 loops until
		// a message arrives. The retrycount check makes the first try happen even with a tiny or
		// negative timeout. Example: timeout 100 with two members polls k1 and k2, sleeps 50 ms,
		// then polls again until more than 100 ms have passed.
		Message msg =null;
		int retrycount = 0;
		long start_time = System.currentTimeMillis();
		long mytime = 0;
		
		// Member count is captured once and used only to space out the sleeps below.
		int clusterconusernum = clusterConsumerMembers.size();
		if (clusterconusernum == 0) throw new JMSException("all consumer hava closed, please retry again!");
		
		//如果是事务，必须保证所有事务都进行receive后才会随机，否则全部会在第一个Session中，
		while(timeout == 0 || retrycount <= 0 || (System.currentTimeMillis()- start_time <= timeout)){
		String connectionkey;
		if(clusSession.getIsXa() || clusSession.getTransacted()){

			// While the transaction has taken no message yet, each retry after the first moves the
			// session to its next transaction key; this spreads first receives across members
			// instead of keeping them all on the first session. Once one message is taken, the key
			// stays fixed.
			if(retrycount != 0 && (clusSession.haveTransedNum==0))clusSession.getNextSessionTrans();
			connectionkey = clusSession.getCurrentTransConntionKey();	
			
		}else connectionkey = conntionMemberkey.getNextconnkey();//轮询的时候循环起来，一定要保持持续性。
		
		retrycount++;
		MessageConsumer consumer  = (MessageConsumer)clusterConsumerMembers.get(connectionkey);
			
		if(consumer !=null){
			try{
				msg =consumer.receiveNoWait();//对全部链接的循环
			}catch (JMSException e) {
				logger.error("cluster MessageConsumer receive error，conntion will Reconnte.", e);
				ClusConnection.setConntionMemberStateRecon(clusSession.clusConnection.getClusterConectionMemberStates(), connectionkey);
				// In a transaction the error is rethrown at once rather than switching to another
				// member.
				if((clusSession.getIsXa() || clusSession.getTransacted()))throw e;//事务方式下直接报错，不重试，因为可能无法重试
			}
			if(msg!=null){
				// Counting the message stops the key switching above for the rest of this
				// transaction.
				if(clusSession.getIsXa() || clusSession.getTransacted())clusSession.addHaveTransedNum();
				logger .debug("cluster MessageConsumer receive one Message={}",msg);					
				return msg;
			}
			
			// Non-transacted picks feed this consumer's rotation; transacted picks feed the
			// session's own rotation.
			if(!clusSession.getIsXa() && !clusSession.getTransacted())conntionMemberkey.setIgnoreTimes(connectionkey, ConntionMemberKey.NORMOR_IGNORETIMES);//不能照obj，有所有权限制
			else clusSession.getConntionMemberkey().setIgnoreTimes(connectionkey, ConntionMemberKey.NORMOR_IGNORETIMES);
		}else{
			// A key with no member consumer is also marked for reconnection.
			ClusConnection.setConntionMemberStateRecon(clusSession.clusConnection.getClusterConectionMemberStates(), connectionkey);
		}
		try {
			// After each full round of members with nothing received, waits 50 ms before polling
			// again; an interrupt is printed and the loop continues.
			if(retrycount != 0 && (retrycount % clusterconusernum==0))Thread.sleep(50);//连通的全是空消息或者全是连接异常，看连接是否全不可用，可用就休息一会。
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
		
		return null;

	}

	/**
	 * 功能描述：recceiveNoWait随机访问
	 * @return
	 * @throws JMSException
	 * @see MessageConsumer#receiveNoWait()
	 */
	public Message receiveNoWait() throws JMSException {
		// One receiveNoWait per try, with at most as many tries as there are members; returns null
		// when all are empty or failing.
		Message msg =null;
		int retrycount = 0;
		if (clusterConsumerMembers.isEmpty()) throw new JMSException("all consumer hava closed, please retry again!");
		while(retrycount < clusterConsumerMembers.size()){
			retrycount++;
			
			String connectionkey ;		//事务和xa只能用current
			
			if(clusSession.getIsXa() || clusSession.getTransacted())connectionkey = clusSession.getCurrentTransConntionKey();
			else  connectionkey = conntionMemberkey.getNextconnkey();
			
			MessageConsumer consumer  = (MessageConsumer)clusterConsumerMembers.get(connectionkey);
			
			if(consumer !=null){
				
				try {
				
					msg =consumer.receiveNoWait();
				
				} catch (JMSException e) {

					logger.error("cluster MessageConsumer receive error，conntion will Reconnte  e={}",e);
					ClusConnection.setConntionMemberStateRecon(clusSession.clusConnection.getClusterConectionMemberStates(), connectionkey);						
							
				}
				
				if(msg!=null){				
					logger .debug("cluster MessageConsumer receive one Message={}",msg);
					return msg;
				}else if((clusSession.getIsXa() || clusSession.getTransacted()) && clusSession.getHaveTransedNum()==0){
					clusSession.getNextSessionTrans();//事务的时候第一次为一个，后面才能平均。
					continue;
				}
				
				// Also reached in transactions once a message was taken; the key then goes to this
				// consumer's rotation.
				conntionMemberkey.setIgnoreTimes(connectionkey, ConntionMemberKey.NORMOR_IGNORETIMES);//不能照obj，有所有权限制
				
			}
		}
		return null;		
		
	}

	/**
	 * 功能描述：set消息监听
	 * @param msg
	 * @throws JMSException
	 * @see MessageConsumer#setMessageListener(MessageListener)
	 */
	public void setMessageListener(MessageListener msg) throws JMSException {
		// Stores the listener for getMessageListener and sets it on every member present now.
		msgListener = msg;
		
        for(Iterator iterator =clusterConsumerMembers.keySet().iterator();iterator.hasNext();){		
			String connectionkey = (String)iterator.next();
			
			MessageConsumer consumer = (MessageConsumer)clusterConsumerMembers.get(connectionkey);
			if(consumer!= null)consumer.setMessageListener(msg);
			             
			}	 		

	}
	
	public String toString(){
		// Casts to the vendor Destination for its name; the name and the ID are joined with no
		// separator.
		return "ClusMessageConsumer: destination="+((com.pelbevia.tmqi.Destination)destination).getName()+
			   "cluster consumerid=" + clusterConsumerID; 
	}



	/**
	 * @return Returns the clusSession.
	 */
	public ClusSession getclusSession() {
		return clusSession;
	}
	
	public void setclusSession(ClusSession clusSession) {
		
	}



    /**
     * Set by close or setClosed; the receive methods test the member map's emptiness, not this
     * flag.
     */
    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isDurable() {
        return durable;
    }

    /**
     * Read only by createConsumerMember, so it must be set before members are built.
     */
    public void setDurable(boolean durable) {
        this.durable = durable;
    }
    public String getDurableName() {
        return durableName;
    }

    public void setDurableName(String durableName) {
        this.durableName = durableName;
    }
    public boolean isNoLocal() {
        return noLocal;
    }

    public void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

}
