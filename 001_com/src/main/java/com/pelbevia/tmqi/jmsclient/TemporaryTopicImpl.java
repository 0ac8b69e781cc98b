package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * A temporary topic (javax.jms.TemporaryTopic).
 */
public class TemporaryTopicImpl extends TemporaryDestination implements TemporaryTopic {

    /** The temporary topic of this name (a reply-to of a received message). */
    public TemporaryTopicImpl(String name) throws JMSException {
        super(name);
    }

    TemporaryTopicImpl(ConnectionImpl connection) throws JMSException {
        super(connection, "TEMPT");
    }

    public boolean isQueue() {
        return false;
    }
}
