package com.pelbevia.org.apache.log4j;

/**
 * The levels of the log: OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL.
 */
public class Level extends Priority {

    public static final int TRACE_INT = 5000;

    public static final Level OFF = new Level(OFF_INT, "OFF");
    public static final Level ERROR = new Level(ERROR_INT, "ERROR");
    public static final Level WARN = new Level(WARN_INT, "WARN");
    public static final Level INFO = new Level(INFO_INT, "INFO");
    public static final Level DEBUG = new Level(DEBUG_INT, "DEBUG");
    public static final Level TRACE = new Level(TRACE_INT, "TRACE");
    public static final Level ALL = new Level(ALL_INT, "ALL");

    private static final Level[] LEVELS = { OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL };

    protected Level(int level, String levelStr) {
        super(level, levelStr);
    }

    /** The level of that name, ignoring case; DEBUG for an unknown name. */
    public static Level toLevel(String name) {
        if (name != null) {
            for (int i = 0; i < LEVELS.length; i++) {
                if (LEVELS[i].levelStr.equalsIgnoreCase(name.trim())) {
                    return LEVELS[i];
                }
            }
        }
        return DEBUG;
    }
}
