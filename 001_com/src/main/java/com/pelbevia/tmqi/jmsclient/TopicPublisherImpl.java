package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A producer for a topic (javax.jms.TopicPublisher).
 */
public class TopicPublisherImpl extends MessageProducerImpl implements TopicPublisher {

    public TopicPublisherImpl(SessionImpl session, Topic topic) throws JMSException {
        super(session, topic);
    }

    public Topic getTopic() throws JMSException {
        return (Topic) getDestination();
    }

    public void publish(Message message) throws JMSException {
        send(message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException {
        send(topic, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send(topic, message, deliveryMode, priority, timeToLive);
    }
}
