package com.pelbevia.backport.java.util.concurrent;

/**
 * The library's name for java.util.concurrent.BlockingQueue.
 */
public interface BlockingQueue extends java.util.concurrent.BlockingQueue {
}
