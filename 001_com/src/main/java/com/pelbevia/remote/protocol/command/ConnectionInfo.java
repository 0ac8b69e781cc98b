package com.pelbevia.remote.protocol.command;

/**
 * Opens a connection: user, password and the connection id to resume (-1 for a new one).
 */
public class ConnectionInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 3;

    protected ConnectionId connectionId;
    protected String userName;
    protected String password;

    public ConnectionId getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(ConnectionId connectionId) {
        this.connectionId = connectionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
