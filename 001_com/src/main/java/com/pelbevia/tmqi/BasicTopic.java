package com.pelbevia.tmqi;

import javax.jms.JMSException;

/**
 * A topic destination (javax.jms.Topic); besides its name it carries the queues that
 * publishing and subscribing go through (tmqiTopicPubQueueName, tmqiTopicSubQueueName).
 */
public class BasicTopic extends Destination implements javax.jms.Topic {

    public BasicTopic() {
        super();
    }

    public BasicTopic(String name) throws JMSException {
        super(name);
    }

    public boolean isQueue() {
        return false;
    }

    public boolean isTemporary() {
        return false;
    }
}
