package com.pelbevia.remote.protocol.command;

/**
 * A string in a reply.
 */
public class StringInfo implements DataStructure {

    public static final byte DATA_STRUCTURE_TYPE = 86;

    protected String info;

    public StringInfo() {
    }

    public StringInfo(String info) {
        this.info = info;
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

    public boolean isMarshallAware() {
        return false;
    }

    public String toString() {
        return info;
    }
}
