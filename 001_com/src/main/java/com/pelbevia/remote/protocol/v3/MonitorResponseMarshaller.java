package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.MonitorResponse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals MonitorResponse: the Response fields, the value bytes.
 */
public class MonitorResponseMarshaller extends ResponseMarshaller {

    public byte getDataStructureType() {
        return MonitorResponse.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new MonitorResponse();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        MonitorResponse info = (MonitorResponse) o;
        info.setValue(tightUnmarshalByteArray(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        MonitorResponse info = (MonitorResponse) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalByteArray1(info.getValue(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        MonitorResponse info = (MonitorResponse) o;
        tightMarshalByteArray2(info.getValue(), dataOut, bs);
    }
}
