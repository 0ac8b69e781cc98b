package com.pelbevia.org.apache.log4j;

/**
 * Where log events are written.
 */
public interface Appender {
}
