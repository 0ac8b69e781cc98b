package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.StringInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals StringInfo: string info.
 */
public class StringInfoMarshaller extends BaseDataStreamMarshaller {

    public byte getDataStructureType() {
        return StringInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new StringInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        StringInfo info = (StringInfo) o;
        info.setInfo(tightUnmarshalString(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        StringInfo info = (StringInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalString1(info.getInfo(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        StringInfo info = (StringInfo) o;
        tightMarshalString2(info.getInfo(), dataOut, bs);
    }
}
