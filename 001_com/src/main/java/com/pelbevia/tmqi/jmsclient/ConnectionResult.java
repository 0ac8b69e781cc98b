package com.pelbevia.tmqi.jmsclient;

/**
 * The outcome of opening a connection's transport, as the protocol handler reports it:
 * status 0 on success, a negative status and the reason otherwise.
 */
public class ConnectionResult {

    private String message;
    private int status;

    public ConnectionResult(String message, int status) {
        this.message = message;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
