package com.pelbevia.jms.spi.xa;

import javax.jms.JMSException;

/**
 * The factory of XA queue connections offered to application servers.
 */
public interface JMSXAQueueConnectionFactory
{
    public JMSXAQueueConnection createXAQueueConnection() throws JMSException;

    public JMSXAQueueConnection createXAQueueConnection(String username, String password) throws JMSException;
}
