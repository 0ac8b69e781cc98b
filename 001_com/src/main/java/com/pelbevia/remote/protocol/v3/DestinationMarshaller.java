package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.Destination;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the destination marshallers: string name, int type, the property data bytes.
 */
public abstract class DestinationMarshaller extends BaseDataStreamMarshaller {

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        Destination info = (Destination) o;
        info.setDestinationName(tightUnmarshalString(dataIn, bs));
        info.setDestinationType(dataIn.readInt());
        info.setPropertyData(tightUnmarshalByteArray(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        Destination info = (Destination) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalString1(info.getDestinationName(), bs);
        rc += tightMarshalByteArray1(info.getPropertyData(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        Destination info = (Destination) o;
        tightMarshalString2(info.getDestinationName(), dataOut, bs);
        dataOut.writeInt(info.getDestinationType());
        tightMarshalByteArray2(info.getPropertyData(), dataOut, bs);
    }
}
