package test;

import static org.junit.Assert.assertNull;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Session;

import org.junit.After;
import org.junit.Before;

import stubs.server.StandInServer;

/**
 * Base of the tests that run the queue samples: a stand-in server in this JVM on its default ports
 * (the samples' ConnectionFactory with no address goes to localhost:7676), started and stopped around
 * each test. The client's line per acknowledgement is kept out of the test output.
 */
public abstract class QueueSamplesSupport {

    private static final Logger handlerLogger = Logger.getLogger("com.pelbevia.jms.protocol.TlqRemoteProtocolHandler");

    private StandInServer server;
    private Level handlerLevel;

    @Before
    public void startServer() throws Exception {
        handlerLevel = handlerLogger.getLevel();
        handlerLogger.setLevel(Level.WARNING);
        server = new StandInServer(new int[] {7676, 10024});
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        handlerLogger.setLevel(handlerLevel);
    }

    /** Fails if a message waits in the queue. */
    static void assertQueueEmpty(String queue) throws Exception {
        Connection c = new com.pelbevia.tmqi.ConnectionFactory().createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.MessageConsumer consumer = s.createConsumer(s.createQueue(queue));
            c.start();
            assertNull(queue, consumer.receive(300));
        } finally {
            c.close();
        }
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
