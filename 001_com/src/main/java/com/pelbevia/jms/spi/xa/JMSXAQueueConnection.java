package com.pelbevia.jms.spi.xa;

import javax.jms.XAQueueConnection;

/**
 * An XA queue connection made by a JMSXAQueueConnectionFactory.
 */
public interface JMSXAQueueConnection extends XAQueueConnection
{
}
