package com.pelbevia.remote.protocol.command;

/**
 * A message id (32 characters when the client makes it). Only the value goes on the wire;
 * the producer id is kept for the sender's own use.
 */
public class MessageId implements DataStructure {

    public static final byte DATA_STRUCTURE_TYPE = 110;

    protected String value;
    protected ProducerId producerId;

    public MessageId() {
    }

    public MessageId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the id as bytes, as the server names the message
     */
    public byte[] getByteValue() {
        return value == null ? null : value.getBytes();
    }

    public ProducerId getProducerId() {
        return producerId;
    }

    public void setProducerId(ProducerId producerId) {
        this.producerId = producerId;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public boolean isMarshallAware() {
        return false;
    }

    public String toString() {
        return value;
    }
}
