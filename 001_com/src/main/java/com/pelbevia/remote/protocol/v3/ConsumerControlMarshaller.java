package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumerControl;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ConsumerControl: consumerId, int prefetch, start, stop, close.
 */
public class ConsumerControlMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return ConsumerControl.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ConsumerControl();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ConsumerControl info = (ConsumerControl) o;
        info.setConsumerId((ConsumerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setPrefetch(dataIn.readInt());
        info.setStart(bs.readBoolean());
        info.setStop(bs.readBoolean());
        info.setClose(bs.readBoolean());
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        ConsumerControl info = (ConsumerControl) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getConsumerId(), bs);
        bs.writeBoolean(info.isStart());
        bs.writeBoolean(info.isStop());
        bs.writeBoolean(info.isClose());
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ConsumerControl info = (ConsumerControl) o;
        tightMarshalCachedObject2(wireFormat, info.getConsumerId(), dataOut, bs);
        dataOut.writeInt(info.getPrefetch());
        bs.readBoolean();
        bs.readBoolean();
        bs.readBoolean();
    }
}
