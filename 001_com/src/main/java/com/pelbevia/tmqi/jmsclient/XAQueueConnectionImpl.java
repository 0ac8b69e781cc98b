package com.pelbevia.tmqi.jmsclient;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

/**
 * The connection of the XA queue connection factory.
 */
public class XAQueueConnectionImpl extends XAConnectionImpl implements XAQueueConnection {

    public XAQueueConnectionImpl(Properties configuration, String username, String password, String connectionType)
            throws JMSException {
        super(configuration, username, password, connectionType);
    }

    public XAQueueSession createXAQueueSession() throws JMSException {
        return (XAQueueSession) createXASession();
    }
}
