// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The HTTP tunnel endpoint of the stand-in (path /tunnel), the server side of the client's
 * HttpTunnelConnection. Each tunnel connection (POST ?op=open, answered with its id) is a loopback TCP
 * connection to the server's own port, so it is served as any TCP connection (JNDI or JMS by its first
 * bytes). POST ?op=send&id= writes the body to it; GET ?op=recv&id= answers the bytes the server has
 * written, waiting up to RECV_WAIT ms (empty: none yet; 410 once the server has closed it);
 * POST ?op=close&id= closes it.
 */
public class HttpTunnelEndpoint implements HttpHandler {

    static Logger logger = LoggerFactory.getLogger(HttpTunnelEndpoint.class);

    /** How long a recv waits for bytes (ms), well below the clients' read timeouts (10 s for JNDI). */
    static final int RECV_WAIT = 1000;

    private static final int RECV_MAX = 64 * 1024;

    private final HttpServer http;
    private final ExecutorService executor;
    private final int serverPort;
    /** id -> Socket */
    private final Map tunnels = new HashMap();
    private int lastId;

    /** Listens for tunnel requests on httpPort; each tunnel connects to 127.0.0.1:serverPort. */
    public HttpTunnelEndpoint(int httpPort, int serverPort) throws IOException {
        this.serverPort = serverPort;
        // answers leave at once (else each waits for the client's delayed acknowledgement of its headers)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/tunnel", this);
        // a recv waits: each request gets its own thread
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in http tunnel");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.start();
        logger.info("stand-in HTTP tunnel endpoint: http://127.0.0.1:{}/tunnel", new Integer(httpPort));
    }

    /** Stops listening and closes every tunnel connection. */
    public void stop() {
        http.stop(0);
        List open;
        synchronized (tunnels) {
            open = new ArrayList(tunnels.values());
            tunnels.clear();
        }
        for (Iterator it = open.iterator(); it.hasNext(); ) {
            close((Socket) it.next());
        }
        executor.shutdown();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            Map query = new HashMap();
            String raw = ex.getRequestURI().getRawQuery();
            String[] pairs = raw == null ? new String[0] : raw.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    query.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
            byte[] body = readAll(ex.getRequestBody());
            String op = (String) query.get("op");
            String id = (String) query.get("id");
            if ("open".equals(op)) {
                reply(ex, 200, open().getBytes("US-ASCII"));
                return;
            }
            Socket socket;
            synchronized (tunnels) {
                socket = (Socket) tunnels.get(id);
            }
            if (socket == null) {
                reply(ex, 410, null);
            } else if ("send".equals(op)) {
                try {
                    socket.getOutputStream().write(body);
                    socket.getOutputStream().flush();
                    reply(ex, 200, null);
                } catch (IOException e) {
                    logger.debug("tunnel " + id + ": send failed", e);
                    forget(id);
                    reply(ex, 410, null);
                }
            } else if ("recv".equals(op)) {
                byte[] data = receive(socket);
                if (data == null) {
                    forget(id);
                    reply(ex, 410, null);
                } else {
                    reply(ex, 200, data);
                }
            } else if ("close".equals(op)) {
                forget(id);
                reply(ex, 200, null);
            } else {
                reply(ex, 400, null);
            }
        } finally {
            ex.close();
        }
    }

    private String open() throws IOException {
        Socket socket = new Socket("127.0.0.1", serverPort);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(RECV_WAIT);
        String id;
        synchronized (tunnels) {
            id = "t" + (++lastId);
            tunnels.put(id, socket);
        }
        logger.debug("tunnel {} opened to port {}", id, new Integer(serverPort));
        return id;
    }

    /** The bytes the server has written (empty when none came in RECV_WAIT ms); null once it has closed. */
    private static byte[] receive(Socket socket) {
        byte[] buf = new byte[RECV_MAX];
        try {
            InputStream in = socket.getInputStream();
            int n = in.read(buf);
            if (n < 0) {
                return null;
            }
            while (n < buf.length && in.available() > 0) {
                int more = in.read(buf, n, Math.min(in.available(), buf.length - n));
                if (more < 0) {
                    break;
                }
                n += more;
            }
            byte[] data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
            return data;
        } catch (SocketTimeoutException e) {
            return new byte[0];
        } catch (IOException e) {
            logger.debug("tunnel recv failed", e);
            return null;
        }
    }

    private void forget(String id) {
        Socket socket;
        synchronized (tunnels) {
            socket = (Socket) tunnels.remove(id);
        }
        if (socket != null) {
            logger.debug("tunnel {} closed", id);
            close(socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            logger.debug("closing tunnel socket", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        int length = body == null ? 0 : body.length;
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        if (length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
