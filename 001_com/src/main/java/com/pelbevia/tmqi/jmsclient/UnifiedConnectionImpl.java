package com.pelbevia.tmqi.jmsclient;

import java.util.Properties;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSession;

/**
 * The connection of the plain connection factory: a javax.jms.Connection that is also a queue and a
 * topic connection.
 */
public class UnifiedConnectionImpl extends ConnectionImpl
        implements com.pelbevia.jms.QueueConnection, com.pelbevia.jms.TopicConnection {

    public UnifiedConnectionImpl(Properties configuration, String username, String password, String connectionType)
            throws JMSException {
        super(configuration, username, password, connectionType);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return (QueueSession) createSession(transacted, acknowledgeMode);
    }

    /** A non-transacted queue session with the acknowledge mode. */
    public QueueSession createQueueSession(int acknowledgeMode) throws JMSException {
        return createQueueSession(false, acknowledgeMode);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return (TopicSession) createSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return createConnectionConsumer((javax.jms.Destination) queue, messageSelector, sessionPool, maxMessages);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return createConnectionConsumer((javax.jms.Destination) topic, messageSelector, sessionPool, maxMessages);
    }
}
