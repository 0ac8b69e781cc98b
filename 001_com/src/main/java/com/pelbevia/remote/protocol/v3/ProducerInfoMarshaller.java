package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.remote.protocol.command.ProducerInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ProducerInfo: producerId, destination, int windowSize.
 */
public class ProducerInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return ProducerInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ProducerInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ProducerInfo info = (ProducerInfo) o;
        info.setProducerId((ProducerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setDestination((Destination) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setWindowSize(dataIn.readInt());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        ProducerInfo info = (ProducerInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getProducerId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getDestination(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ProducerInfo info = (ProducerInfo) o;
        tightMarshalCachedObject2(wireFormat, info.getProducerId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getDestination(), dataOut, bs);
        dataOut.writeInt(info.getWindowSize());
    }
}
