package com.pelbevia.tmqi;

import com.pelbevia.tmqi.jmsclient.QueueConnectionImpl;
import com.pelbevia.tmqi.jmsclient.XAQueueConnectionImpl;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.XAQueueConnection;

/**
 * The administered XA queue connection factory (javax.jms.XAQueueConnectionFactory);
 * createQueueConnection still gives plain queue connections.
 */
public class XAQueueConnectionFactory extends XAConnectionFactory implements javax.jms.XAQueueConnectionFactory {

    public XAQueueConnectionFactory() {
        super();
    }

    public XAQueueConnection createXAQueueConnection() throws JMSException {
        return createXAQueueConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public XAQueueConnection createXAQueueConnection(String username, String password) throws JMSException {
        return new XAQueueConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }

    public QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public QueueConnection createQueueConnection(String username, String password) throws JMSException {
        return new QueueConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }
}
