package com.pelbevia.remote.protocol.command;

/**
 * The outcome of a sent message, in the DataResponse after its last part: statusCode 0 is success,
 * else reason tells why; msgSeq is the part it refers to.
 */
public class PartialMessageAck implements DataStructure {

    public static final byte DATA_STRUCTURE_TYPE = 125;

    protected int statusCode;
    protected String reason;
    protected int msgSeq;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getMsgSeq() {
        return msgSeq;
    }

    public void setMsgSeq(int msgSeq) {
        this.msgSeq = msgSeq;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public boolean isMarshallAware() {
        return false;
    }
}
