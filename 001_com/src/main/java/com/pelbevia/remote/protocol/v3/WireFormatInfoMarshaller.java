package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.WireFormatInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals WireFormatInfo: the command fields, int version, localFile.
 */
public class WireFormatInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return WireFormatInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new WireFormatInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        WireFormatInfo info = (WireFormatInfo) o;
        info.setVersion(dataIn.readInt());
        info.setLocalFile(bs.readBoolean());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        WireFormatInfo info = (WireFormatInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        bs.writeBoolean(info.isLocalFile());
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        WireFormatInfo info = (WireFormatInfo) o;
        dataOut.writeInt(info.getVersion());
        bs.readBoolean();
    }
}
