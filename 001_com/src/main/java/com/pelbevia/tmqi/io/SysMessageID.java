package com.pelbevia.tmqi.io;

/**
 * The system identity of a message as a route reports it; TlqSysMessageID carries the TLQ message id text.
 */
public class SysMessageID
{
    /** Time the message was stamped, in milliseconds. */
    public long timestamp = 0L;
}
