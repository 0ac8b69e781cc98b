package com.pelbevia.backport.java.util.concurrent;

/**
 * The library's name for java.util.concurrent.ArrayBlockingQueue.
 */
public class ArrayBlockingQueue extends java.util.concurrent.ArrayBlockingQueue implements BlockingQueue {

    public ArrayBlockingQueue(int capacity) {
        super(capacity);
    }
}
