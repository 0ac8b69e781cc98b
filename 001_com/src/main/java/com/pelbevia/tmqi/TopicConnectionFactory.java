package com.pelbevia.tmqi;

import com.pelbevia.tmqi.jmsclient.TopicConnectionImpl;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

/**
 * The administered topic connection factory (javax.jms.TopicConnectionFactory).
 */
public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory {

    public TopicConnectionFactory() {
        super();
    }

    protected TopicConnectionFactory(String defaultsBase) {
        super(defaultsBase);
    }

    public TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public TopicConnection createTopicConnection(String username, String password) throws JMSException {
        return new TopicConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }
}
