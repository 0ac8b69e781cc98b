package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.SessionId;
import com.pelbevia.remote.protocol.command.SessionInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals SessionInfo: sessionId, int acknowledgeMode.
 */
public class SessionInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return SessionInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new SessionInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        SessionInfo info = (SessionInfo) o;
        info.setSessionId((SessionId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setAcknowledgeMode(dataIn.readInt());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        SessionInfo info = (SessionInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getSessionId(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        SessionInfo info = (SessionInfo) o;
        tightMarshalCachedObject2(wireFormat, info.getSessionId(), dataOut, bs);
        dataOut.writeInt(info.getAcknowledgeMode());
    }
}
