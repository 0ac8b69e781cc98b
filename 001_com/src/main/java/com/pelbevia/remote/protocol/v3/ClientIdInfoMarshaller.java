package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ClientIdInfo;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ClientIdInfo: short clientOperate, string value.
 */
public class ClientIdInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return ClientIdInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ClientIdInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ClientIdInfo info = (ClientIdInfo) o;
        info.setClientOperate(dataIn.readShort());
        info.setValue(tightUnmarshalString(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        ClientIdInfo info = (ClientIdInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalString1(info.getValue(), bs);
        return rc + 2;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ClientIdInfo info = (ClientIdInfo) o;
        dataOut.writeShort(info.getClientOperate());
        tightMarshalString2(info.getValue(), dataOut, bs);
    }
}
