package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A temporary queue (javax.jms.TemporaryQueue).
 */
public class TemporaryQueueImpl extends TemporaryDestination implements TemporaryQueue {

    /** The temporary queue of this name (a reply-to of a received message). */
    public TemporaryQueueImpl(String name) throws JMSException {
        super(name);
    }

    TemporaryQueueImpl(ConnectionImpl connection) throws JMSException {
        super(connection, "TEMPQ");
    }

    public boolean isQueue() {
        return true;
    }
}
