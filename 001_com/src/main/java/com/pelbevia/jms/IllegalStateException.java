package com.pelbevia.jms;

/**
 * The library's JMSException of the kind of javax.jms.IllegalStateException.
 */
public class IllegalStateException extends JMSException {

    public IllegalStateException(String reason, String errorCode) {
        super(reason, errorCode);
    }
}
