package com.pelbevia.jms;

/**
 * The library's JMSException of the kind of javax.jms.InvalidDestinationException.
 */
public class InvalidDestinationException extends JMSException {

    public InvalidDestinationException(String reason, String errorCode) {
        super(reason, errorCode);
    }
}
