package com.pelbevia.remote.protocol.command;

/**
 * Gives messages back for redelivery: consumerId[i] had the message with sequence id seqIds[i].
 */
public class Redeliver extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 81;

    protected ConsumerId[] consumerId;
    protected LongInfo[] seqIds;
    protected boolean redelivered;
    protected TransactionId transactionId;

    public ConsumerId[] getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(ConsumerId[] consumerId) {
        this.consumerId = consumerId;
    }

    public LongInfo[] getSeqIds() {
        return seqIds;
    }

    public void setSeqIds(LongInfo[] seqIds) {
        this.seqIds = seqIds;
    }

    public boolean isRedelivered() {
        return redelivered;
    }

    public void setRedelivered(boolean redelivered) {
        this.redelivered = redelivered;
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(TransactionId transactionId) {
        this.transactionId = transactionId;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
