package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.DataStreamMarshaller;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Base of the version 3 marshallers: no fields of its own, and the encodings of the field kinds.
 * long: 2 booleans telling 0, 2, 4 or 8 bytes. String: 1 boolean (not null), then writeUTF.
 * byte[]: 1 boolean (not null), int length, the bytes. Nested (and cached) object: 1 boolean
 * (not null), type byte, the object's own fields. Array: 1 boolean (not null), short count, nested objects.
 */
public abstract class BaseDataStreamMarshaller implements DataStreamMarshaller {

    public abstract byte getDataStructureType();

    public abstract DataStructure createObject();

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        return 0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
    }

    public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
    }

    public void looseUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn) throws IOException {
    }

    protected int tightMarshalLong1(OpenWireFormat wireFormat, long o, BooleanStream bs) throws IOException {
        if (o == 0) {
            bs.writeBoolean(false);
            bs.writeBoolean(false);
            return 0;
        } else if ((o & 0xFFFFFFFFFFFF0000L) == 0) {
            bs.writeBoolean(false);
            bs.writeBoolean(true);
            return 2;
        } else if ((o & 0xFFFFFFFF00000000L) == 0) {
            bs.writeBoolean(true);
            bs.writeBoolean(false);
            return 4;
        } else {
            bs.writeBoolean(true);
            bs.writeBoolean(true);
            return 8;
        }
    }

    protected void tightMarshalLong2(OpenWireFormat wireFormat, long o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        if (bs.readBoolean()) {
            if (bs.readBoolean()) {
                dataOut.writeLong(o);
            } else {
                dataOut.writeInt((int) o);
            }
        } else if (bs.readBoolean()) {
            dataOut.writeShort((int) o);
        }
    }

    protected long tightUnmarshalLong(OpenWireFormat wireFormat, DataInput dataIn, BooleanStream bs)
            throws IOException {
        if (bs.readBoolean()) {
            if (bs.readBoolean()) {
                return dataIn.readLong();
            }
            return dataIn.readInt() & 0xFFFFFFFFL;
        } else if (bs.readBoolean()) {
            return dataIn.readUnsignedShort();
        }
        return 0;
    }

    protected void looseMarshalLong(OpenWireFormat wireFormat, long o, DataOutput dataOut) throws IOException {
        dataOut.writeLong(o);
    }

    protected long looseUnmarshalLong(OpenWireFormat wireFormat, DataInput dataIn) throws IOException {
        return dataIn.readLong();
    }

    protected int tightMarshalString1(String value, BooleanStream bs) throws IOException {
        bs.writeBoolean(value != null);
        if (value == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                length++;
            } else if (c > 0x07FF) {
                length += 3;
            } else {
                length += 2;
            }
        }
        if (length > 0xFFFF) {
            throw new UTFDataFormatException("String of " + length + " encoded bytes is too long");
        }
        return length + 2;
    }

    protected void tightMarshalString2(String value, DataOutput dataOut, BooleanStream bs) throws IOException {
        if (bs.readBoolean()) {
            dataOut.writeUTF(value);
        }
    }

    protected String tightUnmarshalString(DataInput dataIn, BooleanStream bs) throws IOException {
        return bs.readBoolean() ? dataIn.readUTF() : null;
    }

    protected void looseMarshalString(String value, DataOutput dataOut) throws IOException {
        dataOut.writeBoolean(value != null);
        if (value != null) {
            dataOut.writeUTF(value);
        }
    }

    protected String looseUnmarshalString(DataInput dataIn) throws IOException {
        return dataIn.readBoolean() ? dataIn.readUTF() : null;
    }

    protected int tightMarshalByteArray1(byte[] data, BooleanStream bs) throws IOException {
        bs.writeBoolean(data != null);
        return data == null ? 0 : data.length + 4;
    }

    protected void tightMarshalByteArray2(byte[] data, DataOutput dataOut, BooleanStream bs) throws IOException {
        if (bs.readBoolean()) {
            dataOut.writeInt(data.length);
            dataOut.write(data);
        }
    }

    protected byte[] tightUnmarshalByteArray(DataInput dataIn, BooleanStream bs) throws IOException {
        return bs.readBoolean() ? readByteArray(dataIn) : null;
    }

    protected void looseMarshalByteArray(OpenWireFormat wireFormat, byte[] data, DataOutput dataOut)
            throws IOException {
        dataOut.writeBoolean(data != null);
        if (data != null) {
            dataOut.writeInt(data.length);
            dataOut.write(data);
        }
    }

    protected byte[] looseUnmarshalByteArray(DataInput dataIn) throws IOException {
        return dataIn.readBoolean() ? readByteArray(dataIn) : null;
    }

    private static byte[] readByteArray(DataInput dataIn) throws IOException {
        int size = dataIn.readInt();
        if (size < 0 || size > OpenWireFormat.MAX_FRAME_SIZE) {
            throw new IOException("Bad byte array length: " + size);
        }
        byte[] data = new byte[size];
        dataIn.readFully(data);
        return data;
    }

    protected int tightMarshalNestedObject1(OpenWireFormat wireFormat, DataStructure o, BooleanStream bs)
            throws IOException {
        bs.writeBoolean(o != null);
        if (o == null) {
            return 0;
        }
        return 1 + wireFormat.getMarshaller(o.getDataStructureType()).tightMarshal1(wireFormat, o, bs);
    }

    protected void tightMarshalNestedObject2(OpenWireFormat wireFormat, DataStructure o, DataOutput dataOut,
            BooleanStream bs) throws IOException {
        if (bs.readBoolean()) {
            byte type = o.getDataStructureType();
            dataOut.writeByte(type);
            wireFormat.getMarshaller(type).tightMarshal2(wireFormat, o, dataOut, bs);
        }
    }

    protected DataStructure tightUnmarsalNestedObject(OpenWireFormat wireFormat, DataInput dataIn, BooleanStream bs)
            throws IOException {
        if (!bs.readBoolean()) {
            return null;
        }
        DataStreamMarshaller dsm = wireFormat.getMarshaller(dataIn.readByte());
        DataStructure data = dsm.createObject();
        dsm.tightUnmarshal(wireFormat, data, dataIn, bs);
        return data;
    }

    protected void looseMarshalNestedObject(OpenWireFormat wireFormat, DataStructure o, DataOutput dataOut)
            throws IOException {
        dataOut.writeBoolean(o != null);
        if (o != null) {
            byte type = o.getDataStructureType();
            dataOut.writeByte(type);
            wireFormat.getMarshaller(type).looseMarshal(wireFormat, o, dataOut);
        }
    }

    protected DataStructure looseUnmarsalNestedObject(OpenWireFormat wireFormat, DataInput dataIn)
            throws IOException {
        if (!dataIn.readBoolean()) {
            return null;
        }
        DataStreamMarshaller dsm = wireFormat.getMarshaller(dataIn.readByte());
        DataStructure data = dsm.createObject();
        dsm.looseUnmarshal(wireFormat, data, dataIn);
        return data;
    }

    // Cached objects are written as nested ones: this format keeps no cache.

    protected int tightMarshalCachedObject1(OpenWireFormat wireFormat, DataStructure o, BooleanStream bs)
            throws IOException {
        return tightMarshalNestedObject1(wireFormat, o, bs);
    }

    protected void tightMarshalCachedObject2(OpenWireFormat wireFormat, DataStructure o, DataOutput dataOut,
            BooleanStream bs) throws IOException {
        tightMarshalNestedObject2(wireFormat, o, dataOut, bs);
    }

    protected DataStructure tightUnmarsalCachedObject(OpenWireFormat wireFormat, DataInput dataIn, BooleanStream bs)
            throws IOException {
        return tightUnmarsalNestedObject(wireFormat, dataIn, bs);
    }

    protected void looseMarshalCachedObject(OpenWireFormat wireFormat, DataStructure o, DataOutput dataOut)
            throws IOException {
        looseMarshalNestedObject(wireFormat, o, dataOut);
    }

    protected DataStructure looseUnmarsalCachedObject(OpenWireFormat wireFormat, DataInput dataIn)
            throws IOException {
        return looseUnmarsalNestedObject(wireFormat, dataIn);
    }

    protected int tightMarshalObjectArray1(OpenWireFormat wireFormat, DataStructure[] objects, BooleanStream bs)
            throws IOException {
        bs.writeBoolean(objects != null);
        if (objects == null) {
            return 0;
        }
        int rc = 2;
        for (int i = 0; i < objects.length; i++) {
            rc += tightMarshalNestedObject1(wireFormat, objects[i], bs);
        }
        return rc;
    }

    protected void tightMarshalObjectArray2(OpenWireFormat wireFormat, DataStructure[] objects, DataOutput dataOut,
            BooleanStream bs) throws IOException {
        if (bs.readBoolean()) {
            dataOut.writeShort(objects.length);
            for (int i = 0; i < objects.length; i++) {
                tightMarshalNestedObject2(wireFormat, objects[i], dataOut, bs);
            }
        }
    }

    protected void looseMarshalObjectArray(OpenWireFormat wireFormat, DataStructure[] objects, DataOutput dataOut)
            throws IOException {
        dataOut.writeBoolean(objects != null);
        if (objects != null) {
            dataOut.writeShort(objects.length);
            for (int i = 0; i < objects.length; i++) {
                looseMarshalNestedObject(wireFormat, objects[i], dataOut);
            }
        }
    }
}
