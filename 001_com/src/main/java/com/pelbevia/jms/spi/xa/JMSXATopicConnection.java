package com.pelbevia.jms.spi.xa;

import javax.jms.XATopicConnection;

/**
 * An XA topic connection made by a JMSXATopicConnectionFactory.
 */
public interface JMSXATopicConnection extends XATopicConnection
{
}
