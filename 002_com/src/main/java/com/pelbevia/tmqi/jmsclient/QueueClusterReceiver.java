/*
 * Queue-typed receiver whose receiving logic all comes from ClusterMessageConsumerImpl; getQueue
 * only narrows the stored destination.
 */
package com.pelbevia.tmqi.jmsclient;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class QueueClusterReceiver extends ClusterMessageConsumerImpl implements QueueReceiver {

	public QueueClusterReceiver(ClusterSessionImpl clusterSessionImpl,
			Destination destination, String messageSelector, boolean noLocal)
			throws JMSException {
		super(clusterSessionImpl, destination, messageSelector, noLocal);
	}

	@Override
	public Queue getQueue() throws JMSException {
		Destination dest = super.getDestination();
		if(dest == null){
			return null;
		}
		// A non-null destination that is not a ClusterQueueImpl raises ClassCastException here.
		return (ClusterQueueImpl)dest;
	}

}
