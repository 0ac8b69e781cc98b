package com.pelbevia.remote.protocol.command;

/**
 * A consumer of a session: connection id, session id and the consumer number the client chose.
 */
public class ConsumerId implements DataStructure {

    public static final byte DATA_STRUCTURE_TYPE = 122;

    protected short connectionId;
    protected int sessionId;
    protected int value;

    public ConsumerId() {
    }

    public ConsumerId(SessionId sessionId, int value) {
        this.connectionId = sessionId.getConnectionId();
        this.sessionId = sessionId.getValue();
        this.value = value;
    }

    public short getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(short connectionId) {
        this.connectionId = connectionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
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

    public int hashCode() {
        return (connectionId * 31 + sessionId) * 31 + value;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ConsumerId)) {
            return false;
        }
        ConsumerId id = (ConsumerId) o;
        return connectionId == id.connectionId && sessionId == id.sessionId && value == id.value;
    }

    public String toString() {
        return connectionId + ":" + sessionId + ":" + value;
    }
}
