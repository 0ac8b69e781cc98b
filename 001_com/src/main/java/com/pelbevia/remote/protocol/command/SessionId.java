package com.pelbevia.remote.protocol.command;

/**
 * A session of a connection: connection id and the session number the server gave.
 */
public class SessionId implements DataStructure {

    public static final byte DATA_STRUCTURE_TYPE = 121;

    protected short connectionId;
    protected int value;

    public SessionId() {
    }

    public SessionId(ConnectionId connectionId, int value) {
        this.connectionId = connectionId.getValue();
        this.value = value;
    }

    public short getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(short connectionId) {
        this.connectionId = connectionId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public boolean isMarshallAware() {
        return false;
    }

    public String toString() {
        return connectionId + ":" + value;
    }
}
