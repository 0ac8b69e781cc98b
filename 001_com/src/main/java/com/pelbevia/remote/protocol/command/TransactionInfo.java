package com.pelbevia.remote.protocol.command;

/**
 * A transaction request. type: 0 begin, 1 prepare, 2 commit one phase, 3 commit two phase, 4 rollback,
 * 5 recover, 6 forget, 7 end.
 */
public class TransactionInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 7;

    protected ConnectionId connectionId;
    protected TransactionId transactionId;
    protected byte type;
    protected int sessionId;

    public ConnectionId getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(ConnectionId connectionId) {
        this.connectionId = connectionId;
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(TransactionId transactionId) {
        this.transactionId = transactionId;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public String toString() {
        return "TransactionInfo {commandId=" + commandId + ", type=" + type + ", transactionId=" + transactionId
                + ", connectionId=" + connectionId + ", sessionId=" + sessionId + "}";
    }
}
