package com.pelbevia.jms;

/**
 * A JMS exception of the library: a reason, the error code of the resource bundle, and the cause.
 */
public class JMSException extends javax.jms.JMSException {

    public JMSException(String reason) {
        super(reason);
    }

    public JMSException(String reason, String errorCode) {
        super(reason, errorCode);
    }

    public JMSException(String reason, String errorCode, Throwable cause) {
        super(reason, errorCode);
        if (cause instanceof Exception) {
            setLinkedException((Exception) cause);
        }
        initCause(cause);
    }
}
