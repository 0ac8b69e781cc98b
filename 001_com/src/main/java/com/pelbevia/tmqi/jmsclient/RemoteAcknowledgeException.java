package com.pelbevia.tmqi.jmsclient;

import java.util.Hashtable;

/**
 * An acknowledgement that failed because the server holding the message is no longer reachable;
 * it carries the properties of the server's reply.
 */
public class RemoteAcknowledgeException extends com.pelbevia.jms.JMSException {

    private Hashtable properties = null;

    public RemoteAcknowledgeException(String reason, String errorCode) {
        super(reason, errorCode);
    }

    public void setProperties(Hashtable properties) {
        this.properties = properties;
    }
}
