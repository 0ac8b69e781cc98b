package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.MonitorInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals MonitorInfo: int monitorType, string monitorObjectID.
 */
public class MonitorInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return MonitorInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new MonitorInfo();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        MonitorInfo info = (MonitorInfo) o;
        info.setMonitorType(dataIn.readInt());
        info.setMonitorObjectID(tightUnmarshalString(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        MonitorInfo info = (MonitorInfo) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalString1(info.getMonitorObjectID(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        MonitorInfo info = (MonitorInfo) o;
        dataOut.writeInt(info.getMonitorType());
        tightMarshalString2(info.getMonitorObjectID(), dataOut, bs);
    }
}
