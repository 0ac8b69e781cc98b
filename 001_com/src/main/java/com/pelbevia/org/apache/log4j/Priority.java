package com.pelbevia.org.apache.log4j;

/**
 * A log priority: the higher the level, the more serious.
 */
public class Priority {

    public static final int OFF_INT = Integer.MAX_VALUE;
    public static final int ERROR_INT = 40000;
    public static final int WARN_INT = 30000;
    public static final int INFO_INT = 20000;
    public static final int DEBUG_INT = 10000;
    public static final int ALL_INT = Integer.MIN_VALUE;

    public int level;

    protected String levelStr;

    protected Priority(int level, String levelStr) {
        this.level = level;
        this.levelStr = levelStr;
    }

    public boolean isGreaterOrEqual(Priority r) {
        return level >= r.level;
    }

    public String toString() {
        return levelStr;
    }
}
