package com.pelbevia.remote.protocol.command;

/**
 * The reply to a MonitorInfo: the values asked for, in the TLQ properties format.
 */
public class MonitorResponse extends Response {

    public static final byte DATA_STRUCTURE_TYPE = 36;

    protected byte[] value;

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
