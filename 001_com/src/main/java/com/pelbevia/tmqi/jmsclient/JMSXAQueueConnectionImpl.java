package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.spi.xa.JMSXAQueueConnection;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * The XA queue connection made by JMSXAQueueConnectionFactoryImpl.
 */
public class JMSXAQueueConnectionImpl extends XAQueueConnectionImpl implements JMSXAQueueConnection {

    public JMSXAQueueConnectionImpl(Properties configuration, String username, String password,
            String connectionType) throws JMSException {
        super(configuration, username, password, connectionType);
    }
}
