/*
 * A queue named by the cluster record's node queue name that also keeps that record; the
 * constructor that takes only a name leaves the record null.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.Queue;

import javax.jms.JMSException;

import pelbevia.jms.jndi.TlqClusterQueueRecord;

public class ClusterQueueImpl extends Queue {

    private TlqClusterQueueRecord clusterQueue;

    public ClusterQueueImpl(TlqClusterQueueRecord clusterQueue) throws JMSException {
        super(clusterQueue.getNodeQueueName());
        this.clusterQueue = clusterQueue;
    }

    public ClusterQueueImpl(String queueName) throws JMSException {
        super(queueName);
    }
}
