package com.pelbevia.remote.protocol.command;

/**
 * A topic named on the wire.
 */
public class TmqiTopic extends Destination {

    public static final byte DATA_STRUCTURE_TYPE = 101;

    public TmqiTopic() {
        DestinationType = DEST_TYPE_TOPIC;
    }

    public TmqiTopic(String name) {
        super(name);
        DestinationType = DEST_TYPE_TOPIC;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
