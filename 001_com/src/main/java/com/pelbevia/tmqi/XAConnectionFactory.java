package com.pelbevia.tmqi;

import com.pelbevia.tmqi.jmsclient.XAConnectionImpl;

import javax.jms.JMSException;
import javax.jms.XAConnection;

/**
 * The administered XA connection factory (javax.jms.XAConnectionFactory); createConnection
 * still gives plain connections.
 */
public class XAConnectionFactory extends ConnectionFactory implements javax.jms.XAConnectionFactory {

    public XAConnectionFactory() {
        super();
    }

    public XAConnection createXAConnection() throws JMSException {
        return createXAConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public XAConnection createXAConnection(String username, String password) throws JMSException {
        return new XAConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }
}
