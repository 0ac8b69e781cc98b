package com.pelbevia.remote.protocol.command;

/**
 * A temporary topic named on the wire.
 */
public class TmqiTempTopic extends Destination {

    public static final byte DATA_STRUCTURE_TYPE = 103;

    public TmqiTempTopic() {
        DestinationType = DEST_TYPE_TOPIC | DEST_TEMP;
    }

    public TmqiTempTopic(String name) {
        super(name);
        DestinationType = DEST_TYPE_TOPIC | DEST_TEMP;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
