// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stand-in for the TongLINK/Q message server: one in-memory Broker and the front ends that reach
 * it, listening on one or more TCP ports. Started by main (ports from the system property stubs.ports,
 * default 7676,10024), or in-process: new StandInServer(ports).start(), stop().
 * A second instance (own store, other ports) is a second cluster member. JNDI requests on the same
 * ports are answered from the bindings file named by stubs.jndi (default stubs/jndi-bindings.properties).
 * With stubs.http.port set, an HTTP tunnel endpoint on that port carries connections to the first port.
 */
public class StandInServer {

    static Logger logger = LoggerFactory.getLogger(StandInServer.class);

    private final int[] ports;
    private final Broker broker;
    private final List serverSockets = new ArrayList();
    private final List listeners = new ArrayList();
    private final List connections = new ArrayList();
    private boolean stopped;
    private JndiBindings jndiBindings;
    private HttpTunnelEndpoint httpTunnel;
    private final FileStore fileStore = new FileStore();

    public StandInServer(int[] ports) {
        this.ports = ports;
        this.broker = new Broker("tlq" + ports[0]);
    }

    /** The files of the file messages being received, kept for a resumed send. */
    FileStore getFileStore() {
        return fileStore;
    }

    /** The queue manager (QCU) name the server reports. */
    public String getQueueManagerName() {
        return "qcu1";
    }

    /** Opens the ports and accepts connections on them in background threads. */
    public synchronized void start() throws IOException {
        jndiBindings = JndiBindings.read(System.getProperty("stubs.jndi", "stubs/jndi-bindings.properties"));
        try {
            for (int i = 0; i < ports.length; i++) {
                final ServerSocket ss = new ServerSocket(ports[i]);
                serverSockets.add(ss);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        accept(ss);
                    }
                }, "stand-in listener " + ports[i]);
                t.setDaemon(true);
                t.start();
                listeners.add(t);
            }
            // the HTTP tunnel endpoint (off unless stubs.http.port is set)
            String httpPort = System.getProperty("stubs.http.port");
            if (httpPort != null) {
                httpTunnel = new HttpTunnelEndpoint(Integer.parseInt(httpPort.trim()), ports[0]);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ports.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(ports[i]);
        }
        logger.info("stand-in server listening on {}", sb);
    }

    /** Closes the ports and every connection; the ports are free again when it returns. */
    public void stop() {
        List open;
        List closing;
        HttpTunnelEndpoint tunnel;
        synchronized (this) {
            stopped = true;
            tunnel = httpTunnel;
            httpTunnel = null;
            Iterator it = serverSockets.iterator();
            while (it.hasNext()) {
                try {
                    ((ServerSocket) it.next()).close();
                } catch (IOException e) {
                    logger.debug("closing listener", e);
                }
            }
            serverSockets.clear();
            open = new ArrayList(connections);
            closing = new ArrayList(listeners);
            listeners.clear();
        }
        if (tunnel != null) {
            tunnel.stop();
        }
        Iterator it = open.iterator();
        while (it.hasNext()) {
            ((FrontEnd) it.next()).close();
        }
        // a closed listener lets its port go only when its thread has left accept()
        for (it = closing.iterator(); it.hasNext(); ) {
            try {
                ((Thread) it.next()).join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void accept(ServerSocket ss) {
        while (true) {
            final Socket socket;
            try {
                socket = ss.accept();
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    logger.error("listener on " + ss.getLocalPort() + " failed", e);
                }
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    open(socket);
                }
            }, "stand-in " + ss.getLocalPort() + "<-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Serves a new connection: JNDI requests (they start with the magic Tong_JMS), the native-kernel stand-in
     * of the local route (magic TLQ_KRNL) or a JMS connection.
     */
    private void open(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream(), 8192);
            if (startsWith(in, JndiConnection.MAGIC)) {
                new JndiConnection(socket, in, jndiBindings).run();
                return;
            }
            FrontEnd c;
            if (startsWith(in, LocalConnection.MAGIC)) {
                c = new LocalConnection(this, broker, socket, in);
            } else {
                c = new RemoteConnection(this, broker, socket, in);
            }
            synchronized (this) {
                if (stopped) {
                    socket.close();
                    return;
                }
                connections.add(c);
            }
            c.run();
        } catch (IOException e) {
            logger.warn("connection from " + socket + " failed", e);
        }
    }

    /**
     * Tells whether a connection starts with the magic, reading no further than the first byte that
     * differs; the stream is reset to its start (it must support mark).
     */
    private static boolean startsWith(InputStream in, byte[] magic) throws IOException {
        in.mark(magic.length);
        try {
            for (int i = 0; i < magic.length; i++) {
                if (in.read() != magic[i]) {
                    return false;
                }
            }
            return true;
        } finally {
            in.reset();
        }
    }

    synchronized void removed(FrontEnd c) {
        connections.remove(c);
    }

    public static void main(String[] args) throws Exception {
        String[] names = System.getProperty("stubs.ports", "7676,10024").split(",");
        int[] ports = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            ports[i] = Integer.parseInt(names[i].trim());
        }
        new StandInServer(ports).start();
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }
}
