package com.pelbevia.jms;

/**
 * The library's JMSException of the kind of javax.jms.JMSSecurityException.
 */
public class JMSSecurityException extends JMSException {

    public JMSSecurityException(String reason, String errorCode) {
        super(reason, errorCode);
    }
}
