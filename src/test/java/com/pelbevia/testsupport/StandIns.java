package com.pelbevia.testsupport;

import com.pelbevia.tmqi.ConnectionFactory;
import com.pelbevia.tmqi.naming.TongJMSInitialContextFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.rules.ExternalResource;

import stubs.server.StandInServer;

/**
 * Stand-in servers in the test's JVM. As a rule (@Rule, or @ClassRule) one runs around each test: on a
 * free port, on the samples' fixed ports (7676, where a factory with no address goes, and 10024), or on a
 * free port for the local route (the native-kernel stand-in is pointed at it and TongJMSInitialContextFactory
 * makes its factories anew, with its default address tlqlocal://localhost/qcu1), or on a free port with an
 * HTTP tunnel endpoint. The client's line per acknowledgement is kept out of the test output meanwhile.
 */
public class StandIns extends ExternalResource {

    private static final Logger handlerLogger = Logger.getLogger("com.pelbevia.jms.protocol.TlqRemoteProtocolHandler");

    private final int[] ports;
    private final boolean localRoute;
    private int httpPort;
    private StandInServer server;
    private Level handlerLevel;

    private StandIns(int[] ports, boolean localRoute) {
        this.ports = ports;
        this.localRoute = localRoute;
    }

    /** A stand-in on a free port. */
    public static StandIns onFreePort() {
        return new StandIns(new int[] {freePort()}, false);
    }

    /** A stand-in on the samples' ports. */
    public static StandIns onSamplePorts() {
        return new StandIns(new int[] {7676, 10024}, false);
    }

    /** A stand-in on a free port with its HTTP tunnel endpoint on another ({@link #httpUrl()}). */
    public static StandIns withHttpTunnel() {
        StandIns standIns = onFreePort();
        standIns.httpPort = freePort();
        return standIns;
    }

    /** A stand-in on a free port that the local route reaches. */
    public static StandIns forLocalRoute() {
        return new StandIns(new int[] {freePort()}, true);
    }

    protected void before() throws Exception {
        handlerLevel = handlerLogger.getLevel();
        handlerLogger.setLevel(Level.WARNING);
        if (httpPort > 0) {
            System.setProperty("stubs.http.port", String.valueOf(httpPort));
        }
        try {
            server = new StandInServer(ports);
            server.start();
        } finally {
            System.clearProperty("stubs.http.port");
        }
        if (localRoute) {
            System.setProperty("stubs.kernel.port", String.valueOf(ports[0]));
            forgetJndiBindings();
        }
    }

    protected void after() {
        if (localRoute) {
            System.clearProperty("stubs.kernel.port");
            forgetJndiBindings();
        }
        server.stop();
        handlerLogger.setLevel(handlerLevel);
    }

    /** The (first) port of the running stand-in. */
    public int port() {
        return ports[0];
    }

    /** The address of the HTTP tunnel endpoint. */
    public String httpUrl() {
        return "http://127.0.0.1:" + httpPort + "/tunnel";
    }

    /** The stand-in, e.g. to stop it during a test. */
    public StandInServer server() {
        return server;
    }

    /** The number of messages waiting in a queue of this stand-in. */
    public int waiting(String queue) throws Exception {
        return waiting(port(), queue);
    }

    public static int freePort() {
        try {
            ServerSocket ss = new ServerSocket(0);
            int port = ss.getLocalPort();
            ss.close();
            return port;
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Starts a stand-in on a port; the caller stops it. */
    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer(new int[] {port});
        server.start();
        return server;
    }

    /** A factory of the stand-in on port (tlq://127.0.0.1:port). */
    public static ConnectionFactory factory(int port) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setProperty("tmqiAddressList", "tlq://127.0.0.1:" + port);
        return factory;
    }

    /** The number of messages waiting in a queue of the stand-in on port (browsed, they stay). */
    public static int waiting(int port, String queue) throws Exception {
        Connection connection = factory(port).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Enumeration e = session.createBrowser(session.createQueue(queue)).getEnumeration();
            int n = 0;
            for (; e.hasMoreElements(); n++) {
                e.nextElement();
            }
            return n;
        } finally {
            connection.close();
        }
    }

    /** Sends a text to the queue over a new connection of the factory and gives back the text received from it. */
    public static String roundTrip(QueueConnectionFactory factory, Queue queue, String text) throws Exception {
        QueueConnection connection = factory.createQueueConnection();
        try {
            connection.start();
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage(text));
            TextMessage received = (TextMessage) session.createReceiver(queue).receive(10000);
            return received == null ? null : received.getText();
        } finally {
            connection.close();
        }
    }

    /** The "ConnectionFactory" of the samples' JNDI context (TongJMSInitialContextFactory). */
    public static javax.jms.ConnectionFactory jndiFactory() throws Exception {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, TongJMSInitialContextFactory.class.getName());
        return (javax.jms.ConnectionFactory) new InitialContext(env).lookup("ConnectionFactory");
    }

    /** TongJMSInitialContextFactory keeps its bindings for the whole JVM; a test of another address may have made them. */
    private static void forgetJndiBindings() {
        try {
            Field data = TongJMSInitialContextFactory.class.getDeclaredField("data");
            data.setAccessible(true);
            ((Map) data.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
