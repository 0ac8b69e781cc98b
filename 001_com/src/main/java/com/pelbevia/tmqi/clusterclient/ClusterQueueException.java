package com.pelbevia.tmqi.clusterclient;

import javax.jms.JMSException;

/**
 * A failure on one member of a cluster queue: where it happened (the member's broker address) and the
 * JMSException the member gave.
 */
public class ClusterQueueException extends Exception {

    public ClusterQueueException(String where, JMSException cause) {
        super(where + ": " + cause.getMessage(), cause);
    }
}
