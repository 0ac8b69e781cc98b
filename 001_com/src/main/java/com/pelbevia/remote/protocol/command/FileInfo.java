/*
 * File transfer header command with type code 82: it carries destination and producer identity,
 * the file name and size, piece size, JMS-style header values and marshalled properties.
 * resetFileinfo clears the per-send header values while keeping identity, routing, sequencing and
 * property state. appendProperties builds the full property block from several parts: the first
 * call sizes a buffer to propSize, and each call copies one part in at a running private offset.
 * Apart from those two methods, members are plain accessors that store and return values without
 * checks.
 */
package com.pelbevia.remote.protocol.command;

public class FileInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 82;

    protected ProducerId producerId;
    protected Destination destination;
    protected ConsumerId targetConsumerId;
    protected MessageId messageId;
    protected String fileName;
    protected boolean isLast;
        /**
         * Starts as whatever setMarshalledProperties stored, and may be swapped for a larger
         * propSize buffer by appendProperties.
         */
        protected byte[] marshalledProperties;

    protected byte[] usrContext;

    protected TransactionId transactionId;
    protected long expiration;

    protected long timestamp;
    protected String correlationId;
    protected Destination replyTo;
    protected boolean persistent;
    protected String type;
    protected byte priority;
    protected String groupID;
    protected int groupSequence;
    protected boolean compressed;
    protected String userID;
    protected int redeliveryCounter;
    protected long fileSize;
    /**
     * Target length of the combined property buffer that appendProperties allocates; it must be at
     * least the sum of all parts appended.
     */
    protected int propSize;
    protected int propNum;
    protected int pieceSize;
    protected boolean resume;
    protected boolean isRenamed;
    protected int seq;
    protected int msgIdx;
    protected long seqId;
    protected int flag;
    /**
     * Write position inside marshalledProperties for appendProperties. It is not cleared by
     * resetFileinfo, so one object assembles properties only once unless this value starts at 0
     * again.
     */
    private int offset = 0;
    
    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public ProducerId getProducerId() {
        return producerId;
    }

    public void setProducerId(ProducerId producerId) {
        this.producerId = producerId;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public ConsumerId getTargetConsumerId() {
        return targetConsumerId;
    }

    public void setTargetConsumerId(ConsumerId targetConsumerId) {
        this.targetConsumerId = targetConsumerId;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    public void setMessageId(MessageId messageId) {
        this.messageId = messageId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public byte[] getMarshalledProperties() {
        return marshalledProperties;
    }

    public void setMarshalledProperties(byte[] marshalledProperties) {
        this.marshalledProperties = marshalledProperties;
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(TransactionId transactionId) {
        this.transactionId = transactionId;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public Destination getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(Destination replyTo) {
        this.replyTo = replyTo;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Returns the same field as isPersistent.
     */
    public boolean getPersistent() {
        return persistent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public int getGroupSequence() {
        return groupSequence;
    }

    public void setGroupSequence(int groupSequence) {
        this.groupSequence = groupSequence;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getRedeliveryCounter() {
        return redeliveryCounter;
    }

    public void setRedeliveryCounter(int redeliveryCounter) {
        this.redeliveryCounter = redeliveryCounter;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getPropSize() {
        return propSize;
    }

    public void setPropSize(int propSize) {
        this.propSize = propSize;
    }

    public int getPieceSize() {
        return pieceSize;
    }

    public void setPieceSize(int pieceSize) {
        this.pieceSize = pieceSize;
    }

    public boolean isResume() {
        return resume;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public int getPropNum() {
        return propNum;
    }

    public void setPropNum(int propNum) {
        this.propNum = propNum;
    }

    public boolean isRenamed() {
        return isRenamed;
    }

    public void setRenamed(boolean isRenamed) {
        this.isRenamed = isRenamed;
    }

    /**
     * @return the seq
     */
    public int getSeq() {
        return seq;
    }

    /**
     * @param seq
     *            the seq to set
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * @return the usrContext
     */
    public byte[] getUsrContext() {
        return usrContext;
    }

    /**
     * @param usrContext
     *            the usrContext to set
     */
    public void setUsrContext(byte[] usrContext) {
        this.usrContext = usrContext;
    }

    public int getMsgIdx() {
        return msgIdx;
    }

    public void setMsgIdx(int msgIdx) {
        this.msgIdx = msgIdx;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * 重置文件消息中可变值
     * 
     */
    public void resetFileinfo() {

        // Keeps producerId, destination, messageId, fileName, marshalledProperties, transactionId,
        // persistent, seq, seqId, flag, the size fields other than fileSize, and the append
        // offset. It clears only the fields listed here.
        targetConsumerId = null;
        expiration = 0;
        timestamp = 0;
        correlationId = null;
        replyTo = null;
        type = null;
        priority = 0;
        groupID = null;
        groupSequence = 0;
        compressed = false;
        userID = null;
        redeliveryCounter = 0;
        fileSize = 0;
        propNum = 0;
        resume = false;
    }

    public byte getDataStructureType() {

        return DATA_STRUCTURE_TYPE;

    }
    
    /**
     * Requires marshalledProperties on both objects to be non-null. For example, with propSize 10,
     * own bytes of length 4 and an appended part of length 3, the first call fills positions 0 to
     * 6 and leaves offset at 7. A further part of 3 bytes reaches offset 10, and any byte beyond
     * that makes arraycopy throw IndexOutOfBoundsException.
     */
    public void appendProperties(FileInfo info)
    {
        if (offset == 0)
        {
            // Taken only while offset is 0; if the existing properties and the first appended part
            // are both empty, offset stays 0 and the next call reallocates again.
            byte[] buffer = new byte[propSize];
            //首次追加时将已有属性拷入propSize大小的缓冲区
            System.arraycopy(marshalledProperties, 0, buffer, 0, marshalledProperties.length);
            offset += marshalledProperties.length;
            marshalledProperties = buffer;
        }
            // Copies the whole of the other object's property bytes, then advances offset by that
            // length so the next part lands right after it.
            System.arraycopy(info.marshalledProperties, 0,marshalledProperties, offset,info.marshalledProperties.length);
            offset += info.marshalledProperties.length;
    }

}
