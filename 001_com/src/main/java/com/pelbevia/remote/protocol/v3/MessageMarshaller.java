package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.command.TransactionId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals a Message (the first frame of a message), in the layout the client's
 * jmsclient.PartialMessageMarshaller writes: the BaseMessage fields, int msgSize, int propSize,
 * int messageType, int propNum, transactionId, groupID, int groupSequence, correlationId, persistent,
 * expiration, byte priority, replyTo, timestamp, compressed, int redeliveryCounter, usrContext,
 * then the chunk of properties and content this frame carries.
 */
public class MessageMarshaller extends BaseMessageMarshaller {

    public byte getDataStructureType() {
        return Message.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new Message();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        Message info = (Message) o;
        info.setMsgSize(dataIn.readInt());
        info.setPropSize(dataIn.readInt());
        info.setMessageType(dataIn.readInt());
        info.setPropNum(dataIn.readInt());
        info.setTransactionId((TransactionId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setGroupID(tightUnmarshalString(dataIn, bs));
        info.setGroupSequence(dataIn.readInt());
        info.setCorrelationId(tightUnmarshalString(dataIn, bs));
        info.setPersistent(bs.readBoolean());
        info.setExpiration(tightUnmarshalLong(wireFormat, dataIn, bs));
        info.setPriority(dataIn.readByte());
        info.setReplyTo((Destination) tightUnmarsalNestedObject(wireFormat, dataIn, bs));
        info.setTimestamp(tightUnmarshalLong(wireFormat, dataIn, bs));
        info.setCompressed(bs.readBoolean());
        info.setRedeliveryCounter(dataIn.readInt());
        info.setUsrContext(tightUnmarshalByteArray(dataIn, bs));
        info.tightUnMarshalBaseMessagePropertiesUserDef(info, dataIn, bs);
        info.tightUnMarshalBaseMessageContentUserDef(info, dataIn, bs);
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        Message info = (Message) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getTransactionId(), bs);
        rc += tightMarshalString1(info.getGroupID(), bs);
        rc += tightMarshalString1(info.getCorrelationId(), bs);
        bs.writeBoolean(info.isPersistent());
        rc += tightMarshalLong1(wireFormat, info.getExpiration(), bs);
        rc += tightMarshalNestedObject1(wireFormat, info.getReplyTo(), bs);
        rc += tightMarshalLong1(wireFormat, info.getTimestamp(), bs);
        bs.writeBoolean(info.isCompressed());
        rc += tightMarshalByteArray1(info.getUsrContext(), bs);
        rc += tightMarshalByteArray1(info.getMarshalledProperties(), bs);
        rc += tightMarshalByteArray1(info.getContent(), bs);
        return rc + 25;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        Message info = (Message) o;
        dataOut.writeInt(info.getMsgSize());
        dataOut.writeInt(info.getPropSize());
        dataOut.writeInt(info.getMessageType());
        dataOut.writeInt(info.getPropNum());
        tightMarshalCachedObject2(wireFormat, info.getTransactionId(), dataOut, bs);
        tightMarshalString2(info.getGroupID(), dataOut, bs);
        dataOut.writeInt(info.getGroupSequence());
        tightMarshalString2(info.getCorrelationId(), dataOut, bs);
        bs.readBoolean();
        tightMarshalLong2(wireFormat, info.getExpiration(), dataOut, bs);
        dataOut.writeByte(info.getPriority());
        tightMarshalNestedObject2(wireFormat, info.getReplyTo(), dataOut, bs);
        tightMarshalLong2(wireFormat, info.getTimestamp(), dataOut, bs);
        bs.readBoolean();
        dataOut.writeInt(info.getRedeliveryCounter());
        tightMarshalByteArray2(info.getUsrContext(), dataOut, bs);
        info.tightMarshalBaseMessagePropertiesUserDef(info, dataOut, bs);
        info.tightMarshalBaseMessageContentUserDef(info, dataOut, bs);
    }
}
