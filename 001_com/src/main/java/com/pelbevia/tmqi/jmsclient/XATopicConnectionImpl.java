package com.pelbevia.tmqi.jmsclient;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * The connection of the XA topic connection factory; its XA topic sessions refuse the queue methods.
 */
public class XATopicConnectionImpl extends XAConnectionImpl implements XATopicConnection {

    public XATopicConnectionImpl(Properties configuration, String username, String password, String connectionType)
            throws JMSException {
        super(configuration, username, password, connectionType);
    }

    public XATopicSession createXATopicSession() throws JMSException {
        checkConnectionState();
        clientIDSettable = false;
        return new XATopicSessionImpl(this, true, Session.SESSION_TRANSACTED);
    }
}
