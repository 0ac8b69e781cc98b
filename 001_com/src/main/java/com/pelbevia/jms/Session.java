package com.pelbevia.jms;

import javax.jms.JMSException;

/**
 * A JMS session of this provider, which can also create file messages.
 */
public interface Session extends javax.jms.Session
{
    public FileMessage createFileMessage() throws JMSException;
}
