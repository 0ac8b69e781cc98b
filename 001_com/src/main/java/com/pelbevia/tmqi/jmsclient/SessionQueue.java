package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A first-in first-out queue that threads wait on: the packets the read channel routes to a
 * session, a consumer's messages, the replies a writer waits for. A stopped queue keeps its
 * elements but hands none out until started again; a closed queue hands out nothing.
 */
public class SessionQueue {

    protected LinkedList queue = new LinkedList();
    protected boolean isClosed = false;
    protected boolean isStopped = false;

    public SessionQueue() {
    }

    /** Adds an element and wakes the threads waiting for one. */
    public synchronized void enqueueNotify(Object obj) {
        queue.add(obj);
        notifyAll();
    }

    /** Returns the first element at once, or null if there is none or the queue is stopped or closed. */
    protected synchronized Object dequeue() {
        if (isClosed || isStopped || queue.isEmpty()) {
            return null;
        }
        return queue.removeFirst();
    }

    protected synchronized Object dequeueWait() {
        return dequeueWait(0);
    }

    /**
     * Waits until an element can be handed out and returns it; returns null when the queue is closed,
     * when the timeout (milliseconds, 0 = none) passes or when the waiting thread is interrupted.
     */
    protected synchronized Object dequeueWait(long timeout) {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        try {
            while (!isClosed && (isStopped || queue.isEmpty())) {
                if (timeout > 0) {
                    long remaining = end - System.currentTimeMillis();
                    if (remaining <= 0) {
                        return null;
                    }
                    wait(remaining);
                } else {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return isClosed ? null : queue.removeFirst();
    }

    /** Removes and returns all the elements. */
    public synchronized List removeAll() {
        List all = new ArrayList(queue);
        queue.clear();
        return all;
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized void stop() {
        isStopped = true;
        notifyAll();
    }

    public synchronized void start() {
        isStopped = false;
        notifyAll();
    }

    public synchronized void close() {
        isClosed = true;
        notifyAll();
    }

    public synchronized boolean getIsClosed() {
        return isClosed;
    }

    /** Wakes the waiting threads so that they look at the state of their connection again. */
    public synchronized void notifyWaiters() {
        notifyAll();
    }
}
