package com.pelbevia.jms;

/**
 * The library's JMSException of the kind of javax.jms.ResourceAllocationException.
 */
public class ResourceAllocationException extends JMSException {

    public ResourceAllocationException(String reason, String errorCode) {
        super(reason, errorCode);
    }
}
