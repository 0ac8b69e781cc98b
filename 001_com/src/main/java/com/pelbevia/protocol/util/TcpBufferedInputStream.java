package com.pelbevia.protocol.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers the reads from a socket stream and counts the bytes handed to the reader.
 * Not thread safe: one reader thread per connection.
 */
public class TcpBufferedInputStream extends FilterInputStream {

    private final byte[] buffer;
    private int count;
    private int position;
    private long totalCount;

    public TcpBufferedInputStream(InputStream in, int size) {
        super(in);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buffer = new byte[size];
    }

    private int fill() throws IOException {
        position = 0;
        count = 0;
        int n = in.read(buffer, 0, buffer.length);
        if (n > 0) {
            count = n;
        }
        return n;
    }

    public int read() throws IOException {
        if (position >= count && fill() <= 0) {
            return -1;
        }
        totalCount++;
        return buffer[position++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int available = count - position;
        if (available <= 0) {
            if (len >= buffer.length) {
                // a large read goes straight to the socket
                int n = in.read(b, off, len);
                if (n > 0) {
                    totalCount += n;
                }
                return n;
            }
            if (fill() <= 0) {
                return -1;
            }
            available = count;
        }
        int n = Math.min(available, len);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        totalCount += n;
        return n;
    }

    /**
     * @return the number of bytes read so far
     */
    public long getTotalCount() {
        return totalCount;
    }
}
