package com.pelbevia.tmqi.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that starts on a given array and lets its buffer be read and patched
 * in place (getBuf, getCount). The array is replaced by a larger one when it fills up.
 */
public class JMQByteArrayOutputStream extends ByteArrayOutputStream {

    public JMQByteArrayOutputStream(byte[] buf) {
        super(0);
        this.buf = buf;
    }

    /**
     * @return the buffer itself (not a copy); its first getCount() bytes are the data
     */
    public byte[] getBuf() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
