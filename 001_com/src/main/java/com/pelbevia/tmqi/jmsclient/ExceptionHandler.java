package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;

import javax.jms.JMSException;

/**
 * Turns the exceptions the client meets into the JMSExceptions it throws (with the error code and
 * text of the resource bundle and the cause linked) and logs what is caught and not thrown on.
 */
public class ExceptionHandler {

    static Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

    /**
     * Throws source as a JMSException with the given error code; a JMSException is thrown as it is.
     */
    public static void handleException(Exception source, String errorCode, boolean log) throws JMSException {
        if (log) {
            logger.warn("[" + errorCode + "] " + source, source);
        }
        if (source instanceof JMSException) {
            throw (JMSException) source;
        }
        String errorString = AdministeredObject.cr.getKString(errorCode, source.toString());
        throw new com.pelbevia.jms.JMSException(errorString, errorCode, source);
    }

    public static void handleException(Exception source, String errorCode) throws JMSException {
        handleException(source, errorCode, false);
    }

    /**
     * Throws the failure to connect to the address url.
     */
    public static void handleConnectException(Exception source, String url) throws JMSException {
        logger.warn("connect to " + url + " failed: " + source);
        String errorString = AdministeredObject.cr.getKString("C4003", url, source.getMessage());
        throw new com.pelbevia.jms.JMSException(errorString, "C4003", source);
    }

    public static void throwJMSException(JMSException jmse) throws JMSException {
        if (logger.isDebugEnabled()) {
            logger.debug("throw " + jmse, jmse);
        }
        throw jmse;
    }

    /** Logs an exception that is caught and not thrown on. */
    public static void logCaughtException(Exception e) {
        if (logger.isDebugEnabled()) {
            logger.debug("caught: " + e, e);
        }
    }

    public static void logError(Throwable error) {
        logger.error("fatal error: " + error, error);
    }
}
