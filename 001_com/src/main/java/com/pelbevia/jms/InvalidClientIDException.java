package com.pelbevia.jms;

/**
 * The library's JMSException of the kind of javax.jms.InvalidClientIDException.
 */
public class InvalidClientIDException extends JMSException {

    public InvalidClientIDException(String reason, String errorCode) {
        super(reason, errorCode);
    }
}
