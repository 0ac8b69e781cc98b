/*
 * Every 60 seconds, repeats the JNDI lookup for the cluster queue and reconciles
 * support.clusterFactories with the fresh name-to-factory map. Names that appear get a new
 * ClusterConnectionFactory brought up to the support's current state; names that vanish are closed
 * and removed. close sets the flag and wakes the waiting loop so it exits. Any failure in a cycle
 * is logged, and the next cycle tries again.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.ConnectionFactory;

public class DynamicLookupThread implements Runnable {
	Logger logger = LoggerFactory.getLogger(DynamicLookupThread.class);
	
	ClusterQueue clusterQueue;
	private ClusterQueueSupport support;
	private boolean isClosed;
	
	public void run() {
		while (!isClosed) {
			try {
				// wait must hold this object's monitor. close's notify ends the wait early, and
				// the isClosed check right after then returns.
				synchronized(this) {
					wait(60000);
				}
				
				if (isClosed) return; //当前连接已关闭
				
				ClusterQueue newClusterQueue = ClusterQueueSupport.lookupClusterQueue(this.clusterQueue.getJndiUrl(), this.clusterQueue.getQueueName());
				
				// The snapshot is taken before additions, so the removal pass below checks only
				// factories that existed at the start of this cycle.
				Map oldNameFactoryObj =new HashMap();
				oldNameFactoryObj.putAll(support.clusterFactories);
				HashMap newNameFactoryObj = newClusterQueue.getNameFactoryObject();
				HashMap deletedFactory = new HashMap();
				 
				Iterator oldKeys = oldNameFactoryObj.keySet().iterator();
				 
				while (oldKeys.hasNext()) {
					String jndiName = (String) oldKeys.next();
					logger.trace("oldNameFactoryObj :"+jndiName);
				}
				
				//新旧集群对比  对比新增的jndi是否在旧集群中
				Iterator newKeys = newNameFactoryObj.keySet().iterator();
				while (newKeys.hasNext()) {
					String jndiName = (String) newKeys.next();
					ClusterConnectionFactory factory= (ClusterConnectionFactory)oldNameFactoryObj.get(jndiName);
					if (factory==null) {
						// A new factory repeats the support's state in order: connect, then
						// consumers and producers if those objects exist, then start and listener
						// if already applied. It goes into the map only after this setup.
						ConnectionFactory newConnectionFactory = (ConnectionFactory) newNameFactoryObj.get(jndiName);
						//为新增的工厂建立连接并加入集群
						ClusterConnectionFactory cluster = new ClusterConnectionFactory(this.support, newConnectionFactory);
						cluster.createConnection();
						if (support.getClusterQueueConsumer() != null) {
							cluster.createConsumers();
						}
						if (support.getClusterQueueProdcuer() != null) {
							cluster.createProducers();
						}
						if(support.isConnectionStarted()) {
							cluster.start();
						}
						if(support.isListenerSetted()) {
							cluster.setMessageListener();
						}	
						support.clusterFactories.put(jndiName, cluster);
						logger.trace("新加工厂：" + newConnectionFactory);
					}else{
						logger.trace("无新增");
					}
				}
				
				//旧集群和新集群对比
				Iterator removedKeys = oldNameFactoryObj.keySet().iterator();
				while (removedKeys.hasNext()) {
					String jndiName = (String) removedKeys.next();
					com.pelbevia.tmqi.ConnectionFactory factory  = (com.pelbevia.tmqi.ConnectionFactory) newNameFactoryObj.get(jndiName);
					 // A name missing from the fresh lookup is closed and removed. The null check
					 // allows for an entry already removed elsewhere.
					 if(factory==null){
						 deletedFactory.put(jndiName, factory);
						 Object object=support.clusterFactories.get(jndiName);
						 
						 logger.trace("删除：" + jndiName);
						 if(object!=null){
							ClusterConnectionFactory cluster = (ClusterConnectionFactory)object;
							cluster.close();
							support.clusterFactories.remove(jndiName);
						}
							
					}else{
						logger.trace("无shanchu");
					}
				 }
					
			} catch (Exception e) {
				logger.trace("exception:", e);
			}
		}
	}
	
	public synchronized void close() {
		this.isClosed = true;
		notify();
	}
	
	/**
	 * Does not start anything; the caller runs it on its own thread.
	 */
	public DynamicLookupThread(ClusterQueue clusterQueue, ClusterQueueSupport support) {
		this.clusterQueue = clusterQueue;
		this.support = support;
	}
}
