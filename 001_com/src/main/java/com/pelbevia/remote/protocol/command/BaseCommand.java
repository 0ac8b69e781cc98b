package com.pelbevia.remote.protocol.command;

/**
 * The fields every command has: its id and whether the sender waits for a reply.
 */
public abstract class BaseCommand implements Command {

    protected int commandId;
    protected boolean responseRequired;

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public boolean isResponseRequired() {
        return responseRequired;
    }

    public void setResponseRequired(boolean responseRequired) {
        this.responseRequired = responseRequired;
    }

    public boolean isMarshallAware() {
        return false;
    }

    public String toString() {
        return getClass().getSimpleName() + " {commandId=" + commandId + ", responseRequired=" + responseRequired + "}";
    }
}
