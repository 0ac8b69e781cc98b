package com.pelbevia.remote.protocol.command;

/**
 * A reply carrying a number.
 */
public class IntegerResponse extends Response {

    public static final byte DATA_STRUCTURE_TYPE = 34;

    protected int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
