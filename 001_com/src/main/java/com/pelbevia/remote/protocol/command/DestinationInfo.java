package com.pelbevia.remote.protocol.command;

/**
 * Creates (operationType 0) or deletes (1) a destination.
 */
public class DestinationInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 8;

    protected ConnectionId connectionId;
    protected Destination destination;
    protected byte operationType;

    public ConnectionId getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(ConnectionId connectionId) {
        this.connectionId = connectionId;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public byte getOperationType() {
        return operationType;
    }

    public void setOperationType(byte operationType) {
        this.operationType = operationType;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
