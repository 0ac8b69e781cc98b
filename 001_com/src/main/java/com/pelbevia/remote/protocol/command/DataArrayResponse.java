package com.pelbevia.remote.protocol.command;

/**
 * A reply carrying several data structures.
 */
public class DataArrayResponse extends Response {

    public static final byte DATA_STRUCTURE_TYPE = 33;

    protected DataStructure[] data;

    public DataStructure[] getData() {
        return data;
    }

    public void setData(DataStructure[] data) {
        this.data = data;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
