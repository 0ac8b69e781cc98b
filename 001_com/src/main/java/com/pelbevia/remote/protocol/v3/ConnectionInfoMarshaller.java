package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConnectionId;
import com.pelbevia.remote.protocol.command.ConnectionInfo;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ConnectionInfo: connectionId, userName, password.
 */
public class ConnectionInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return ConnectionInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ConnectionInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ConnectionInfo info = (ConnectionInfo) o;
        info.setConnectionId((ConnectionId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setUserName(tightUnmarshalString(dataIn, bs));
        info.setPassword(tightUnmarshalString(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        ConnectionInfo info = (ConnectionInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getConnectionId(), bs);
        rc += tightMarshalString1(info.getUserName(), bs);
        rc += tightMarshalString1(info.getPassword(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ConnectionInfo info = (ConnectionInfo) o;
        tightMarshalCachedObject2(wireFormat, info.getConnectionId(), dataOut, bs);
        tightMarshalString2(info.getUserName(), dataOut, bs);
        tightMarshalString2(info.getPassword(), dataOut, bs);
    }
}
