package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConnectionId;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ConnectionId: short value.
 */
public class ConnectionIdMarshaller extends BaseDataStreamMarshaller {

    public byte getDataStructureType() {
        return ConnectionId.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ConnectionId();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ConnectionId info = (ConnectionId) o;
        info.setValue(dataIn.readShort());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        int rc = super.tightMarshal1(wireFormat, o, bs);
        return rc + 2;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ConnectionId info = (ConnectionId) o;
        dataOut.writeShort(info.getValue());
    }
}
