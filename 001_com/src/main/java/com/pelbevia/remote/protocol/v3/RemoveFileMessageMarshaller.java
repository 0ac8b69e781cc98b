package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.remote.protocol.command.RemoveFileMessage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals RemoveFileMessage as type 119. Every read and write path uses the same field order:
 * byte value, force flag, producer id.
 */
public class RemoveFileMessageMarshaller extends BaseDataStreamMarshaller {

    /**
     * Return the type of Data Structure we marshal
     * @return short representation of the type data structure
     */
    public byte getDataStructureType() {
        return 119;
    }

    /**
     * @return a new object instance
     */
    public DataStructure createObject() {
        return new RemoveFileMessage();
    }

    /**
     * Un-marshal an object instance from the data input stream
     *
     * @param o the object to un-marshal
     * @param dataIn the data input stream to build the object from
     * @throws IOException
     */
    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs) throws IOException {
        // Reads follow tightMarshal1's order: byte array, then the force bit, then the producer
        // id. Swapping any two shifts every later bit.
        super.tightUnmarshal(wireFormat, o, dataIn, bs);

        RemoveFileMessage info = (RemoveFileMessage)o;
        info.setByteValue((byte[])tightUnmarshalByteArray(dataIn, bs));
        info.setForce(bs.readBoolean());
        info.setProducerId((ProducerId) tightUnmarsalNestedObject(wireFormat, dataIn, bs));
    }

    /**
     * Write the booleans that this object uses to a BooleanStream
     */
    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        RemoveFileMessage info = (RemoveFileMessage)o;

        int rc = super.tightMarshal1(wireFormat, o, bs);
        rc += tightMarshalByteArray1(info.getByteValue(), bs);
        bs.writeBoolean(info.isForce());
        rc += tightMarshalNestedObject1(wireFormat, (DataStructure) info.getProducerId(), bs);
        // The force flag lives in the boolean stream and adds no data bytes.
        return rc + 0;
    }

    /**
     * Write a object instance to data output stream
     *
     * @param o the instance to be marshaled
     * @param dataOut the output stream
     * @throws IOException thrown if an error occurs
     */
    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs) throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);

        RemoveFileMessage info = (RemoveFileMessage)o;
        tightMarshalByteArray2(info.getByteValue(), dataOut, bs);
        // Skips the force bit recorded in tightMarshal1, so the stream stays aligned for the
        // producer id written next.
        bs.readBoolean();
        tightMarshalNestedObject2(wireFormat, (DataStructure) info.getProducerId(), dataOut, bs);
    }

    /**
     * Un-marshal an object instance from the data input stream
     *
     * @param o the object to un-marshal
     * @param dataIn the data input stream to build the object from
     * @throws IOException
     */
    public void looseUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn) throws IOException {
        super.looseUnmarshal(wireFormat, o, dataIn);

        RemoveFileMessage info = (RemoveFileMessage)o;
        info.setByteValue((byte[])looseUnmarshalByteArray(dataIn));
        // In the loose form the force flag is a whole byte, read inline between the byte array and
        // the producer id.
        info.setForce(dataIn.readBoolean());
        info.setProducerId((ProducerId) looseUnmarsalNestedObject(wireFormat, dataIn));
    }

    /**
     * Write a object instance to data output stream
     */
    public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
        RemoveFileMessage info = (RemoveFileMessage)o;

        super.looseMarshal(wireFormat, o, dataOut);
        looseMarshalByteArray(wireFormat, info.getByteValue(), dataOut);
        dataOut.writeBoolean(info.isForce());
        looseMarshalNestedObject(wireFormat, (DataStructure) info.getProducerId(), dataOut);
    }
}
