package com.pelbevia.org.apache.log4j.dynamicLogLevel;

/**
 * An environment variable that cannot be read.
 */
public class EnvAccessException extends Exception {

    public EnvAccessException(String message) {
        super(message);
    }
}
