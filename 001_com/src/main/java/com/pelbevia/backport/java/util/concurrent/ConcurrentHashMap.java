package com.pelbevia.backport.java.util.concurrent;

/**
 * The library's name for java.util.concurrent.ConcurrentHashMap.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {

    public ConcurrentHashMap() {
        super();
    }
}
