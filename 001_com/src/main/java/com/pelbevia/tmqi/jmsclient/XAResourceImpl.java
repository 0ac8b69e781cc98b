package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.util.JMQXid;
import com.pelbevia.tmqi.util.NextCounter;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of an XA session: the transaction manager's calls become the protocol handler's
 * transaction requests, each branch (Xid) under the transaction id the server gave it.
 */
public class XAResourceImpl implements XAResource {

    private XASessionImpl session;
    private ProtocolHandler protocolHandler;
    /** The transaction id (Long) of each branch (JMQXid) this resource knows. */
    private Hashtable transactionIDs = new Hashtable();
    private volatile long currentTransactionID = -1L;
    private int transactionTimeout = 0;

    XAResourceImpl(XASessionImpl session) {
        this.session = session;
        this.protocolHandler = session.getConnection().getProtocolHandler();
    }

    /** The id of the branch the session works in, -1 outside a branch. */
    long getCurrentTransactionID() {
        return currentTransactionID;
    }

    private long transactionID(JMQXid xid) {
        Long id = (Long) transactionIDs.get(xid);
        return id == null ? -1L : id.longValue();
    }

    private static XAException xaException(JMSException e) {
        XAException xae = new XAException(XAException.XAER_RMERR);
        xae.initCause(e);
        return xae;
    }

    /** Starts (or joins, resumes) the branch; the session's work belongs to it until end. */
    public void start(Xid xid, int flags) throws XAException {
        JMQXid jxid = new JMQXid(xid);
        Long known = (Long) transactionIDs.get(jxid);
        long requested = known != null ? known.longValue() : NextCounter.getInstance().getNextAckID().longValue();
        try {
            long id = protocolHandler.startTransaction(requested, flags, jxid, session.getBrokerSessionID());
            transactionIDs.put(jxid, new Long(id));
            currentTransactionID = id;
        } catch (JMSException e) {
            throw xaException(e);
        }
    }

    public void end(Xid xid, int flags) throws XAException {
        JMQXid jxid = new JMQXid(xid);
        try {
            protocolHandler.endTransaction(transactionID(jxid), flags, jxid);
        } catch (JMSException e) {
            throw xaException(e);
        } finally {
            currentTransactionID = -1L;
        }
    }

    public int prepare(Xid xid) throws XAException {
        JMQXid jxid = new JMQXid(xid);
        try {
            protocolHandler.prepare(transactionID(jxid), jxid);
        } catch (JMSException e) {
            throw xaException(e);
        }
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        JMQXid jxid = new JMQXid(xid);
        try {
            protocolHandler.commit(transactionID(jxid), onePhase ? TMONEPHASE : TMNOFLAGS, jxid);
            transactionIDs.remove(jxid);
        } catch (JMSException e) {
            throw xaException(e);
        }
    }

    public void rollback(Xid xid) throws XAException {
        JMQXid jxid = new JMQXid(xid);
        try {
            protocolHandler.rollback(transactionID(jxid), jxid);
            transactionIDs.remove(jxid);
        } catch (JMSException e) {
            throw xaException(e);
        }
    }

    public void forget(Xid xid) throws XAException {
        JMQXid jxid = new JMQXid(xid);
        try {
            protocolHandler.forgetTransaction(transactionID(jxid), jxid);
            transactionIDs.remove(jxid);
        } catch (JMSException e) {
            throw xaException(e);
        }
    }

    /** The prepared branches the server holds. */
    public Xid[] recover(int flag) throws XAException {
        try {
            JMQXid[] xids = protocolHandler.recover(flag);
            return xids == null ? new Xid[0] : xids;
        } catch (JMSException e) {
            throw xaException(e);
        }
    }

    /** Resources of the same connection are the same resource manager. */
    public boolean isSameRM(XAResource resource) throws XAException {
        return resource instanceof XAResourceImpl && ((XAResourceImpl) resource).protocolHandler == protocolHandler;
    }

    public int getTransactionTimeout() throws XAException {
        return transactionTimeout;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        transactionTimeout = seconds;
        return true;
    }
}
