package com.pelbevia.remote.protocol.command;

/**
 * Acknowledges messages: consumerIds[i] received the message with sequence id seqIds[i].
 * A transaction id of an open transaction defers the acknowledgement to its commit.
 */
public class MessageAck extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 22;

    protected ConsumerId[] consumerIds;
    protected LongInfo[] seqIds;
    protected TransactionId transactionId;

    public ConsumerId[] getConsumerIds() {
        return consumerIds;
    }

    public void setConsumerIds(ConsumerId[] consumerIds) {
        this.consumerIds = consumerIds;
    }

    public LongInfo[] getSeqIds() {
        return seqIds;
    }

    public void setSeqIds(LongInfo[] seqIds) {
        this.seqIds = seqIds;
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
