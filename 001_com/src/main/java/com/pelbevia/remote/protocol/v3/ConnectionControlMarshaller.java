package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConnectionControl;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ConnectionControl: start, suspend.
 */
public class ConnectionControlMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return ConnectionControl.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ConnectionControl();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ConnectionControl info = (ConnectionControl) o;
        info.setStart(bs.readBoolean());
        info.setSuspend(bs.readBoolean());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        ConnectionControl info = (ConnectionControl) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        bs.writeBoolean(info.isStart());
        bs.writeBoolean(info.isSuspend());
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ConnectionControl info = (ConnectionControl) o;
        bs.readBoolean();
        bs.readBoolean();
    }
}
