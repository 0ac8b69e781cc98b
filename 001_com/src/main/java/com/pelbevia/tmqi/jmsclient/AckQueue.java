package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.io.ReadWritePacket;

/**
 * The queue a writer waits on for the server's reply to one request; it is registered in the
 * connection's ack table under the request's ack id and the read channel puts the reply on it.
 */
public class AckQueue extends SessionQueue {

    private boolean waitForReply;

    /**
     * @param waitForReply whether dequeueWait blocks until a reply comes
     * @param size the number of replies the request gets (each is taken by its own dequeueWait)
     */
    public AckQueue(boolean waitForReply, int size) {
        this.waitForReply = waitForReply;
    }

    /**
     * Waits for the next reply to the request pkt. Returns null when the timeout (milliseconds,
     * 0 = none) passes, when the queue is closed or when the connection breaks.
     */
    public synchronized Object dequeueWait(ConnectionImpl connection, ReadWritePacket pkt, int timeout) {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        try {
            while (waitForReply && queue.isEmpty() && !isClosed && !connection.connectionIsBroken) {
                if (timeout > 0) {
                    long remaining = end - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    wait(remaining);
                } else {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return queue.isEmpty() ? null : queue.removeFirst();
    }
}
