package com.pelbevia.remote.protocol.command;

/**
 * A temporary queue named on the wire.
 */
public class TmqiTempQueue extends Destination {

    public static final byte DATA_STRUCTURE_TYPE = 102;

    public TmqiTempQueue() {
        DestinationType = DEST_TYPE_QUEUE | DEST_TEMP;
    }

    public TmqiTempQueue(String name) {
        super(name);
        DestinationType = DEST_TYPE_QUEUE | DEST_TEMP;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
