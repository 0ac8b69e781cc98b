package com.pelbevia.tmqi.jmsclient;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * The connection of the topic connection factory.
 */
public class TopicConnectionImpl extends UnifiedConnectionImpl {

    public TopicConnectionImpl(Properties configuration, String username, String password, String connectionType)
            throws JMSException {
        super(configuration, username, password, connectionType);
    }
}
