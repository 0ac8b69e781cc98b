package com.pelbevia.jms.transport.httptunnel;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One bidirectional byte stream carried over plain HTTP requests to a tunnel endpoint:
 * POST ?op=open (the reply body is the connection id), POST ?op=send&id= (the bytes as body),
 * GET ?op=recv&id= (the bytes the server has; empty: nothing yet; 410: the server side has
 * closed) and POST ?op=close&id=. Written bytes are kept until flush, or until the client
 * waits for bytes to read.
 */
public class HttpTunnelConnection {
    private static Logger logger = LoggerFactory.getLogger(HttpTunnelConnection.class);

    // Written bytes beyond this size are sent without waiting for a flush.
    private static final int MAX_PENDING = 65536;

    private final String url;
    private final String id;
    private volatile int timeout = 0;
    private volatile boolean closed = false;

    // Bytes written and not yet sent.
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    // Bytes received and not yet read.
    private byte[] inBuf = new byte[0];
    private int inPos = 0;
    private boolean endOfStream = false;

    /**
     * Opens a connection through the tunnel endpoint at url.
     */
    public HttpTunnelConnection(String url) throws IOException {
        this.url = url;
        HttpURLConnection http = request("open", null, "POST", null);
        byte[] body = readBody(http);
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP tunnel " + url + ": open answered " + http.getResponseCode());
        }
        id = new String(body, "US-ASCII").trim();
        logger.debug("HTTP tunnel connection {} opened at {}", id, url);
    }

    /**
     * Sets how long (ms) a read waits for bytes before it fails, and the connect timeout of
     * the requests; 0 waits for ever.
     */
    public void setConnectionTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int readData(byte[] b) throws IOException {
        return readData(b, 0, b.length);
    }

    /**
     * Reads up to len bytes into b at off (skips them when b is null), waiting until at least
     * one byte has come.
     *
     * @return the number of bytes read or skipped; 0 at the end of the stream
     */
    public synchronized int readData(byte[] b, int off, int len) throws IOException {
        flush();
        long start = System.currentTimeMillis();
        while (inPos == inBuf.length) {
            if (endOfStream || closed) {
                return 0;
            }
            if (timeout > 0 && System.currentTimeMillis() - start >= timeout) {
                throw new SocketTimeoutException("HTTP tunnel " + id + ": no data for " + timeout + " ms");
            }
            receive();
        }
        int n = Math.min(len, inBuf.length - inPos);
        if (b != null) {
            System.arraycopy(inBuf, inPos, b, off, n);
        }
        inPos += n;
        return n;
    }

    /**
     * Returns the number of received bytes that can be read without a request.
     */
    public synchronized int available() {
        return inBuf.length - inPos;
    }

    /**
     * Keeps bytes to send; they are sent at the next flush (or at once when many are kept).
     */
    public void writeData(byte[] b, int off, int len) throws IOException {
        synchronized (pending) {
            if (closed) {
                throw new IOException("HTTP tunnel " + id + " is closed");
            }
            pending.write(b, off, len);
            if (pending.size() >= MAX_PENDING) {
                flush();
            }
        }
    }

    /**
     * Sends the bytes kept by writeData.
     */
    public void flush() throws IOException {
        synchronized (pending) {
            if (pending.size() == 0) {
                return;
            }
            if (closed) {
                throw new IOException("HTTP tunnel " + id + " is closed");
            }
            HttpURLConnection http = request("send", id, "POST", pending.toByteArray());
            readBody(http);
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP tunnel " + id + ": send answered " + http.getResponseCode());
            }
            pending.reset();
        }
    }

    /**
     * Closes the connection; later reads find the end of the stream.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            flush();
        } finally {
            closed = true;
            HttpURLConnection http = request("close", id, "POST", null);
            readBody(http);
            logger.debug("HTTP tunnel connection {} closed, answer {}", id, http.getResponseCode());
        }
    }

    /**
     * Asks the server once for the bytes it has for this client.
     */
    private void receive() throws IOException {
        HttpURLConnection http = request("recv", id, "GET", null);
        byte[] body = readBody(http);
        int code = http.getResponseCode();
        if (code == HttpURLConnection.HTTP_GONE) {
            logger.debug("HTTP tunnel connection {} closed by the server", id);
            endOfStream = true;
        } else if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP tunnel " + id + ": recv answered " + code);
        } else {
            inBuf = body;
            inPos = 0;
        }
    }

    private HttpURLConnection request(String op, String connId, String method, byte[] body)
            throws IOException {
        StringBuilder target = new StringBuilder(url);
        int q = url.indexOf('?');
        if (q < 0) {
            target.append('?');
        } else if (q != url.length() - 1 && !url.endsWith("&")) {
            target.append('&');
        }
        target.append("op=").append(op);
        if (connId != null) {
            target.append("&id=").append(URLEncoder.encode(connId, "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(target.toString()).openConnection();
        http.setRequestMethod(method);
        http.setUseCaches(false);
        http.setConnectTimeout(timeout);
        http.setReadTimeout(timeout);
        if ("POST".equals(method)) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] data = (body == null) ? new byte[0] : body;
            http.setFixedLengthStreamingMode(data.length);
            OutputStream out = http.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
        return http;
    }

    /**
     * Reads the whole body of the reply (of an error reply too, so that the HTTP connection
     * can be used again).
     */
    private static byte[] readBody(HttpURLConnection http) throws IOException {
        InputStream in = (http.getResponseCode() < 400) ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in == null) {
            return body.toByteArray();
        }
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return body.toByteArray();
    }
}
