package com.pelbevia.remote.protocol.command;

import com.pelbevia.tmqi.util.JMQXid;

/**
 * An XA transaction: its Xid and the client's transaction number.
 */
public class XATransactionId extends TransactionId {

    public static final byte DATA_STRUCTURE_TYPE = 112;

    protected JMQXid xid;
    protected long value;

    public XATransactionId() {
    }

    public XATransactionId(JMQXid xid, int value) {
        this.xid = xid;
        this.value = value;
    }

    public JMQXid getXid() {
        return xid;
    }

    public void setXid(JMQXid xid) {
        this.xid = xid;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public boolean isLocalTransaction() {
        return false;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public String toString() {
        return "XID:" + xid + ":" + value;
    }
}
