package com.pelbevia.remote.protocol.command;

/**
 * An order to the server, named by its type. No reply.
 */
public class ServerControl extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 89;

    protected byte type;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
