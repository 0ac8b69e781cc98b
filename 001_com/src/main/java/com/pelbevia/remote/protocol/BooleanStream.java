package com.pelbevia.remote.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The booleans of one frame, packed eight to a byte and sent ahead of the frame body.
 * While a command is measured (tightMarshal1) its booleans are written here; marshal() puts them
 * on the wire and rewinds, so that tightMarshal2 reads them back in the same order. On the
 * receiving side unmarshal() loads the booleans that tightUnmarshal then reads.
 */
public final class BooleanStream {

    private byte[] data = new byte[32];
    private int limit;
    private int arrayPos;
    private int bitPos;

    public void writeBoolean(boolean value) {
        if (bitPos == 0) {
            if (limit == data.length) {
                byte[] bigger = new byte[data.length * 2];
                System.arraycopy(data, 0, bigger, 0, limit);
                data = bigger;
            }
            data[limit++] = 0;
        }
        if (value) {
            data[arrayPos] |= (byte) (1 << bitPos);
        }
        next();
    }

    public boolean readBoolean() throws IOException {
        if (arrayPos >= limit) {
            throw new IOException("No boolean left in the boolean stream");
        }
        boolean value = ((data[arrayPos] >> bitPos) & 1) != 0;
        next();
        return value;
    }

    private void next() {
        if (++bitPos == 8) {
            bitPos = 0;
            arrayPos++;
        }
    }

    /**
     * @return the bytes marshal() writes: a 1 to 3 byte count, then the packed booleans
     */
    public int marshalledSize() {
        if (limit < 64) {
            return 1 + limit;
        } else if (limit < 256) {
            return 2 + limit;
        } else {
            return 3 + limit;
        }
    }

    public void marshal(DataOutput dataOut) throws IOException {
        if (limit < 64) {
            dataOut.writeByte(limit);
        } else if (limit < 256) {
            dataOut.writeByte(0xC0);
            dataOut.writeByte(limit);
        } else {
            dataOut.writeByte(0x80);
            dataOut.writeShort(limit);
        }
        dataOut.write(data, 0, limit);
        rewind();
    }

    public void unmarshal(DataInput dataIn) throws IOException {
        int size = dataIn.readUnsignedByte();
        if (size == 0xC0) {
            size = dataIn.readUnsignedByte();
        } else if (size == 0x80) {
            size = dataIn.readUnsignedShort();
        }
        if (data.length < size) {
            data = new byte[size];
        }
        dataIn.readFully(data, 0, size);
        limit = size;
        rewind();
    }

    private void rewind() {
        arrayPos = 0;
        bitPos = 0;
    }
}
