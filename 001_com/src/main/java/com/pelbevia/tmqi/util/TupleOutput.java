package com.pelbevia.tmqi.util;

import java.io.ByteArrayOutputStream;

/**
 * A buffer of tuple fields (the acknowledgement records of the message id writers): longs in 8
 * bytes big-endian with the sign bit flipped, booleans in one byte, strings in modified UTF-8 ended
 * by a zero byte, a null string as the single byte 0xFF. TupleInput reads them back.
 */
public class TupleOutput extends ByteArrayOutputStream
{
    static final int NULL_STRING = 0xFF;

    public TupleOutput()
    {
        super();
    }

    public void writeLong(long value)
    {
        long v = value ^ 0x8000000000000000L;
        for (int shift = 56; shift >= 0; shift -= 8) {
            write((int) (v >>> shift) & 0xFF);
        }
    }

    public void writeBoolean(boolean value)
    {
        write(value ? 1 : 0);
    }

    public void writeString(String value)
    {
        if (value == null) {
            write(NULL_STRING);
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                write(c);
            } else if (c <= 0x07FF) {
                write(0xC0 | ((c >> 6) & 0x1F));
                write(0x80 | (c & 0x3F));
            } else {
                write(0xE0 | ((c >> 12) & 0x0F));
                write(0x80 | ((c >> 6) & 0x3F));
                write(0x80 | (c & 0x3F));
            }
        }
        write(0);
    }

    /** The buffer itself; its data starts at getBufferOffset() and is getBufferLength() bytes long. */
    public byte[] getBufferBytes()
    {
        return buf;
    }

    public int getBufferOffset()
    {
        return 0;
    }

    public int getBufferLength()
    {
        return count;
    }
}
