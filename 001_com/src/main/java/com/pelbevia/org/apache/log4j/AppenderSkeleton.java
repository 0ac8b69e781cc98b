package com.pelbevia.org.apache.log4j;

/**
 * An appender with a threshold below which it writes nothing.
 */
public abstract class AppenderSkeleton implements Appender {

    protected Priority threshold;

    public Priority getThreshold() {
        return threshold;
    }

    public void setThreshold(Priority threshold) {
        this.threshold = threshold;
    }
}
