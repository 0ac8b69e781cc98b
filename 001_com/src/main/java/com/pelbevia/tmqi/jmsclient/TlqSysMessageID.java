package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.io.SysMessageID;

/**
 * The system id of a TLQ message: the message id text the kernel or broker gave it (browse lists
 * and received remote messages). Two ids are equal when their texts are.
 */
public class TlqSysMessageID extends SysMessageID
{
    private final String id;

    public TlqSysMessageID(String id)
    {
        this.id = id;
    }

    public boolean equals(Object o)
    {
        return (o instanceof TlqSysMessageID) && String.valueOf(id).equals(String.valueOf(((TlqSysMessageID) o).id));
    }

    public int hashCode()
    {
        return String.valueOf(id).hashCode();
    }

    public String toString()
    {
        return id;
    }
}
