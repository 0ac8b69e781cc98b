package com.pelbevia.backport.java.util.concurrent.locks;

/**
 * The library's name for java.util.concurrent.locks.ReentrantLock.
 */
public class ReentrantLock extends java.util.concurrent.locks.ReentrantLock {

    public ReentrantLock() {
        super();
    }
}
