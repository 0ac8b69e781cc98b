package com.pelbevia.tmqi.jmscluster_v2;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * The queue sender of a cluster session: a cluster producer (ClusProducer) on one queue.
 */
public class ClusQueueSender extends ClusProducer implements QueueSender {

    public ClusQueueSender(ClusSession clusSession, Queue queue) {
        super(clusSession, queue);
    }

    public Queue getQueue() throws JMSException {
        return (Queue) destination;
    }

    public void send(Queue queue, Message message) throws JMSException {
        send((Destination) queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send((Destination) queue, message, deliveryMode, priority, timeToLive);
    }
}
