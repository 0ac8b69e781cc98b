package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumeFileInfoRequest;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ConsumeFileInfoRequest: consumerId, int startIndex, long seqId.
 */
public class ConsumeFileInfoRequestMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return ConsumeFileInfoRequest.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ConsumeFileInfoRequest();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ConsumeFileInfoRequest info = (ConsumeFileInfoRequest) o;
        info.setConsumerId((ConsumerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setStartIndex(dataIn.readInt());
        info.setSeqId(tightUnmarshalLong(wireFormat, dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        ConsumeFileInfoRequest info = (ConsumeFileInfoRequest) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getConsumerId(), bs);
        rc += tightMarshalLong1(wireFormat, info.getSeqId(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ConsumeFileInfoRequest info = (ConsumeFileInfoRequest) o;
        tightMarshalCachedObject2(wireFormat, info.getConsumerId(), dataOut, bs);
        dataOut.writeInt(info.getStartIndex());
        tightMarshalLong2(wireFormat, info.getSeqId(), dataOut, bs);
    }
}
