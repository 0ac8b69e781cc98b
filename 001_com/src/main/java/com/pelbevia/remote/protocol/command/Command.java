package com.pelbevia.remote.protocol.command;

/**
 * A request or reply of the remote route. A reply carries the commandId of its request.
 */
public interface Command extends DataStructure {

    int getCommandId();

    void setCommandId(int value);

    boolean isResponseRequired();

    void setResponseRequired(boolean responseRequired);
}
