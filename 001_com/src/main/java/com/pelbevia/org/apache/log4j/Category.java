package com.pelbevia.org.apache.log4j;

/**
 * A named log category with its level, inherited from the parent when unset, and its file appender.
 */
public class Category {

    protected String name;

    protected Level level;

    protected Category parent;

    protected Appender fileAppender;

    protected Category(String name) {
        this.name = name;
    }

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
