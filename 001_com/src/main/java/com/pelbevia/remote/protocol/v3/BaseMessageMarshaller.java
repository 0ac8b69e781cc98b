package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.BaseMessage;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.ProducerId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals the fields every message frame has (first part and later parts): the command fields,
 * producerId, destination, targetConsumerId, messageId, isLast, msgSeq, browseLast, seqId.
 * Properties and content are written by the subclasses.
 */
public abstract class BaseMessageMarshaller extends BaseCommandMarshaller {

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        BaseMessage info = (BaseMessage) o;
        info.setProducerId((ProducerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setDestination((Destination) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setTargetConsumerId((ConsumerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setMessageId((MessageId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setLast(bs.readBoolean());
        info.setMsgSeq(dataIn.readInt());
        info.setBrowseLast(bs.readBoolean());
        info.setSeqId(tightUnmarshalLong(wireFormat, dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        BaseMessage info = (BaseMessage) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getProducerId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getDestination(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getTargetConsumerId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getMessageId(), bs);
        bs.writeBoolean(info.isLast());
        bs.writeBoolean(info.isBrowseLast());
        rc += tightMarshalLong1(wireFormat, info.getSeqId(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        BaseMessage info = (BaseMessage) o;
        tightMarshalCachedObject2(wireFormat, info.getProducerId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getDestination(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getTargetConsumerId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getMessageId(), dataOut, bs);
        bs.readBoolean();
        dataOut.writeInt(info.getMsgSeq());
        bs.readBoolean();
        tightMarshalLong2(wireFormat, info.getSeqId(), dataOut, bs);
    }

    public void looseUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn) throws IOException {
        super.looseUnmarshal(wireFormat, o, dataIn);
        BaseMessage info = (BaseMessage) o;
        info.setProducerId((ProducerId) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setDestination((Destination) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setTargetConsumerId((ConsumerId) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setMessageId((MessageId) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setLast(dataIn.readBoolean());
        info.setMsgSeq(dataIn.readInt());
        info.setBrowseLast(dataIn.readBoolean());
        info.setSeqId(looseUnmarshalLong(wireFormat, dataIn));
    }

    public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
        BaseMessage info = (BaseMessage) o;
        super.looseMarshal(wireFormat, o, dataOut);
        looseMarshalCachedObject(wireFormat, info.getProducerId(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getDestination(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getTargetConsumerId(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getMessageId(), dataOut);
        dataOut.writeBoolean(info.isLast());
        dataOut.writeInt(info.getMsgSeq());
        dataOut.writeBoolean(info.isBrowseLast());
        looseMarshalLong(wireFormat, info.getSeqId(), dataOut);
    }
}
