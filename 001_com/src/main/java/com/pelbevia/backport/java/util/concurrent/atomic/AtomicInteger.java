package com.pelbevia.backport.java.util.concurrent.atomic;

/**
 * The library's name for java.util.concurrent.atomic.AtomicInteger.
 */
public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger {

    public AtomicInteger() {
        super();
    }

    public AtomicInteger(int initialValue) {
        super(initialValue);
    }
}
