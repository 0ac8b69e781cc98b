package com.pelbevia.log;

/**
 * Hands out the library's loggers, one per name.
 */
public class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
