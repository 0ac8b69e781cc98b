package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A subscriber of a topic (javax.jms.TopicSubscriber), durable when it has a subscription name.
 */
public class TopicSubscriberImpl extends MessageConsumerImpl implements TopicSubscriber {

    public TopicSubscriberImpl(SessionImpl session, Topic topic, String messageSelector, boolean noLocal,
            String durableName) throws JMSException {
        super(session, topic, messageSelector, noLocal, durableName);
    }

    public Topic getTopic() throws JMSException {
        checkState();
        return (Topic) destination;
    }
}
