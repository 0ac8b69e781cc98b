/*
 * Holds the routing and identity fields shared by every message command: producer, destination,
 * target consumer, message id and sequence values. The body bytes and marshalled property bytes
 * have abstract accessors, so each subclass decides how those two fields are stored and exposed.
 * Each subclass also implements eight marshalling hooks: tight and loose forms, for properties and
 * for content, in both the write and read directions. A wire format can move the common fields
 * itself and call these hooks for the two byte payloads. All other accessors store and return the
 * given reference as is, with no copy, validation or null check.
 */
package com.pelbevia.remote.protocol.command;

public abstract class BaseMessage extends BaseCommand {
    protected ProducerId producerId;
    protected Destination destination;
    protected ConsumerId targetConsumerId;
    protected MessageId messageId;
    /**
     * Plain flag with no logic attached here; callers set and read it through setLast and isLast.
     */
    protected boolean isLast;
    protected int msgSeq;
    protected boolean browseLast;
    /**
     * Distinct from msgSeq: this is a long and is set through setSeqId, while msgSeq is an int.
     */
    protected long seqId;
    /**
     * Declared here, but reached only through the abstract getContent and setContent, so whether a
     * subclass uses this field depends on its override.
     */
    protected byte[] content;
    protected byte[] marshalledProperties;
    
    /**
     * @return the browseLast
     */
    public boolean isBrowseLast() {
        return browseLast;
    }

    /**
     * @param browseLast the browseLast to set
     */
    public void setBrowseLast(boolean browseLast) {
        this.browseLast = browseLast;
    }

    /**
     * @return the msgSeq
     */
    public int getMsgSeq() {
        return msgSeq;
    }

    /**
     * @param msgSeq the msgSeq to set
     */
    public void setMsgSeq(int msgSeq) {
        this.msgSeq = msgSeq;
    }

    /**
     * @return the messageId
     */
    public MessageId getMessageId() {
        return messageId;
    }

    /**
     * @param methodId the messageId to set
     */
    public void setMessageId(MessageId methodId) {
        // Stores the argument, named methodId, directly as messageId.
        this.messageId = methodId;
    }

    /**
     * @return the isLast
     */
    public boolean isLast() {
        return isLast;
    }

    /**
     * @param isLast the isLast to set
     */
    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    /**
     * @return the producerId
     */
    public ProducerId getProducerId() {
        return producerId;
    }

    /**
     * @param producerId the producerId to set
     */
    public void setProducerId(ProducerId producerId) {
        this.producerId = producerId;
    }

    /**
     * @return the destination
     */
    public Destination getDestination() {
        return destination;
    }

    /**
     * @param destination the destination to set
     */
    public void setDestination(Destination destination) {
        this.destination = destination;
    }

  

  

	
	/**
     * @return the seqId
     */
    public long getSeqId() {
        return seqId;
    }

    /**
     * @param producerSequenceId the seqId to set
     */
    public void setSeqId(long producerSequenceId) {
        // The parameter is named producerSequenceId, but it is stored unchanged as seqId.
        this.seqId = producerSequenceId;
    }

    /**
     * Abstract even though matching fields exist above; subclasses may keep the bytes in these
     * fields or elsewhere.
     */
    public abstract byte[] getMarshalledProperties();
    public abstract void setMarshalledProperties(byte[] marshalledProperties);
    public abstract byte[] getContent();
    public abstract void setContent(byte[] content);
    
    
    
    /**
     * @return the targetConsumerId
     */
    public ConsumerId getTargetConsumerId() {
        return targetConsumerId;
    }

    /**
     * Each concrete message supplies its own type code, which identifies which message class the
     * bytes belong to.
     */
    public abstract  byte getDataStructureType() ;

    /**
     * @param acknowledgeConsumerId the targetConsumerId to set
     */
    public void setTargetConsumerId(ConsumerId acknowledgeConsumerId) {
        // The parameter is named acknowledgeConsumerId, but it is stored as targetConsumerId.
        this.targetConsumerId = acknowledgeConsumerId;
    }
    
    
    /**
     * The tight hooks take a BooleanStream bs for presence flags, and the loose hooks read and
     * write those flags directly on the data stream. Each read hook must consume exactly what its
     * matching write hook produced, in the same order, or every later field in the stream is
     * misread.
     */
    abstract public void tightMarshalBaseMessagePropertiesUserDef(com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataOutput dataOut, com.pelbevia.remote.protocol.BooleanStream bs) throws java.io.IOException; 
    abstract   public void tightMarshalBaseMessageContentUserDef(com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataOutput dataOut, com.pelbevia.remote.protocol.BooleanStream bs) throws java.io.IOException; 
    /**
     * Only the loose write hooks receive the OpenWireFormat instance; the loose read hooks below
     * take just the object and the input.
     */
    abstract  public void looseMarshalBaseMessagePropertiesUserDef(com.pelbevia.remote.protocol.OpenWireFormat wireFormat, com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataOutput dataOut) throws java.io.IOException; 
    abstract public void looseMarshalBaseMessageContentUserDef(com.pelbevia.remote.protocol.OpenWireFormat wireFormat, com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataOutput dataOut) throws java.io.IOException; 
    abstract public void tightUnMarshalBaseMessagePropertiesUserDef(com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataInput dataIn, com.pelbevia.remote.protocol.BooleanStream bs) throws java.io.IOException; 
    abstract public void tightUnMarshalBaseMessageContentUserDef(com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataInput dataIn, com.pelbevia.remote.protocol.BooleanStream bs) throws java.io.IOException; 
    abstract public void looseUnMarshalBaseMessagePropertiesUserDef(com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataInput dataIn) throws java.io.IOException; 
    abstract public void looseUnMarshalBaseMessageContentUserDef(com.pelbevia.remote.protocol.command.DataStructure o, java.io.DataInput dataIn) throws java.io.IOException; 
}
