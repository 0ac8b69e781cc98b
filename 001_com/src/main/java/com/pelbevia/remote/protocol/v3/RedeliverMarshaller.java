package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.LongInfo;
import com.pelbevia.remote.protocol.command.Redeliver;
import com.pelbevia.remote.protocol.command.TransactionId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *
 * Marshalling code for Open Wire Format for Redeliver
 *
 */
public class RedeliverMarshaller extends BaseCommandMarshaller {

    /**
     * Return the type of Data Structure we marshal
     * @return short representation of the type data structure
     */
    public byte getDataStructureType() {
        // Type code 81 identifies Redeliver on the wire, and createObject must return the matching
        // Redeliver for it.
        return 81;
    }
    
    /**
     * @return a new object instance
     */
    public DataStructure createObject() {
        return new Redeliver();
    }

    /**
     * Un-marshal an object instance from the data input stream
     * @param o the object to un-marshal
     * @param dataIn the data input stream to build the object from
     * @throws IOException if any IO error occurs
     */
    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs) throws IOException {
        // The base command fields come first. Every read below must follow the order used by
        // tightMarshal1 and tightMarshal2, or later bits and bytes are misread.
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        Redeliver info = (Redeliver)o;
        // The redelivered flag is carried only in the boolean stream and takes no data bytes.
        info.setRedelivered(bs.readBoolean());
        info.setTransactionId((TransactionId)tightUnmarsalNestedObject(wireFormat, dataIn, bs));

        // A false presence bit leaves the array null. A true bit is followed by a signed short
        // count, so at most 32767 elements; a negative count makes the array allocation throw.
        if (bs.readBoolean()) {
            short size = dataIn.readShort();
            ConsumerId value[] = new ConsumerId[size];
            for( int i=0; i < size; i++ ) {
                value[i] =  (ConsumerId) tightUnmarsalNestedObject(wireFormat,dataIn, bs);
            }
            info.setConsumerId(value);
        }
        else {
            info.setConsumerId(null);
        }

        if (bs.readBoolean()) {
            short size = dataIn.readShort();
            LongInfo value[] = new LongInfo[size];
            for( int i=0; i < size; i++ ) {
                value[i] =  (LongInfo) tightUnmarsalNestedObject(wireFormat,dataIn, bs);
            }
            info.setSeqIds(value);
        }
        else {
            info.setSeqIds(null);
        }
    }


    /**
     * Write the booleans that this object uses to a BooleanStream
     */
    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        Redeliver info = (Redeliver)o;

        int rc = super.tightMarshal1(wireFormat, o, bs);
        bs.writeBoolean(info.isRedelivered());
        rc += tightMarshalNestedObject1(wireFormat, (DataStructure)info.getTransactionId(), bs);
        rc += tightMarshalObjectArray1(wireFormat, info.getConsumerId(), bs);
        rc += tightMarshalObjectArray1(wireFormat, info.getSeqIds(), bs);

        // Nothing fixed-size is added here. The redelivered flag lives in the boolean stream, so
        // only the nested objects and arrays add data bytes.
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
        Redeliver info = (Redeliver)o;
            
        // Consumes the redelivered bit written in tightMarshal1 so that the bits read by the
        // nested writers below stay aligned. The value itself needs no output.
        bs.readBoolean();
            tightMarshalNestedObject2(wireFormat, (DataStructure)info.getTransactionId(), dataOut, bs);
            tightMarshalObjectArray2(wireFormat, info.getConsumerId(), dataOut, bs);
            tightMarshalObjectArray2(wireFormat, info.getSeqIds(), dataOut, bs);
    }

    /**
     * Un-marshal an object instance from the data input stream
     * @param o the object to un-marshal
     * @param dataIn the data input stream to build the object from
     * @throws IOException if any IO error occurs
     */
    public void looseUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn) throws IOException {
        super.looseUnmarshal(wireFormat, o, dataIn);
        Redeliver info = (Redeliver)o;
        // The loose form has no boolean stream, so the flag and each presence marker are whole
        // bytes read inline from dataIn.
        info.setRedelivered(dataIn.readBoolean());
        info.setTransactionId((TransactionId) looseUnmarsalNestedObject(wireFormat, dataIn));

        if (dataIn.readBoolean()) {
            short size = dataIn.readShort();
            ConsumerId value[] = new ConsumerId[size];
            for( int i=0; i < size; i++ ) {
                value[i] = (ConsumerId) looseUnmarsalNestedObject(wireFormat, dataIn);
            }
            info.setConsumerId(value);
        }
        else {
            info.setConsumerId(null);
        }

        if (dataIn.readBoolean()) {
            short size = dataIn.readShort();
            LongInfo value[] = new LongInfo[size];
            for( int i=0; i < size; i++ ) {
                value[i] = (LongInfo) looseUnmarsalNestedObject(wireFormat, dataIn);
            }
            info.setSeqIds(value);
        }
        else {
            info.setSeqIds(null);
        }
    }


    /**
     * Write a object instance to data output stream
     */
    public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
        Redeliver info = (Redeliver)o;

        super.looseMarshal(wireFormat, o, dataOut);
        // Field order here must match looseUnmarshal exactly: flag, transaction id, consumer ids,
        // sequence ids.
        dataOut.writeBoolean(info.isRedelivered());
        looseMarshalNestedObject(wireFormat, (DataStructure)info.getTransactionId(), dataOut);
        looseMarshalObjectArray(wireFormat, info.getConsumerId(), dataOut);
        looseMarshalObjectArray(wireFormat, info.getSeqIds(), dataOut);

    }
}
