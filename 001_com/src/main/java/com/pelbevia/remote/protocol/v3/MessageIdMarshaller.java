package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.MessageId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals MessageId: string value.
 */
public class MessageIdMarshaller extends BaseDataStreamMarshaller {

    public byte getDataStructureType() {
        return MessageId.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new MessageId();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        MessageId info = (MessageId) o;
        info.setValue(tightUnmarshalString(dataIn, bs));
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        MessageId info = (MessageId) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalString1(info.getValue(), bs);
        return rc + 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        MessageId info = (MessageId) o;
        tightMarshalString2(info.getValue(), dataOut, bs);
    }
}
