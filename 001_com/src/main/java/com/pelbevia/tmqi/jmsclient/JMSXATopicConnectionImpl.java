package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.spi.xa.JMSXATopicConnection;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * The XA topic connection made by JMSXATopicConnectionFactoryImpl.
 */
public class JMSXATopicConnectionImpl extends XATopicConnectionImpl implements JMSXATopicConnection {

    public JMSXATopicConnectionImpl(Properties configuration, String username, String password,
            String connectionType) throws JMSException {
        super(configuration, username, password, connectionType);
    }
}
