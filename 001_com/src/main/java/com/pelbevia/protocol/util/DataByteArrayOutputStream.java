package com.pelbevia.protocol.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutput that writes into a growing byte array which can be reused (restart) and read back
 * without copying (toByteSequence).
 */
public class DataByteArrayOutputStream extends DataOutputStream {

    public DataByteArrayOutputStream() {
        this(1024);
    }

    public DataByteArrayOutputStream(int size) {
        super(new Buffer(size));
    }

    /**
     * Forgets what was written; the array is kept for the next use.
     */
    public void restart() {
        ((Buffer) out).reset();
        written = 0;
    }

    /**
     * @return the bytes written since the last restart
     */
    public ByteSequence toByteSequence() {
        Buffer buffer = (Buffer) out;
        return new ByteSequence(buffer.getData(), 0, buffer.size());
    }

    private static class Buffer extends ByteArrayOutputStream {
        Buffer(int size) {
            super(size);
        }

        byte[] getData() {
            return buf;
        }
    }
}
