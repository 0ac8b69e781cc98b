package com.pelbevia.remote.protocol.command;

/**
 * Rolls back, resumes, suspends or closes the delivery to one session.
 */
public class SessionControl extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 88;

    protected SessionId sessionId;
    protected boolean rollback;
    protected boolean resume;
    protected boolean suspend;
    protected boolean close;

    public SessionId getSessionId() {
        return sessionId;
    }

    public void setSessionId(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    public boolean isResume() {
        return resume;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public boolean isSuspend() {
        return suspend;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
