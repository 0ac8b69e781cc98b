package com.pelbevia.jms.spi.xa;

import javax.jms.JMSException;

/**
 * The factory of XA topic connections offered to application servers.
 */
public interface JMSXATopicConnectionFactory
{
    public JMSXATopicConnection createXATopicConnection() throws JMSException;

    public JMSXATopicConnection createXATopicConnection(String username, String password) throws JMSException;
}
