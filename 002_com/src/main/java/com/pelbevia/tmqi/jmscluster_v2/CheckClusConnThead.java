/*
 * Background thread that keeps the members of one ClusConnection alive, polling once a second
 * until the connection stops or reports state 2. Every five minutes it looks the cluster factory
 * up again through JNDI, diffs the server URL list and marks each per-slot member key for
 * reconnect or deletion. On every pass it finds the member keys whose state is "2", closes every
 * consumer, producer, session and connection for that key, then rebuilds them in the order
 * connection, session, producers, consumers. All of this runs while holding the ClusConnection's
 * monitor and updates the member-state map it shares with that connection.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class CheckClusConnThead extends Thread {
	static Logger logger = LoggerFactory.getLogger(CheckClusConnThead.class);
	private static final long SLEEP_TIME = 1000L;
	ClusConnection clusConn;
	/**
	 * Shared with ClusConnection: member key to state string, read on every pass and rewritten
	 * through ClusConnection's static setters.
	 */
	private ConcurrentHashMap clusterConectionMemberStates;
	String jndiurl;
	String factoryName;
	/**
	 * Scratch map of url to "add" or "del", refilled by checkJndiServerChanged and cleared once
	 * the member keys have been updated.
	 */
	Map changeurls = new HashMap();
	/**
	 * Set at construction, so the first JNDI comparison happens only after JMS_SERVER_CHECK_TIME,
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	long last_checkTime = System.currentTimeMillis();
	private static final long JMS_SERVER_CHECK_TIME = 5 * 60 * 1000;
	private static final String JMS_SERVER_CHANGE_ADD = "add";
	private static final String JMS_SERVER_CHANGE_DEL = "del";

	public CheckClusConnThead(ClusConnection clusConn) {
		this.clusConn = clusConn;
		clusterConectionMemberStates = clusConn.getClusterConectionMemberStates();
		jndiurl = clusConn.getClusterFactory().getJndiURLS();
		factoryName = clusConn.getClusterFactory().getFactoryName();
	}

	@Override
	public void run() {
		ConntionMemberKey connkey = null;
		while (!clusConn.isStopped()	) {
			// state 2: the cluster connection is closing; mark it closed (3) and stop checking
			if (clusConn.getClusterConnionState() == 2) {
				clusConn.setClusterConnionState(3);
				break;
			}
			// The sleep sits outside this block, so the lock on clusConn is released between
			// passes.
			synchronized (clusConn) {
				if (System.currentTimeMillis() - last_checkTime > JMS_SERVER_CHECK_TIME) {//检查是否有jmsserver变化
					if (checkJndiServerChanged()) {
						Iterator iterator = changeurls.keySet().iterator();
						while (iterator.hasNext()) {
							String url = (String) iterator.next();
							String flag = (String) changeurls.get(url);
							// One key per connection slot: with getMaxConnsPerClusterMember() = 2,
							// a url yields getMyKey(url,0) and getMyKey(url,1), and each is marked
							// for reconnect on add or for deletion on del.
							for (int i = 0; i < clusConn.getMaxConnsPerClusterMember(); i++) {
								connkey = new ConntionMemberKey(clusterConectionMemberStates, clusConn.getClientID(), clusConn.getJmsServerUrls(), clusConn.getMaxConnsPerClusterMember());
								if (flag.equals(JMS_SERVER_CHANGE_ADD)) {
									clusConn.AddJmsServerUrls(url);
									ClusConnection.setConntionMemberStateRecon(clusterConectionMemberStates,connkey.getMyKey(url,i));
								} else if (flag.equals(JMS_SERVER_CHANGE_DEL)) {
									ClusConnection.setConntionMemberStateDel(clusterConectionMemberStates,connkey.getMyKey(url,i));
								}
							}
						}
						changeurls.clear();
					}
					// Updated even when nothing changed or the lookup failed, so a failing JNDI
					// server is tried again only after another five minutes.
					last_checkTime = System.currentTimeMillis();
				}
				Iterator iterator = clusterConectionMemberStates.keySet().iterator();

				while (iterator.hasNext()) {
					String connectionKey = (String) iterator.next();
					// Teardown always comes before rebuild, so a key never holds old and new
					// member objects at once.
					if (checkConnectionNeedReConn(connectionKey)) {
						closeConnMemmberByKey(connectionKey);
						try {
							ReConAllObjByKey(connectionKey);
						} catch (Exception e) {
							logger.error("Re conn fail,e={}",e);
						}
					}
				}
			}
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				logger.error("e={}",e);
			}
		}
	}

	/**
	 * Returns true only when the stored state is the string "2"; a missing key or any other value
	 * leaves the member alone.
	 */
	private boolean checkConnectionNeedReConn(String connectionKey) {
		String state = (String) clusterConectionMemberStates.get(connectionKey);
		if(state==null){
			return false;
		}
		if (state != null && state.equals("2")) {
			return true;
		}
		return false;
	}

	/**
	 * Tears down every object tied to one member key, innermost first: for each cluster session
	 * its consumers and producers, then the session member, and last the member connection. Each
	 * consumer, producer and session member is removed from its map before it is closed, so a
	 * failed close still leaves it out of the map. Cluster consumers and producers that are
	 * already closed are skipped.
	 */
	private void closeConnMemmberByKey(String connectionKey) {
		ConcurrentHashMap clusterSessions = clusConn.getClusterSessions();
		Iterator iterator = clusterSessions.keySet().iterator();
		while (iterator.hasNext()) {
			ClusSession clusSession = (ClusSession) clusterSessions.get(iterator.next());
			synchronized (clusSession) {//会话关闭检测	
				ConcurrentHashMap clusConsumers = clusSession.getClusterconsumers();
				
				Iterator consuermIt = clusConsumers.keySet().iterator();
				while (consuermIt.hasNext()) {
					ClusMessageConsumer clusConsumer = (ClusMessageConsumer) clusConsumers.get(consuermIt.next());
					if(!clusConsumer.isClosed()){
						synchronized (clusConsumer) {
							MessageConsumer consumer = (MessageConsumer) clusConsumer.getClusterConsumerMembers().get(connectionKey);
							clusConsumer.getClusterConsumerMembers().remove(connectionKey);
							try {
								if (consumer != null) {
									consumer.close();
								}
							} catch (Exception e) {
								logger.error("close producer fail ,e={}",e);
							}
						}
					}
				}
				ConcurrentHashMap clusProducers = clusSession.getClusterproducers();
				Iterator producerIt = clusProducers.keySet().iterator();
				while (producerIt.hasNext()) {
					ClusProducer clusProducer = (ClusProducer) clusProducers.get(producerIt.next());
					if(!clusProducer.isClosed()){
						synchronized (clusProducer) {
							MessageProducer producer = (MessageProducer) clusProducer.getClusterProducerMembers().get(connectionKey);
							clusProducer.getClusterProducerMembers().remove(connectionKey);
							try {
								if (producer != null) {
									producer.close();
								}
							} catch (Exception e) {
								logger.error("close producer fail !",e);
							}
						}
					}
				}
				Session session = (Session) clusSession.getClusterSessionMembers().get(connectionKey);
				clusSession.getClusterSessionMembers().remove(connectionKey);
				try {
					logger.trace("will close session{}",session);
					if (session != null) {
						session.close();
					}
				} catch (Exception e) {
					logger.error("close session fail" , e);
				}
			}
		}
		// The connection is closed only after every session member created on it has been closed
		// above.
		Connection conn = (Connection) clusConn.getClusterConectionMembers().get(connectionKey);
		if (conn != null) {
			try {
				logger.trace("will close connection{}",conn);
				conn.close();
			} catch (JMSException e) {
				logger.error("close conn fail,",e);
			}
		}
	}

	/**
	 * Rebuilds in dependency order: the member connection, then for each cluster session, under
	 * that session's lock, its session member, producer members and consumer members. On success
	 * the key is marked OK. Any exception, including the unsupported-consumer JMSException thrown
	 * inside, is caught here, logged, and the key is marked for reconnect again so that a later
	 * pass retries it.
	 */
	private void ReConAllObjByKey(String connectionKey) throws JMSException {
		try {
			clusConn.createConnsMembers(connectionKey);
			ConcurrentHashMap clusterSessions = clusConn.getClusterSessions();
			Iterator iterator = clusterSessions.keySet().iterator();
			while (iterator.hasNext()) {
				ClusSession clusSession = (ClusSession) clusterSessions.get(iterator.next());
				synchronized (clusSession) {
					clusSession.createClusterSessionMemmber(connectionKey);
					//clusproducers
					ConcurrentHashMap clusProducers = clusSession.getClusterproducers();
					Iterator producerIt = clusProducers.keySet().iterator();
					while (producerIt.hasNext()) {
						ClusProducer clusProducer = (ClusProducer) clusProducers.get(producerIt.next());
						clusProducer.createProducerMember(connectionKey);
					}
				
					ConcurrentHashMap clusConsumers = clusSession.getClusterconsumers();
				
					Iterator consuermIt = clusConsumers.keySet().iterator();
					while (consuermIt.hasNext()) {
						// Values in the consumer map may be ClusMessageConsumer or
						// ClusQueueReceiver; a receiver is rebuilt with null as its second
						// argument.
						MessageConsumer consumer = (MessageConsumer) clusConsumers.get(consuermIt.next());
						if(consumer instanceof ClusMessageConsumer){
							ClusMessageConsumer clusConsumer = (ClusMessageConsumer)  consumer;
							synchronized (clusConsumer) {
								clusConsumer.createConsumerMember(connectionKey);
							}
						}else if(consumer instanceof ClusQueueReceiver){
							ClusQueueReceiver clusConsumer = (ClusQueueReceiver)  consumer;
							synchronized (clusConsumer) {
								clusConsumer.createReceiverMember(connectionKey, null);
							}
						}
						else{
							logger.error("not suport type of consumer{} ",consumer);
							throw new JMSException("not suport type of consumer");

						}
					}
				}
			}
			ClusConnection.setConntionMemberStateOK(clusConn.getClusterConectionMemberStates(), connectionKey);
		} catch (Exception e) {
			String error = new StringBuffer().append("CheckClusConnThead reConn:")
							.append(connectionKey).toString();
			logger.error(error , e);
			ClusConnection.setConntionMemberStateRecon(clusConn.getClusterConectionMemberStates(), connectionKey);
		}
	}

	/**
	 * Looks the cluster factory up through a fresh JNDI context at jndiurl, compares its URL list
	 * with the connection's, fills changeurls and changes the list returned by getJmsServerUrls()
	 * in place. Example: old [A,B] and new [B,C]: C is marked add and appended, giving [A,B,C];
	 * then A is marked del and removed, giving {C:add, A:del} and true. When the lookup throws,
	 * the error is logged and the flag is returned as set up to that point.
	 */
	private boolean checkJndiServerChanged() {
		Properties pro = new Properties();
		boolean changflag = false;
		changeurls.clear();
		pro.setProperty(Context.INITIAL_CONTEXT_FACTORY,"pelbevia.jms.jndi.JmsContextFactory");
		pro.setProperty(Context.PROVIDER_URL,jndiurl);
		try {
			Context ctx = new InitialContext(pro);
			ClusConnectionFactory cluscf = (ClusConnectionFactory)ctx.lookup(factoryName);
			List newUrlsList = cluscf.getUrls();
			List oldUrlList = clusConn.getJmsServerUrls();
			for(int i = 0 ; i < newUrlsList.size() ;i++){
				int findflag = 0;
				for(int j = 0 ; j < oldUrlList.size() ;j++){
					if(((String)newUrlsList.get(i)).equals((String)oldUrlList.get(j))){
						findflag = 1;
						break;
					}
				}
				if(findflag == 0){
					changeurls.put(newUrlsList.get(i), JMS_SERVER_CHANGE_ADD);
					// Because the URL is appended here, the second loop also sees it, finds it in
					// the new list and keeps it.
					oldUrlList.add(newUrlsList.get(i));
					changflag = true;
				}
			}
			for(int i = 0 ; i < oldUrlList.size() ;i++){
				int findflag = 0;
				for(int j = 0 ; j < newUrlsList.size() ;j++){
					if(((String)newUrlsList.get(j)).equals((String)oldUrlList.get(i))){
						findflag = 1;
						break;
					}
				}
				if(findflag == 0){
					changeurls.put(oldUrlList.get(i), JMS_SERVER_CHANGE_DEL);
					oldUrlList.remove(i);
					// Stepping i back after remove makes the loop re-examine the element that
					// shifted into this index.
					i--;
					changflag = true;
				}
			}
		} catch (Exception e) {
			logger.error(new StringBuffer().
					append("CheckClusConnThead checkJndiServerChanged fail,")
					.append(e).toString());
		}
		return changflag;
	}

}
