package com.pelbevia.tmqi.jmsclient.logging;

/**
 * An exception that remembers whether it has been logged.
 */
public interface Loggable {
}
