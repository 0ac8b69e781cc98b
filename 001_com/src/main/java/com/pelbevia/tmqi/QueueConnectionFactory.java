package com.pelbevia.tmqi;

import com.pelbevia.tmqi.jmsclient.QueueConnectionImpl;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * The administered queue connection factory (javax.jms.QueueConnectionFactory).
 */
public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory {

    public QueueConnectionFactory() {
        super();
    }

    protected QueueConnectionFactory(String defaultsBase) {
        super(defaultsBase);
    }

    public QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public QueueConnection createQueueConnection(String username, String password) throws JMSException {
        return new QueueConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }
}
