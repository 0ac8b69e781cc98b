package com.pelbevia.jms;

/**
 * A topic connection of this provider.
 */
public interface TopicConnection extends javax.jms.TopicConnection
{
}
