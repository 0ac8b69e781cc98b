/*
 * Re-resolves the cluster queue by JNDI at intervals and brings the support's clusterFactories map
 * into line with the result. Every 60 seconds, or sooner when close notifies it, it looks the
 * queue up again. It builds a ClusterConnectionFactory for each new JNDI name, set to the
 * support's current state, and closes and removes names that have disappeared. An exception in a
 * round is logged at trace level and the loop goes on until close.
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
				synchronized (this) {
					// close's notify ends the wait early, and isClosed is checked right after so a
					// close during the wait skips the lookup.
					this.wait(60000);
				}
				if (isClosed) {
					break;
				}
				ClusterQueue newClusterQueue = ClusterQueueSupport
						.lookupClusterQueue(clusterQueue.getJndiUrl(),
								clusterQueue.getQueueName());
				Map oldNameFactoryObj = new HashMap();
				// The copy keeps the iteration over old names unaffected by the puts and removes
				// made on support.clusterFactories in the same round.
				oldNameFactoryObj.putAll(support.clusterFactories);
				HashMap newNameFactoryObj = newClusterQueue
						.getNameFactoryObject();
				HashMap deletedFactory = new HashMap();
				Iterator it = oldNameFactoryObj.keySet().iterator();
				while (it.hasNext()) {
					String jndiName = (String) it.next();
					logger.trace("oldNameFactoryObj :" + jndiName);
				}
				// add factories that appeared since the last lookup
				it = newNameFactoryObj.keySet().iterator();
				while (it.hasNext()) {
					String jndiName = (String) it.next();
					ClusterConnectionFactory factory = (ClusterConnectionFactory) oldNameFactoryObj
							.get(jndiName);
					if (factory == null) {
						ConnectionFactory newConnectionFactory = (ConnectionFactory) newNameFactoryObj
								.get(jndiName);
						ClusterConnectionFactory cluster = new ClusterConnectionFactory(
								support, newConnectionFactory);
						// A new factory is connected first, then gets consumers or producers only
						// if the support already has them, and is started and given the listener
						// only if those already happened, so it matches the existing factories
						// before it joins the map.
						cluster.createConnection();
						if (support.getClusterQueueConsumer() != null) {
							cluster.createConsumers();
						}
						if (support.getClusterQueueProdcuer() != null) {
							cluster.createProducers();
						}
						if (support.isConnectionStarted()) {
							cluster.start();
						}
						if (support.isListenerSetted()) {
							cluster.setMessageListener();
						}
						support.clusterFactories.put(jndiName, cluster);
						logger.trace("\ufffd\u00bc\u04f9\ufffd\ufffd\ufffd\ufffd\ufffd" + newConnectionFactory);

					} else {
						logger.trace("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					}
				}

				// close factories that are no longer looked up
				it = oldNameFactoryObj.keySet().iterator();
				while (it.hasNext()) {
					String jndiName = (String) it.next();
					com.pelbevia.tmqi.ConnectionFactory factory = (com.pelbevia.tmqi.ConnectionFactory) newNameFactoryObj
							.get(jndiName);
					// Names in the snapshot but missing from the new lookup are closed with
					// close(false) and removed; for example, old {A,B} and new {B,C} add C, close
					// A and leave B as it is.
					if (factory == null) {
						deletedFactory.put(jndiName, factory);
						Object object = support.clusterFactories.get(jndiName);
						logger.trace("\u027e\ufffd\ufffd" + jndiName);
						if (object != null) {
							ClusterConnectionFactory cluster = (ClusterConnectionFactory) object;
							cluster.close(false);

							support.clusterFactories.remove(jndiName);
						}
					} else {
						logger.trace("\ufffd\ufffdshanchu");
					}

				}

			} catch (Exception e) {
				logger.trace("exception:", e);
			}
		}
	}

	/**
	 * Synchronized so that notify holds the monitor that run waits on.
	 */
	public synchronized void close() {
		isClosed = true;
		this.notify();
	}

	public DynamicLookupThread(ClusterQueue clusterQueue,
			ClusterQueueSupport support) {
		this.clusterQueue = clusterQueue;
		this.support = support;
	}
}
