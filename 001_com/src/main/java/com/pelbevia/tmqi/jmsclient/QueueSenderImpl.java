package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * A producer for a queue (javax.jms.QueueSender).
 */
public class QueueSenderImpl extends MessageProducerImpl implements QueueSender {

    public QueueSenderImpl(SessionImpl session, Queue queue) throws JMSException {
        super(session, queue);
    }

    public Queue getQueue() throws JMSException {
        return (Queue) getDestination();
    }

    public void send(Queue queue, Message message) throws JMSException {
        send((javax.jms.Destination) queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send((javax.jms.Destination) queue, message, deliveryMode, priority, timeToLive);
    }
}
