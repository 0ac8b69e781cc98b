package com.pelbevia.backport.java.util.concurrent;

/**
 * The library's name for java.util.concurrent.ThreadFactory.
 */
public interface ThreadFactory extends java.util.concurrent.ThreadFactory {
}
