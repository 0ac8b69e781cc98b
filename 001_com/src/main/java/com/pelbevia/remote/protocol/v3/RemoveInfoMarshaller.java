package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.RemoveInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals RemoveInfo: the id of what is removed.
 */
public class RemoveInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return RemoveInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new RemoveInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        RemoveInfo info = (RemoveInfo) o;
        info.setObjectId(tightUnmarsalCachedObject(wireFormat, dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        RemoveInfo info = (RemoveInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getObjectId(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        RemoveInfo info = (RemoveInfo) o;
        tightMarshalCachedObject2(wireFormat, info.getObjectId(), dataOut, bs);
    }
}
