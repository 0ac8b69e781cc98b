package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The session of every connection kind: a javax.jms.Session that is also a QueueSession and a
 * TopicSession.
 */
public class UnifiedSessionImpl extends SessionImpl implements QueueSession, TopicSession {

    public UnifiedSessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode)
            throws JMSException {
        super(connection, transacted, acknowledgeMode);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        return createReceiver(queue, null);
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
        checkSessionState();
        return new QueueReceiverImpl(this, queue, messageSelector);
    }

    public QueueSender createSender(Queue queue) throws JMSException {
        checkSessionState();
        return new QueueSenderImpl(this, queue);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        return createSubscriber(topic, null, false);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
            throws JMSException {
        checkSessionState();
        return new TopicSubscriberImpl(this, topic, messageSelector, noLocal, null);
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        checkSessionState();
        return new TopicPublisherImpl(this, topic);
    }
}
