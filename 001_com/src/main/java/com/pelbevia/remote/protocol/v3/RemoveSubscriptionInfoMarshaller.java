package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.RemoveSubscriptionInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals RemoveSubscriptionInfo: clientId, subName.
 */
public class RemoveSubscriptionInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return RemoveSubscriptionInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new RemoveSubscriptionInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        RemoveSubscriptionInfo info = (RemoveSubscriptionInfo) o;
        info.setClientId(tightUnmarshalString(dataIn, bs));
        info.setSubName(tightUnmarshalString(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        RemoveSubscriptionInfo info = (RemoveSubscriptionInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalString1(info.getClientId(), bs);
        rc += tightMarshalString1(info.getSubName(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        RemoveSubscriptionInfo info = (RemoveSubscriptionInfo) o;
        tightMarshalString2(info.getClientId(), dataOut, bs);
        tightMarshalString2(info.getSubName(), dataOut, bs);
    }
}
