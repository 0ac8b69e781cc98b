package com.pelbevia.org.apache.log4j;

/**
 * A log category with its level, inherited from the parent when unset, and its file appender.
 */
public class Category {

    protected Level level;

    protected Category parent;

    protected Appender fileAppender;

    public Level getEffectiveLevel() {
        for (Category c = this; c != null; c = c.parent) {
            if (c.level != null) {
                return c.level;
            }
        }
        return Level.DEBUG;
    }

    public Appender getFileAppender() {
        return fileAppender;
    }
}
