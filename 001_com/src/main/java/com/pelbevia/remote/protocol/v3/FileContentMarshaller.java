package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.FileContent;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.ProducerId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals FileContent: messageId, producerId, consumerId, int piece, long seqId, the piece of the file.
 */
public class FileContentMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return FileContent.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new FileContent();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        FileContent info = (FileContent) o;
        info.setMessageId((MessageId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setProducerId((ProducerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setConsumerId((ConsumerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setPiece(dataIn.readInt());
        info.setSeqId(tightUnmarshalLong(wireFormat, dataIn, bs));
        info.tightUnMarshalBaseMessageFileContentUserDef(info, dataIn, bs);
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        FileContent info = (FileContent) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getMessageId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getProducerId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getConsumerId(), bs);
        rc += tightMarshalLong1(wireFormat, info.getSeqId(), bs);
        rc += tightMarshalByteArray1(info.getFileContent(), bs);
        return rc + 4;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        FileContent info = (FileContent) o;
        tightMarshalCachedObject2(wireFormat, info.getMessageId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getProducerId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getConsumerId(), dataOut, bs);
        dataOut.writeInt(info.getPiece());
        tightMarshalLong2(wireFormat, info.getSeqId(), dataOut, bs);
        info.tightMarshalBaseMessageFileContentUserDef(info, dataOut, bs);
    }
}
