package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.backport.java.util.concurrent.BlockingQueue;

/**
 * The reading side of a connection (one or two threads reading what the protocol handler receives
 * and routing it to the ack queues, session queues and consumers); InjectorUtil creates it by route.
 */
public interface UnifiedReadChannel {

    /** Starts reading for the connection. */
    void setConnection(ConnectionImpl connection);

    /** Whether the given thread is one of the reading threads. */
    boolean IsCurrentThread(Thread currentThread);

    Thread getReadChannelThread();

    void setBrokerNonResponsive();

    /** Waits a short time for the goodbye replies that the reading threads put on the queue. */
    void waitGoodByeAck(BlockingQueue ackQueue);

    void closeIOAndNotify();

    void close();
}
