package com.pelbevia.backport.java.util.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A priority queue in comparator order that holds at most a given number of elements:
 * offer on a full queue returns false, take waits for an element.
 */
public class BoundedPriorityBlockingQueue extends PriorityBlockingQueue {

    private final int capacity;

    public BoundedPriorityBlockingQueue(int capacity, Comparator comparator) {
        super(capacity, comparator);
        this.capacity = capacity;
    }

    public synchronized boolean offer(Object o) {
        if (size() >= capacity) {
            return false;
        }
        return super.offer(o);
    }
}
