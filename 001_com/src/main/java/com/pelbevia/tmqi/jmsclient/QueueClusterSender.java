package com.pelbevia.tmqi.jmsclient;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * The queue sender of a cluster queue session (QueueClusterSessionImpl): a cluster producer on one queue.
 */
public class QueueClusterSender extends ClusterMessageProducerImpl implements QueueSender {

    public QueueClusterSender(ClusterSessionImpl clusterSession, Queue queue) throws JMSException {
        super(clusterSession, queue);
    }

    public Queue getQueue() throws JMSException {
        return (Queue) getDestination();
    }

    public void send(Queue queue, Message message) throws JMSException {
        send((Destination) queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send((Destination) queue, message, deliveryMode, priority, timeToLive);
    }
}
