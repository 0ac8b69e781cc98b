package com.pelbevia.jms.transport.httptunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.StandIns;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.HttpTunnelEndpoint;

/**
 * The rules of the tunnel's client end, through the stand-in's tunnel endpoint to a server that sends back
 * every byte it gets: bytes split over several HTTP exchanges, a read that waits for data, and a connection
 * closed from either side.
 */
public class HttpTunnelSocketTest {

    private ServerSocket echo;
    private volatile Socket served;
    private final CountDownLatch servedEnded = new CountDownLatch(1);
    private HttpTunnelEndpoint endpoint;
    private String url;

    @Before
    public void start() throws IOException {
        echo = new ServerSocket(0);
        Thread t = new Thread() {
            public void run() {
                try {
                    served = echo.accept();
                    InputStream in = served.getInputStream();
                    OutputStream out = served.getOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    // closed by the test
                }
                servedEnded.countDown();
            }
        };
        t.setDaemon(true);
        t.start();
        int httpPort = StandIns.freePort();
        endpoint = new HttpTunnelEndpoint(httpPort, echo.getLocalPort());
        url = "http://127.0.0.1:" + httpPort + "/tunnel";
    }

    @After
    public void stop() throws IOException {
        endpoint.stop();
        echo.close();
    }

    @Test(timeout = 30000)
    public void bytesBeyondOneExchangeGoRoundTrip() throws IOException {
        // The address already carries a query: the endpoint must still see op and id.
        HttpTunnelSocket socket = new HttpTunnelSocket(url + "?route=jms");
        socket.setConnectionTimeout(Integer.valueOf(10000));
        // more than the client sends and the endpoint answers in one exchange (64 KB each)
        byte[] sent = new byte[150000];
        new Random(7).nextBytes(sent);
        // No flush, as SocketNamingContext writes a request and then reads its reply.
        socket.getOutputStream().write(sent);
        byte[] received = new byte[sent.length];
        new DataInputStream(socket.getInputStream()).readFully(received);
        assertArrayEquals(sent, received);
        socket.close();
    }

    @Test(timeout = 30000)
    public void aReadWaitsForDataUntilTheTimeout() throws Exception {
        final HttpTunnelSocket socket = new HttpTunnelSocket(url);
        Thread writer = new Thread() {
            public void run() {
                try {
                    // longer than one recv of the endpoint waits (1 s)
                    Thread.sleep(1500);
                    socket.getOutputStream().write(42);
                    socket.getOutputStream().flush();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        writer.start();
        assertEquals(42, socket.getInputStream().read());
        writer.join();
        socket.setConnectionTimeout(Integer.valueOf(300));
        try {
            socket.getInputStream().read();
            fail("a read with no data did not time out");
        } catch (SocketTimeoutException e) {
            // no byte came in time
        }
        socket.close();
    }

    @Test(timeout = 30000)
    public void theServerClosing() throws Exception {
        HttpTunnelSocket socket = new HttpTunnelSocket(url);
        OutputStream out = socket.getOutputStream();
        out.write(new byte[] {1, 2, 3});
        out.flush();
        InputStream in = socket.getInputStream();
        byte[] received = new byte[3];
        new DataInputStream(in).readFully(received);
        served.close();
        assertEquals(-1, in.read());
        out.write(4);
        try {
            out.flush();
            fail("sent on a connection the server has closed");
        } catch (IOException e) {
            // the endpoint no longer knows the connection
        }
    }

    @Test(timeout = 30000)
    public void theClientClosing() throws Exception {
        HttpTunnelSocket socket = new HttpTunnelSocket(url);
        socket.getOutputStream().write(new byte[] {1, 2, 3});
        socket.close();
        assertTrue(servedEnded.await(10, TimeUnit.SECONDS));
        assertEquals(-1, socket.getInputStream().read());
        try {
            socket.getOutputStream().write(4);
            fail("wrote on a closed connection");
        } catch (IOException e) {
            // closed
        }
    }
}
