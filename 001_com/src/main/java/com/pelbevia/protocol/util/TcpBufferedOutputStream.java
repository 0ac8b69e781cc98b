package com.pelbevia.protocol.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers the writes to a socket stream until flush (or a full buffer) and counts the bytes written.
 */
public class TcpBufferedOutputStream extends FilterOutputStream {

    private final byte[] buffer;
    private int count;
    private long totalCount;

    public TcpBufferedOutputStream(OutputStream out, int size) {
        super(out);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buffer = new byte[size];
    }

    public void write(int b) throws IOException {
        if (count == buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (byte) b;
        totalCount++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= buffer.length) {
            // a large write goes straight to the socket
            flushBuffer();
            out.write(b, off, len);
        } else {
            if (len > buffer.length - count) {
                flushBuffer();
            }
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        }
        totalCount += len;
    }

    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * @return the number of bytes written so far
     */
    public long getTotalCount() {
        return totalCount;
    }
}
