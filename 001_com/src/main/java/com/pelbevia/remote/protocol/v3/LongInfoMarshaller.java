package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.LongInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals LongInfo: long info.
 */
public class LongInfoMarshaller extends BaseDataStreamMarshaller {

    public byte getDataStructureType() {
        return LongInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new LongInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        LongInfo info = (LongInfo) o;
        info.setInfo(tightUnmarshalLong(wireFormat, dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        LongInfo info = (LongInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalLong1(wireFormat, info.getInfo(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        LongInfo info = (LongInfo) o;
        tightMarshalLong2(wireFormat, info.getInfo(), dataOut, bs);
    }
}
