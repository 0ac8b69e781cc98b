package com.pelbevia.remote.protocol.command;

/**
 * A reply carrying one data structure.
 */
public class DataResponse extends Response {

    public static final byte DATA_STRUCTURE_TYPE = 32;

    protected DataStructure data;

    public DataStructure getData() {
        return data;
    }

    public void setData(DataStructure data) {
        this.data = data;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
