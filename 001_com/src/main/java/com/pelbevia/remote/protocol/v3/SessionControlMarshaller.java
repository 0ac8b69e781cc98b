package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.SessionControl;
import com.pelbevia.remote.protocol.command.SessionId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals SessionControl: sessionId, rollback, resume, suspend, close.
 */
public class SessionControlMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return SessionControl.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new SessionControl();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        SessionControl info = (SessionControl) o;
        info.setSessionId((SessionId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setRollback(bs.readBoolean());
        info.setResume(bs.readBoolean());
        info.setSuspend(bs.readBoolean());
        info.setClose(bs.readBoolean());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        SessionControl info = (SessionControl) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getSessionId(), bs);
        bs.writeBoolean(info.isRollback());
        bs.writeBoolean(info.isResume());
        bs.writeBoolean(info.isSuspend());
        bs.writeBoolean(info.isClose());
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        SessionControl info = (SessionControl) o;
        tightMarshalCachedObject2(wireFormat, info.getSessionId(), dataOut, bs);
        bs.readBoolean();
        bs.readBoolean();
        bs.readBoolean();
        bs.readBoolean();
    }
}
