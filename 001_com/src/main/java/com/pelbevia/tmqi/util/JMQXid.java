package com.pelbevia.tmqi.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An XA transaction id of the client's own: format id, global transaction id and branch qualifier,
 * copied from any Xid. write() gives the fixed layout the server reads: int formatId,
 * short gtrid length, short bqual length, gtrid and bqual each padded to 64 bytes.
 */
public class JMQXid implements Xid, Serializable {

    private static final long serialVersionUID = 1L;

    private final int formatId;
    private final byte[] globalTxnId;
    private final byte[] branchQualifier;

    public JMQXid(Xid xid) {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    public JMQXid(int formatId, byte[] globalTxnId, byte[] branchQualifier) {
        this.formatId = formatId;
        this.globalTxnId = globalTxnId.clone();
        this.branchQualifier = branchQualifier.clone();
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return globalTxnId.clone();
    }

    public byte[] getBranchQualifier() {
        return branchQualifier.clone();
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(formatId);
        out.writeShort(globalTxnId.length);
        out.writeShort(branchQualifier.length);
        out.write(globalTxnId);
        out.write(new byte[MAXGTRIDSIZE - globalTxnId.length]);
        out.write(branchQualifier);
        out.write(new byte[MAXBQUALSIZE - branchQualifier.length]);
    }

    public boolean equals(Object o) {
        if (!(o instanceof JMQXid)) {
            return false;
        }
        JMQXid xid = (JMQXid) o;
        return formatId == xid.formatId && Arrays.equals(globalTxnId, xid.globalTxnId)
                && Arrays.equals(branchQualifier, xid.branchQualifier);
    }

    public int hashCode() {
        return (formatId * 31 + Arrays.hashCode(globalTxnId)) * 31 + Arrays.hashCode(branchQualifier);
    }

    public String toString() {
        return formatId + ":" + new String(Hex.encodeHex(globalTxnId)) + ":" + new String(Hex.encodeHex(branchQualifier));
    }
}
