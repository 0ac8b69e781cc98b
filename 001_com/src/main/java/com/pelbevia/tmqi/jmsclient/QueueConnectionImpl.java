package com.pelbevia.tmqi.jmsclient;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * The connection of the queue connection factory.
 */
public class QueueConnectionImpl extends UnifiedConnectionImpl {

    public QueueConnectionImpl(Properties configuration, String username, String password, String connectionType)
            throws JMSException {
        super(configuration, username, password, connectionType);
    }
}
