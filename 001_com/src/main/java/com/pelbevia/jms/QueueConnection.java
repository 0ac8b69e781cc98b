package com.pelbevia.jms;

import javax.jms.JMSException;
import javax.jms.QueueSession;

/**
 * A queue connection of this provider, which can also create a non-transacted session from an
 * acknowledge mode alone.
 */
public interface QueueConnection extends javax.jms.QueueConnection
{
    public QueueSession createQueueSession(int acknowledgeMode) throws JMSException;
}
