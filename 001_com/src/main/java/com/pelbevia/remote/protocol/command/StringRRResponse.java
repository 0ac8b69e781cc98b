package com.pelbevia.remote.protocol.command;

/**
 * The reply to a JNDI request: result < 0 is an error described by info, else info holds the answer.
 */
public class StringRRResponse extends Response {

    public static final byte DATA_STRUCTURE_TYPE = 35;

    protected int result;
    protected String info;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
