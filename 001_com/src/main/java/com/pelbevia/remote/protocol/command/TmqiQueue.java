package com.pelbevia.remote.protocol.command;

/**
 * A queue named on the wire.
 */
public class TmqiQueue extends Destination {

    public static final byte DATA_STRUCTURE_TYPE = 100;

    public TmqiQueue() {
        DestinationType = DEST_TYPE_QUEUE;
    }

    public TmqiQueue(String name) {
        super(name);
        DestinationType = DEST_TYPE_QUEUE;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
