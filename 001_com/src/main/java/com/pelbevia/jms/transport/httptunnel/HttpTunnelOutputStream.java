package com.pelbevia.jms.transport.httptunnel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream over an HttpTunnelConnection: written bytes are sent at flush.
 */
public class HttpTunnelOutputStream extends OutputStream {
    private HttpTunnelConnection conn;

    private byte[] singlebyte = new byte[1];

    protected HttpTunnelOutputStream(HttpTunnelConnection conn) {
        this.conn = conn;
    }

    public synchronized void write(int b) throws IOException {
        singlebyte[0] = (byte) b;
        conn.writeData(singlebyte, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        conn.writeData(b, off, len);
    }

    public void flush() throws IOException {
        conn.flush();
    }

    /**
     * Sends what is left; the connection stays open (HttpTunnelSocket.close closes it).
     */
    public void close() throws IOException {
        conn.flush();
    }
}
