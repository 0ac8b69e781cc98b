/*
 * Converts FileInfo commands to and from the wire in two encodings, after the superclass has
 * handled its own fields. The tight encoding uses two passes. tightMarshal1 pushes every boolean
 * and per-field flag into a shared BooleanStream and returns the payload byte count. tightMarshal2
 * then writes the payload while stepping through that same stream, and tightUnmarshal reads both
 * back. The loose encoding has no BooleanStream and writes booleans directly into the data. In
 * each writer/reader pair the field sequence must match exactly, because nothing on the wire names
 * a field.
 */
package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.remote.protocol.command.TransactionId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Every method below runs the superclass version before touching FileInfo fields, so the inherited
 * fields always come first on the wire.
 */
public class FileInfoMarshaller extends BaseCommandMarshaller {

    /**
     * Return the type of Data Structure we marshal
     * @return short representation of the type data structure
     */
    @Override
    public byte getDataStructureType() {
        // Index under which MarshallerFactory stores this marshaller. It must differ from every
        // other registered marshaller's code, because a later registration with the same code
        // replaces the earlier one in the table.
        return 82;
    }
    
    /**
     * @return a new object instance
     */
    @Override
    public DataStructure createObject() {
        // Fresh instance for the unmarshal methods to populate; they cast their object argument to
        // FileInfo, so any other type throws ClassCastException.
        return new FileInfo();
    }

