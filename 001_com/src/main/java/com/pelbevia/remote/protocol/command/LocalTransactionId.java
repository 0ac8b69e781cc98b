package com.pelbevia.remote.protocol.command;

/**
 * A local transaction of a connection; value is the transaction number (0 or less: none).
 */
public class LocalTransactionId extends TransactionId {

    public static final byte DATA_STRUCTURE_TYPE = 111;

    protected ConnectionId connectionId;
    protected long value;

    public LocalTransactionId() {
    }

    public LocalTransactionId(ConnectionId connectionId, int value) {
        this.connectionId = connectionId;
        this.value = value;
    }

    public ConnectionId getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(ConnectionId connectionId) {
        this.connectionId = connectionId;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public boolean isLocalTransaction() {
        return true;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public String toString() {
        return "TX:" + connectionId + ":" + value;
    }
}
