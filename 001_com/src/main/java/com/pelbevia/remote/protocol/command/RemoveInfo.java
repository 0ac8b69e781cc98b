package com.pelbevia.remote.protocol.command;

/**
 * Closes what the id names: a ConnectionId, SessionId, ConsumerId or ProducerId, or removes a file message (RemoveFileMessage).
 */
public class RemoveInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 12;

    protected DataStructure objectId;

    public DataStructure getObjectId() {
        return objectId;
    }

    public void setObjectId(DataStructure objectId) {
        this.objectId = objectId;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
