package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.IntegerResponse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals IntegerResponse: the Response fields, int result.
 */
public class IntegerResponseMarshaller extends ResponseMarshaller {

    public byte getDataStructureType() {
        return IntegerResponse.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new IntegerResponse();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        IntegerResponse info = (IntegerResponse) o;
        info.setResult(dataIn.readInt());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        int rc = super.tightMarshal1(wireFormat, o, bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        IntegerResponse info = (IntegerResponse) o;
        dataOut.writeInt(info.getResult());
    }
}
