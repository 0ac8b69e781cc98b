package com.pelbevia.remote.protocol.command;

/**
 * Starts or suspends the delivery of messages to a connection.
 */
public class ConnectionControl extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 18;

    protected boolean start;
    protected boolean suspend;

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isSuspend() {
        return suspend;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
