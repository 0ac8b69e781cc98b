package com.pelbevia.tmqi.util;

import java.io.ByteArrayInputStream;

/**
 * Reads the tuple fields written by TupleOutput. Reading past the end of the data throws
 * IndexOutOfBoundsException, which is how the callers detect the end of a record list.
 */
public class TupleInput extends ByteArrayInputStream
{
    public TupleInput(byte[] buffer)
    {
        super(buffer);
    }

    public TupleInput(byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
    }

    public long readLong()
    {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | readByteOrFail();
        }
        return v ^ 0x8000000000000000L;
    }

    public boolean readBoolean()
    {
        return readByteOrFail() != 0;
    }

    /** Reads a string, or null if the null marker is next. */
    public String readString()
    {
        int c = readByteOrFail();
        if (c == TupleOutput.NULL_STRING) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        while (c != 0) {
            if ((c & 0x80) == 0) {
                sb.append((char) c);
            } else if ((c & 0xE0) == 0xC0) {
                sb.append((char) (((c & 0x1F) << 6) | (readByteOrFail() & 0x3F)));
            } else {
                int c2 = readByteOrFail();
                int c3 = readByteOrFail();
                sb.append((char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F)));
            }
            c = readByteOrFail();
        }
        return sb.toString();
    }

    private int readByteOrFail()
    {
        int c = read();
        if (c < 0) {
            throw new IndexOutOfBoundsException("End of tuple data");
        }
        return c;
    }
}
