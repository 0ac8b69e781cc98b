package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.XATransactionId;
import com.pelbevia.tmqi.util.JMQXid;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals XATransactionId: the Xid (if any) as int formatId, global transaction id bytes,
 * branch qualifier bytes; then long value.
 */
public class XATransactionIdMarshaller extends BaseDataStreamMarshaller {

    public byte getDataStructureType() {
        return XATransactionId.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new XATransactionId();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        XATransactionId info = (XATransactionId) o;
        if (bs.readBoolean()) {
            int formatId = dataIn.readInt();
            byte[] globalTxnId = tightUnmarshalByteArray(dataIn, bs);
            byte[] branchQualifier = tightUnmarshalByteArray(dataIn, bs);
            info.setXid(new JMQXid(formatId, globalTxnId, branchQualifier));
        } else {
            info.setXid(null);
        }
        info.setValue(tightUnmarshalLong(wireFormat, dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        XATransactionId info = (XATransactionId) o;
        JMQXid xid = info.getXid();
        int rc = super.tightMarshal1(wireFormat, o, bs);
        bs.writeBoolean(xid != null);
        if (xid != null) {
            rc += 4;
            rc += tightMarshalByteArray1(xid.getGlobalTransactionId(), bs);
            rc += tightMarshalByteArray1(xid.getBranchQualifier(), bs);
        }
        rc += tightMarshalLong1(wireFormat, info.getValue(), bs);
        return rc;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        XATransactionId info = (XATransactionId) o;
        JMQXid xid = info.getXid();
        if (bs.readBoolean()) {
            dataOut.writeInt(xid.getFormatId());
            tightMarshalByteArray2(xid.getGlobalTransactionId(), dataOut, bs);
            tightMarshalByteArray2(xid.getBranchQualifier(), dataOut, bs);
        }
        tightMarshalLong2(wireFormat, info.getValue(), dataOut, bs);
    }
}
