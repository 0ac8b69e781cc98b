package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.MessagePull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals MessagePull: consumerId, messageIds.
 */
public class MessagePullMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return MessagePull.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new MessagePull();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        MessagePull info = (MessagePull) o;
        info.setConsumerId((ConsumerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        if (bs.readBoolean()) {
            MessageId[] value = new MessageId[dataIn.readShort()];
            for (int i = 0; i < value.length; i++) {
                value[i] = (MessageId) tightUnmarsalNestedObject(wireFormat, dataIn, bs);
            }
            info.setMessageId(value);
        } else {
            info.setMessageId(null);
        }
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        MessagePull info = (MessagePull) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getConsumerId(), bs);
        rc += tightMarshalObjectArray1(wireFormat, info.getMessageId(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        MessagePull info = (MessagePull) o;
        tightMarshalCachedObject2(wireFormat, info.getConsumerId(), dataOut, bs);
        tightMarshalObjectArray2(wireFormat, info.getMessageId(), dataOut, bs);
    }
}
