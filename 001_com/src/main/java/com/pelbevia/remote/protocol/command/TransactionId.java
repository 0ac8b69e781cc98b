package com.pelbevia.remote.protocol.command;

/**
 * A transaction: local (numbered by the server) or XA (named by an Xid).
 */
public abstract class TransactionId implements DataStructure {

    public abstract boolean isLocalTransaction();

    public boolean isMarshallAware() {
        return false;
    }
}
