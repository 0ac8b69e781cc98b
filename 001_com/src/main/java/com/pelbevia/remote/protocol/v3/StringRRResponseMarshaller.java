package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.StringRRResponse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals StringRRResponse: the Response fields, int result, string info.
 */
public class StringRRResponseMarshaller extends ResponseMarshaller {

    public byte getDataStructureType() {
        return StringRRResponse.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new StringRRResponse();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        StringRRResponse info = (StringRRResponse) o;
        info.setResult(dataIn.readInt());
        info.setInfo(tightUnmarshalString(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        StringRRResponse info = (StringRRResponse) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalString1(info.getInfo(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        StringRRResponse info = (StringRRResponse) o;
        dataOut.writeInt(info.getResult());
        tightMarshalString2(info.getInfo(), dataOut, bs);
    }
}
