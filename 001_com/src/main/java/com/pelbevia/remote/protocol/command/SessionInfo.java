package com.pelbevia.remote.protocol.command;

/**
 * Creates a session (session id -1: the server numbers it) with its acknowledge mode (0 when transacted).
 */
public class SessionInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 4;

    protected SessionId sessionId;
    protected int acknowledgeMode;

    public SessionId getSessionId() {
        return sessionId;
    }

    public void setSessionId(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    public int getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public void setAcknowledgeMode(int acknowledgeMode) {
        this.acknowledgeMode = acknowledgeMode;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
