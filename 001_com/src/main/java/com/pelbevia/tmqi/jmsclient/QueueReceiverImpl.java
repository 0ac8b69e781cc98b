package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * A consumer of a queue (javax.jms.QueueReceiver).
 */
public class QueueReceiverImpl extends MessageConsumerImpl implements QueueReceiver {

    public QueueReceiverImpl(SessionImpl session, Queue queue, String messageSelector) throws JMSException {
        super(session, queue, messageSelector, false, null);
    }

    public Queue getQueue() throws JMSException {
        checkState();
        return (Queue) destination;
    }
}
