package com.pelbevia.backport.java.util.concurrent;

/**
 * The library's name for java.util.concurrent.LinkedBlockingQueue.
 */
public class LinkedBlockingQueue extends java.util.concurrent.LinkedBlockingQueue implements BlockingQueue {

    public LinkedBlockingQueue() {
        super();
    }
}
