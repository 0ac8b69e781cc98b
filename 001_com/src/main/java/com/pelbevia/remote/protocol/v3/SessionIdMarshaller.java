package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.SessionId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals SessionId: short connectionId, int value.
 */
public class SessionIdMarshaller extends BaseDataStreamMarshaller {

    public byte getDataStructureType() {
        return SessionId.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new SessionId();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        SessionId info = (SessionId) o;
        info.setConnectionId(dataIn.readShort());
        info.setValue(dataIn.readInt());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        int rc = super.tightMarshal1(wireFormat, o, bs);
        return rc + 6;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        SessionId info = (SessionId) o;
        dataOut.writeShort(info.getConnectionId());
        dataOut.writeInt(info.getValue());
    }
}
