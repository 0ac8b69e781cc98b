package com.pelbevia.remote.protocol.command;

/**
 * A ping: tells the other side the connection is alive. No reply.
 */
public class KeepAliveInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 10;

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