    /**
     * Un-marshal an object instance from the data input stream
     *
     * @param o
     *        the object to un-marshal
     * @param dataIn
     *        the data input stream to build the object from
     * @param bs
     *        the marshalling context
     *
     * @throws IOException
     */
    @Override
    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs) throws IOException {

        // Superclass fields must be consumed first; reading them later would misalign every field
        // that follows.
        super.tightUnmarshal(wireFormat, o, dataIn, bs);

        FileInfo info = (FileInfo) o;
        // Each helper consumes the next payload bytes from dataIn and, where it uses them, the
        // next flags from bs, so data order must mirror tightMarshal2 and flag order must mirror
        // tightMarshal1.
        info.setSeqId(tightUnmarshalLong(wireFormat, dataIn, bs));
        // The cast throws ClassCastException if the stream holds another type in this slot, which
        // is what happens when reader and writer disagree on field order.
        info.setProducerId((ProducerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setDestination((Destination) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setTargetConsumerId((ConsumerId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setMessageId((MessageId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setFileName(tightUnmarshalString(dataIn, bs));

        // The isLast value exists only in the boolean stream, never in dataIn; tightMarshal1
        // pushed it between the file-name flags and the properties flags, so it is read at exactly
        // this point.
        info.setLast(bs.readBoolean());
        info.setMarshalledProperties(tightUnmarshalByteArray(dataIn, bs));
        info.setTransactionId((TransactionId) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setExpiration(tightUnmarshalLong(wireFormat, dataIn, bs));
        info.setTimestamp(tightUnmarshalLong(wireFormat, dataIn, bs));
        info.setCorrelationId(tightUnmarshalString(dataIn, bs));
        info.setReplyTo((Destination) tightUnmarsalCachedObject(wireFormat, dataIn, bs));
        info.setPersistent(bs.readBoolean());
        info.setType(tightUnmarshalString(dataIn, bs));
        // Priority is one raw byte with no flag, part of the fixed-size block counted by
        // tightMarshal1's constant.
        info.setPriority(dataIn.readByte());
        info.setGroupID(tightUnmarshalString(dataIn, bs));
        info.setGroupSequence(dataIn.readInt());
        info.setCompressed(bs.readBoolean());
        info.setUserID(tightUnmarshalString(dataIn, bs));
        info.setRedeliveryCounter(dataIn.readInt());

        // From here on, the boolean-stream slots for resume and renamed come after the fileSize
        // flags and before the usrContext flags, matching tightMarshal1 and tightMarshal2.
        info.setFileSize(tightUnmarshalLong(wireFormat, dataIn, bs));
        info.setPropSize(dataIn.readInt());
        info.setPieceSize(dataIn.readInt());
        info.setResume(bs.readBoolean());
        info.setPropNum(dataIn.readInt());
        info.setRenamed(bs.readBoolean());
        info.setSeq(dataIn.readInt());
        info.setUsrContext(tightUnmarshalByteArray(dataIn, bs));
        info.setMsgIdx(dataIn.readInt());
        info.setFlag(dataIn.readInt());

    }

    /**
     * Write the booleans that this object uses to a BooleanStream
     */
    @Override
    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {

        // Writes nothing to any output stream; it only records flags in bs and totals the bytes
        // tightMarshal2 will write.
        FileInfo info = (FileInfo) o;

        int rc = super.tightMarshal1(wireFormat, o, bs);
        // Each helper appends its flags to bs and returns the bytes its value will need in
        // tightMarshal2; rc accumulates that total.
        rc += tightMarshalLong1(wireFormat, info.getSeqId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getProducerId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getDestination(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getTargetConsumerId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getMessageId(), bs);
        
        rc += tightMarshalString1(info.getFileName(), bs);
        
        // A boolean costs no payload bytes in the tight encoding, so nothing is added to rc.
        bs.writeBoolean(info.isLast());
        rc += tightMarshalByteArray1(info.getMarshalledProperties(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getTransactionId(), bs);
        rc += tightMarshalLong1(wireFormat, info.getExpiration(), bs);
        rc += tightMarshalLong1(wireFormat, info.getTimestamp(), bs);
        rc += tightMarshalString1(info.getCorrelationId(), bs);
        rc += tightMarshalCachedObject1(wireFormat, info.getReplyTo(), bs);
        bs.writeBoolean(info.isPersistent());
        rc += tightMarshalString1(info.getType(), bs);
        
        rc += tightMarshalString1(info.getGroupID(), bs);
        bs.writeBoolean(info.isCompressed());
        rc += tightMarshalString1(info.getUserID(), bs);

        rc += tightMarshalLong1(wireFormat, info.getFileSize(), bs);
        bs.writeBoolean(info.isResume());
        bs.writeBoolean(info.isRenamed());
        
        // Fixed fields add 1 + 8 × 4 = 33 bytes in the return below, so adding or removing a byte
        // or int field in tightMarshal2 requires changing that constant too.
        rc += tightMarshalByteArray1(info.getUsrContext(), bs);

        // fixed-size fields: one byte (priority) and eight ints
        return rc + 33;

    }

    /**
     * Write a object instance to data output stream
     *
     * @param o
     *        the instance to be marshaled
     * @param dataOut
     *        the output stream
     * @param bs
     *        the boolean stream
     * @throws IOException
     *         thrown if an error occurs
     */
    @Override
    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs) throws IOException {

        // The flags in bs were computed from this object in tightMarshal1, so its fields must not
        // change between the two passes or the written data would disagree with the recorded
        // flags.
        super.tightMarshal2(wireFormat, o, dataOut, bs);

        FileInfo info = (FileInfo) o;

        tightMarshalLong2(wireFormat, info.getSeqId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getProducerId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getDestination(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getTargetConsumerId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getMessageId(), dataOut, bs);
        tightMarshalString2(info.getFileName(), dataOut, bs);

        // Steps past the isLast flag that tightMarshal1 already stored; without this read, the
        // properties helper below would take that flag as its own.
        bs.readBoolean();
        tightMarshalByteArray2(info.getMarshalledProperties(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getTransactionId(), dataOut, bs);
        tightMarshalLong2(wireFormat, info.getExpiration(), dataOut, bs);
        tightMarshalLong2(wireFormat, info.getTimestamp(), dataOut, bs);
        tightMarshalString2(info.getCorrelationId(), dataOut, bs);
        tightMarshalCachedObject2(wireFormat, info.getReplyTo(), dataOut, bs);
        // Skips the persistent flag for the same reason: it is already in bs and only the stream
        // position needs advancing.
        bs.readBoolean();
        tightMarshalString2(info.getType(), dataOut, bs);
        // Fixed-size values go straight to dataOut with no flag; these are the bytes behind
        // tightMarshal1's constant.
        dataOut.writeByte(info.getPriority());
        tightMarshalString2(info.getGroupID(), dataOut, bs);
        dataOut.writeInt(info.getGroupSequence());
        // Skips the compressed flag already held in bs.
        bs.readBoolean();
        tightMarshalString2(info.getUserID(), dataOut, bs);
        dataOut.writeInt(info.getRedeliveryCounter());

        // Consumes the flags tightMarshalLong1 stored for fileSize, so the same encoding is chosen
        // in both passes.
        tightMarshalLong2(wireFormat, info.getFileSize(), dataOut, bs);

        dataOut.writeInt(info.getPropSize());
        dataOut.writeInt(info.getPieceSize());
        // Resume and renamed flags are skipped here in the same order tightMarshal1 pushed them.
        bs.readBoolean();
        dataOut.writeInt(info.getPropNum());
        bs.readBoolean();
        dataOut.writeInt(info.getSeq());

        // usrContext sits between seq and msgIdx here and in tightUnmarshal; moving it in only one
        // place shifts every later field.
        tightMarshalByteArray2(info.getUsrContext(), dataOut, bs);

        dataOut.writeInt(info.getMsgIdx());
        // Final int of the payload, and the last of the 33 fixed bytes.
        dataOut.writeInt(info.getFlag());
    }

    /**
     * Un-marshal an object instance from the data input stream
     *
     * @param o
     *        the object to un-marshal
     * @param dataIn
     *        the data input stream to build the object from
     *
     * @throws IOException
     */
    @Override
    public void looseUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn) throws IOException {

        // The loose form has no BooleanStream, so booleans are full reads from dataIn and only the
        // order against looseMarshal matters.
        super.looseUnmarshal(wireFormat, o, dataIn);

        FileInfo info = (FileInfo) o;
        info.setSeqId(looseUnmarshalLong(wireFormat, dataIn));
        info.setProducerId((ProducerId) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setDestination((Destination) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setTargetConsumerId((ConsumerId) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setMessageId((MessageId) looseUnmarsalCachedObject(wireFormat, dataIn));

        info.setFileName(looseUnmarshalString(dataIn));

        // isLast is read inline at the same position looseMarshal writes it.
        info.setLast(dataIn.readBoolean());
        info.setMarshalledProperties(looseUnmarshalByteArray(dataIn));
        info.setTransactionId((TransactionId) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setExpiration(looseUnmarshalLong(wireFormat, dataIn));
        info.setTimestamp(looseUnmarshalLong(wireFormat, dataIn));
        info.setCorrelationId(looseUnmarshalString(dataIn));
        info.setReplyTo((Destination) looseUnmarsalCachedObject(wireFormat, dataIn));
        info.setPersistent(dataIn.readBoolean());
        info.setType(looseUnmarshalString(dataIn));
        info.setPriority(dataIn.readByte());
        info.setGroupID(looseUnmarshalString(dataIn));
        info.setGroupSequence(dataIn.readInt());
        info.setCompressed(dataIn.readBoolean());
        info.setUserID(looseUnmarshalString(dataIn));
        info.setRedeliveryCounter(dataIn.readInt());

        // The tail fields follow the same order as in the tight methods, so both encodings keep
        // one field layout.
        info.setFileSize(looseUnmarshalLong(wireFormat, dataIn));
        info.setPropSize(dataIn.readInt());
        info.setPieceSize(dataIn.readInt());
        info.setResume(dataIn.readBoolean());
        info.setPropNum(dataIn.readInt());
        info.setRenamed(dataIn.readBoolean());
        info.setSeq(dataIn.readInt());
        info.setUsrContext(looseUnmarshalByteArray(dataIn));
        info.setMsgIdx(dataIn.readInt());
        info.setFlag(dataIn.readInt());

    }

    /**
     * Write a object instance to data output stream
     *
     * @param o
     *        the instance to be marshaled
     * @param dataOut
     *        the output stream
     * @throws IOException
     *         thrown if an error occurs
     */
    @Override
    public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {

        // The cast happens before the superclass call, so a non-FileInfo argument fails before any
        // bytes are written.
        FileInfo info = (FileInfo) o;

        // Superclass fields go first, matching the first read in looseUnmarshal.
        super.looseMarshal(wireFormat, o, dataOut);
        looseMarshalLong(wireFormat, info.getSeqId(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getProducerId(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getDestination(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getTargetConsumerId(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getMessageId(), dataOut);

        looseMarshalString(info.getFileName(), dataOut);

        dataOut.writeBoolean(info.isLast());
        looseMarshalByteArray(wireFormat, info.getMarshalledProperties(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getTransactionId(), dataOut);
        looseMarshalLong(wireFormat, info.getExpiration(), dataOut);
        looseMarshalLong(wireFormat, info.getTimestamp(), dataOut);
        looseMarshalString(info.getCorrelationId(), dataOut);
        looseMarshalCachedObject(wireFormat, info.getReplyTo(), dataOut);
        dataOut.writeBoolean(info.isPersistent());
        looseMarshalString(info.getType(), dataOut);
        dataOut.writeByte(info.getPriority());
        looseMarshalString(info.getGroupID(), dataOut);
        dataOut.writeInt(info.getGroupSequence());
        dataOut.writeBoolean(info.isCompressed());
        looseMarshalString(info.getUserID(), dataOut);
        dataOut.writeInt(info.getRedeliveryCounter());

        looseMarshalLong(wireFormat, info.getFileSize(), dataOut);

        dataOut.writeInt(info.getPropSize());
        dataOut.writeInt(info.getPieceSize());
        dataOut.writeBoolean(info.isResume());
        dataOut.writeInt(info.getPropNum());
        dataOut.writeBoolean(info.isRenamed());
        dataOut.writeInt(info.getSeq());

        // usrContext stays between seq and msgIdx, mirroring looseUnmarshal; changing its place in
        // only one method shifts every later field.
        looseMarshalByteArray(wireFormat, info.getUsrContext(), dataOut);

        dataOut.writeInt(info.getMsgIdx());
        dataOut.writeInt(info.getFlag());
    }
}
