package com.pelbevia.jms.spi.xa;

/**
 * The factory of XA topic connections offered to application servers.
 */
public interface JMSXATopicConnectionFactory
{
}
