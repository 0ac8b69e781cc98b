package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.ra.ManagedConnectionIF;
import com.pelbevia.tmqi.AdministeredObject;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * A session whose transactions a transaction manager drives through its XAResource. Within a
 * transaction branch its sends and acknowledgements belong to the branch; outside one it works as a
 * non-transacted session (AUTO_ACKNOWLEDGE if it was asked for as transacted).
 */
public class XASessionImpl extends UnifiedSessionImpl implements XASession, XAQueueSession {

    protected XAResourceImpl xaResource;

    public XASessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode) throws JMSException {
        super(connection, false, transacted ? AUTO_ACKNOWLEDGE : acknowledgeMode);
        xaResource = new XAResourceImpl(this);
    }

    public XASessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode,
            ManagedConnectionIF managedConnection) throws JMSException {
        this(connection, transacted, acknowledgeMode);
    }

    protected long getCurrentTransactionID() {
        return xaResource == null ? -1L : xaResource.getCurrentTransactionID();
    }

    public Session getSession() throws JMSException {
        checkSessionState();
        return this;
    }

    public QueueSession getQueueSession() throws JMSException {
        checkSessionState();
        return this;
    }

    public XAResource getXAResource() {
        return xaResource;
    }

    public boolean getTransacted() throws JMSException {
        checkSessionState();
        return true;
    }

    /** Not allowed: the transaction manager ends the transactions. */
    public void commit() throws JMSException {
        throw new TransactionInProgressException(AdministeredObject.cr.getKString("C4067", "commit"), "C4067");
    }

    /** Not allowed: the transaction manager ends the transactions. */
    public void rollback() throws JMSException {
        throw new TransactionInProgressException(AdministeredObject.cr.getKString("C4067", "rollback"), "C4067");
    }
}
