package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.LongInfo;
import com.pelbevia.remote.protocol.command.MessageAck;
import com.pelbevia.remote.protocol.command.TransactionId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals MessageAck: consumerIds, seqIds, transactionId.
 */
public class MessageAckMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return MessageAck.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new MessageAck();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        MessageAck info = (MessageAck) o;
        if (bs.readBoolean()) {
            ConsumerId[] value = new ConsumerId[dataIn.readShort()];
            for (int i = 0; i < value.length; i++) {
                value[i] = (ConsumerId) tightUnmarsalNestedObject(wireFormat, dataIn, bs);
            }
            info.setConsumerIds(value);
        } else {
            info.setConsumerIds(null);
        }
        if (bs.readBoolean()) {
            LongInfo[] value = new LongInfo[dataIn.readShort()];
            for (int i = 0; i < value.length; i++) {
                value[i] = (LongInfo) tightUnmarsalNestedObject(wireFormat, dataIn, bs);
            }
            info.setSeqIds(value);
        } else {
            info.setSeqIds(null);
        }
        info.setTransactionId((TransactionId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        MessageAck info = (MessageAck) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalObjectArray1(wireFormat, info.getConsumerIds(), bs);
        rc += tightMarshalObjectArray1(wireFormat, info.getSeqIds(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getTransactionId(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        MessageAck info = (MessageAck) o;
        tightMarshalObjectArray2(wireFormat, info.getConsumerIds(), dataOut, bs);
        tightMarshalObjectArray2(wireFormat, info.getSeqIds(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getTransactionId(), dataOut, bs);
    }
}
