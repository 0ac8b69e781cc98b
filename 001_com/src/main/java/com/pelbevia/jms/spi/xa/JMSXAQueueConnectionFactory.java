package com.pelbevia.jms.spi.xa;

/**
 * The factory of XA queue connections offered to application servers.
 */
public interface JMSXAQueueConnectionFactory
{
}
