package com.pelbevia.jms.transport.httptunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A socket-like end of a byte stream carried over HTTP to a tunnel endpoint (an http:// JNDI
 * or broker address): the same frames as over TCP, through an HttpTunnelConnection.
 */
public class HttpTunnelSocket {
    private HttpTunnelConnection conn;
    private InputStream in;
    private OutputStream out;

    /**
     * Opens a tunnel connection to the endpoint at url (e.g. http://127.0.0.1:10080/tunnel).
     */
    public HttpTunnelSocket(String url) throws IOException {
        conn = new HttpTunnelConnection(url);
        in = new HttpTunnelInputStream(conn);
        out = new HttpTunnelOutputStream(conn);
    }

    /**
     * Sets how long (ms) a read waits for bytes before it fails with a SocketTimeoutException.
     */
    public void setConnectionTimeout(Integer timeout) {
        conn.setConnectionTimeout(timeout.intValue());
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        conn.close();
    }
}
