package com.pelbevia.org.apache.log4j.spi;

/**
 * The repository of the log categories.
 */
public interface LoggerRepository {

    /** Whether logging at that level is switched off for the whole repository. */
    boolean isDisabled(int level);
}
