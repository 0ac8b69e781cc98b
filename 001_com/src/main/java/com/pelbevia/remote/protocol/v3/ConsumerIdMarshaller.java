package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ConsumerId: short connectionId, int sessionId, int value.
 */
public class ConsumerIdMarshaller extends BaseDataStreamMarshaller {

    public byte getDataStructureType() {
        return ConsumerId.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ConsumerId();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ConsumerId info = (ConsumerId) o;
        info.setConnectionId(dataIn.readShort());
        info.setSessionId(dataIn.readInt());
        info.setValue(dataIn.readInt());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        int rc = super.tightMarshal1(wireFormat, o, bs);
        return rc + 10;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ConsumerId info = (ConsumerId) o;
        dataOut.writeShort(info.getConnectionId());
        dataOut.writeInt(info.getSessionId());
        dataOut.writeInt(info.getValue());
    }
}
