/*
 * Spreads one logical queue receiver over every member session of its ClusSession, holding one
 * real receiver per connection key in the inherited clusterConsumerMembers map. ClusSession builds
 * it and calls createReceiverMember once with a null key, which makes a receiver for each member
 * session. A later call with a specific key rebuilds only that member's receiver. It reuses the
 * queue and selector kept from earlier calls, so callers may pass a null queue then.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.tmqi.jmsclient.UnifiedSessionImpl;

import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;

public class ClusQueueReceiver extends ClusMessageConsumer implements
		QueueReceiver {

	Queue queue;
	ClusSession clussession;
	int clusterConsumerID;
	String selector;
	Destination destination;

	public ClusQueueReceiver(ClusSession clussession, Destination destination,
			String selector, int clusterConsumerID) throws JMSException {
		super(clussession, destination, selector, clusterConsumerID);
		this.destination = destination;
		this.clussession = clussession;
		this.selector = selector;
		this.clusterConsumerID = clusterConsumerID;
	}

	/**
	 * With a key, any receiver already stored under it is closed and replaced. A missing session
	 * for that key throws. With a null key, every member session gets a new receiver, null
	 * sessions are skipped, and stored receivers are not closed first.
	 */
	public void createReceiverMember(String connectionKey, Queue queue)
			throws JMSException {
		QueueReceiver receiver = null;
		ConcurrentHashMap sessionmember = clussession
				.getClusterSessionMembers();

		// A non-null queue is remembered; a null one falls back to the stored queue, and the
		// parameter is overwritten so both branches below use the same value.
		if (queue != null) {
			this.queue = queue;
		}
		queue = this.queue;

		if (sessionmember == null) {
			throw new JMSException("session is not create!");
		}

		if (connectionKey != null) {
			Object obj = clusterConsumerMembers.get(connectionKey);
			if (obj instanceof QueueReceiver)
				receiver = (QueueReceiver) clusterConsumerMembers
						.get(connectionKey);
			if (receiver != null)
				receiver.close();
			Session session = (Session) sessionmember.get(connectionKey);
			if (session == null) {
				throw new JMSException("session is not create!");
			}
			// Member sessions must be UnifiedSessionImpl instances or the cast throws
			// ClassCastException; a non-null selector picks the two-argument createReceiver.
			if (selector != null)
				receiver = ((UnifiedSessionImpl) session).createReceiver(queue,
						selector);
			else
				receiver = ((UnifiedSessionImpl) session).createReceiver(queue);
			clusterConsumerMembers.put(connectionKey, receiver);
		} else {
			Iterator iterator = sessionmember.keySet().iterator();
			while (iterator.hasNext()) {
				String temkey = (String) iterator.next();
				Session session = (Session) sessionmember.get(temkey);
				if (session != null) {
					if (selector != null)
						receiver = ((UnifiedSessionImpl) session)
								.createReceiver(queue, selector);
					else
						receiver = ((UnifiedSessionImpl) session)
								.createReceiver(queue);
					clusterConsumerMembers.put(temkey, receiver);
				}
			}
		}
	}

	public Queue getQueue() throws JMSException {
		return null;
	}

}
