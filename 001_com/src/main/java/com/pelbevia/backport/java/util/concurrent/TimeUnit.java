package com.pelbevia.backport.java.util.concurrent;

/**
 * The time units the library names; they are the JDK's, so that the JDK queues and pools take them.
 */
public final class TimeUnit {

    public static final java.util.concurrent.TimeUnit MILLISECONDS = java.util.concurrent.TimeUnit.MILLISECONDS;

    public static final java.util.concurrent.TimeUnit SECONDS = java.util.concurrent.TimeUnit.SECONDS;

    private TimeUnit() {
    }
}
