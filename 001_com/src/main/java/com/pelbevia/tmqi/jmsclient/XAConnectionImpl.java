package com.pelbevia.tmqi.jmsclient;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

/**
 * The connection of the XA connection factories: its sessions are XA sessions.
 */
public class XAConnectionImpl extends UnifiedConnectionImpl implements XAConnection {

    public XAConnectionImpl(Properties configuration, String username, String password, String connectionType)
            throws JMSException {
        super(configuration, username, password, connectionType);
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        checkConnectionState();
        clientIDSettable = false;
        return new XASessionImpl(this, transacted, acknowledgeMode);
    }

    public XASession createXASession() throws JMSException {
        return (XASession) createSession(true, Session.SESSION_TRANSACTED);
    }
}
