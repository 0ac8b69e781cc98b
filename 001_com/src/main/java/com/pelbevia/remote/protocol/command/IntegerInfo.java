package com.pelbevia.remote.protocol.command;

/**
 * An int in a reply.
 */
public class IntegerInfo implements DataStructure {

    public static final byte DATA_STRUCTURE_TYPE = 84;

    protected int info;

    public IntegerInfo() {
    }

    public IntegerInfo(int info) {
        this.info = info;
    }

    public int getInfo() {
        return info;
    }

    public void setInfo(int info) {
        this.info = info;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public boolean isMarshallAware() {
        return false;
    }

    public String toString() {
        return String.valueOf(info);
    }
}
