package com.pelbevia.remote.protocol.command;

/**
 * A reply telling that the request failed and why.
 */
public class ExceptionResponse extends Response {

    public static final byte DATA_STRUCTURE_TYPE = 31;

    protected Throwable exception;

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
