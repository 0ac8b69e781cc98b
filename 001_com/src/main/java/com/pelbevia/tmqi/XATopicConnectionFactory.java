package com.pelbevia.tmqi;

import com.pelbevia.tmqi.jmsclient.TopicConnectionImpl;
import com.pelbevia.tmqi.jmsclient.XATopicConnectionImpl;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.XATopicConnection;

/**
 * The administered XA topic connection factory (javax.jms.XATopicConnectionFactory);
 * createTopicConnection still gives plain topic connections.
 */
public class XATopicConnectionFactory extends XAConnectionFactory implements javax.jms.XATopicConnectionFactory {

    public XATopicConnectionFactory() {
        super();
    }

    public XATopicConnection createXATopicConnection() throws JMSException {
        return createXATopicConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public XATopicConnection createXATopicConnection(String username, String password) throws JMSException {
        return new XATopicConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }

    public TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public TopicConnection createTopicConnection(String username, String password) throws JMSException {
        return new TopicConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }
}
