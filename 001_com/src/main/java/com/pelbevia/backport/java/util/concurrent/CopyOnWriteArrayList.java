package com.pelbevia.backport.java.util.concurrent;

/**
 * The library's name for java.util.concurrent.CopyOnWriteArrayList.
 */
public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {

    public CopyOnWriteArrayList() {
        super();
    }
}
