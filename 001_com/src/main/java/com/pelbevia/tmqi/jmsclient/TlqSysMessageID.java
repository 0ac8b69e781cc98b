package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.io.SysMessageID;

/**
 * The system id of a TLQ message: the message id text the kernel or broker gave it (browse lists
 * and received remote messages). toString gives the text: a browser asks for its messages by it.
 */
public class TlqSysMessageID extends SysMessageID
{
    private final String id;

    public TlqSysMessageID(String id)
    {
        this.id = id;
    }

    public String toString()
    {
        return id;
    }
}
