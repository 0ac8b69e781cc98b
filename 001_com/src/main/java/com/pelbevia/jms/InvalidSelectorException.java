package com.pelbevia.jms;

/**
 * The library's JMSException of the kind of javax.jms.InvalidSelectorException.
 */
public class InvalidSelectorException extends JMSException {

    public InvalidSelectorException(String reason, String errorCode) {
        super(reason, errorCode);
    }
}
