package com.pelbevia.jms.transport.httptunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpTunnelSocketTest {

    /** Most bytes the echo endpoint returns to one recv, so that a long reply takes several. */
    private static final int RECV_CHUNK = 1000;

    private HttpServer server;
    private EchoEndpoint endpoint;
    private String url;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint = new EchoEndpoint();
        server.createContext("/tunnel", endpoint);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tunnel";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void bytesGoRoundTripInSeveralReads() throws IOException {
        // The address already carries a query: the endpoint must still see op and id.
        HttpTunnelSocket socket = new HttpTunnelSocket(url + "?route=jms");
        socket.setConnectionTimeout(Integer.valueOf(10000));
        byte[] sent = new byte[5 * RECV_CHUNK + 17];
        new Random(7).nextBytes(sent);
        // No flush, as SocketNamingContext writes a request and then reads its reply.
        socket.getOutputStream().write(sent);
        byte[] received = new byte[sent.length];
        new DataInputStream(socket.getInputStream()).readFully(received);
        assertArrayEquals(sent, received);
        assertTrue(endpoint.recvCount.get() > 5);
        socket.close();
    }

    @Test
    public void readEndsAfterServerClose() throws IOException {
        HttpTunnelSocket socket = new HttpTunnelSocket(url);
        OutputStream out = socket.getOutputStream();
        out.write(new byte[] {1, 2, 3});
        out.flush();
        endpoint.closeFromServer();
        InputStream in = socket.getInputStream();
        byte[] received = new byte[3];
        new DataInputStream(in).readFully(received);
        assertArrayEquals(new byte[] {1, 2, 3}, received);
        assertEquals(-1, in.read());
        socket.close();
        assertTrue(endpoint.sessions.isEmpty());
    }

    /** A tunnel endpoint that sends back every byte a client sends. */
    private static class EchoEndpoint implements HttpHandler {
        final Map<String, Session> sessions = new HashMap<String, Session>();
        final AtomicInteger recvCount = new AtomicInteger();
        private int lastId = 0;

        private static class Session {
            ByteArrayOutputStream toClient = new ByteArrayOutputStream();
            boolean closed;
        }

        synchronized void closeFromServer() {
            for (Session s : sessions.values()) {
                s.closed = true;
            }
        }

        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            String op = query.get("op");
            byte[] reply = new byte[0];
            int code = 200;
            synchronized (this) {
                Session s = sessions.get(query.get("id"));
                if ("open".equals(op)) {
                    String id = "c" + (++lastId);
                    sessions.put(id, new Session());
                    reply = id.getBytes("US-ASCII");
                } else if (s == null) {
                    code = 410;
                } else if ("send".equals(op)) {
                    s.toClient.write(body.toByteArray());
                } else if ("recv".equals(op)) {
                    recvCount.incrementAndGet();
                    byte[] all = s.toClient.toByteArray();
                    if (all.length == 0 && s.closed) {
                        code = 410;
                    } else {
                        int n = Math.min(all.length, RECV_CHUNK);
                        reply = new byte[n];
                        System.arraycopy(all, 0, reply, 0, n);
                        s.toClient.reset();
                        s.toClient.write(all, n, all.length - n);
                    }
                } else if ("close".equals(op)) {
                    sessions.remove(query.get("id"));
                } else {
                    code = 400;
                }
            }
            ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        }
    }
}
