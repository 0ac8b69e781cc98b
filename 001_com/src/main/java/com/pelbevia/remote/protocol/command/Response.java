package com.pelbevia.remote.protocol.command;

/**
 * A plain reply: correlationId is the commandId of the request.
 */
public class Response extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 30;

    protected int correlationId;

    public int getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(int correlationId) {
        this.correlationId = correlationId;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
