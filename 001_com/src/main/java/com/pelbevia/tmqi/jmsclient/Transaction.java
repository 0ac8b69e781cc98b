package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import javax.jms.JMSException;
import javax.transaction.xa.XAResource;

/**
 * The local transaction of a transacted session: started on the server when the session is made
 * and again after each commit and rollback; its id goes with the session's sends and acknowledgements.
 */
public class Transaction {

    static Logger logger = LoggerFactory.getLogger(Transaction.class);

    private SessionImpl session;
    private ProtocolHandler protocolHandler;
    private long transactionID = -1L;

    Transaction(SessionImpl session) throws JMSException {
        this.session = session;
        this.protocolHandler = session.getConnection().getProtocolHandler();
        begin();
    }

    public long getTransactionID() {
        return transactionID;
    }

    private void begin() throws JMSException {
        transactionID = protocolHandler.startTransaction(-1L, -1, null, session.getBrokerSessionID());
        if (logger.isDebugEnabled()) {
            logger.debug("session {} started transaction {}", session, new Long(transactionID));
        }
    }

    void commit() throws JMSException {
        protocolHandler.commit(transactionID, XAResource.TMONEPHASE, null);
        begin();
    }

    /** Undoes the transaction (the server delivers its messages again) and starts the next one. */
    void rollback() throws JMSException {
        protocolHandler.rollback(transactionID, null, true);
        begin();
    }

    /** Undoes the open transaction and releases it on the server (the session closes). */
    void close() throws JMSException {
        protocolHandler.rollback(transactionID, null, true);
        protocolHandler.checkout(this);
    }
}
