package com.pelbevia.tmqi.jmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.tmqi.ConnectionFactory;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.StandInServer;

/**
 * The errors the client reports on the remote route, against a stand-in server on a free port.
 */
public class RemoteErrorPathsTest {

    private StandInServer server;
    private int port;
    private Connection connection;

    private static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    private static ConnectionFactory factory(int port) throws JMSException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setProperty("tmqiAddressList", "tlq://127.0.0.1:" + port);
        return factory;
    }

    @Before
    public void connect() throws Exception {
        port = freePort();
        server = new StandInServer(new int[] {port});
        server.start();
        connection = factory(port).createConnection();
        connection.start();
    }

    @After
    public void stop() throws Exception {
        connection.close();
        server.stop();
    }

    @Test(timeout = 30000)
    public void aSendOnAClosedSessionIsRefused() throws Exception {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(session.createQueue("errq1"));
        session.close();
        try {
            producer.send(session.createTextMessage("late"));
            fail("a closed session sent");
        } catch (IllegalStateException expected) {
        }
    }

    @Test(timeout = 30000)
    public void aReceiveOnAnEmptyQueueGivesNullWhenItsTimeIsUp() throws Exception {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createQueue("errq2"));
        long start = System.currentTimeMillis();
        assertNull(consumer.receive(400));
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    @Test(timeout = 30000)
    public void aServerThatIsNotThereCannotBeConnectedAndLeavesNothingToClose() throws Exception {
        final List thrown = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getThrown() != null) {
                    thrown.add(record.getThrown());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(ExceptionHandler.class.getName());
        logger.addHandler(handler);
        try {
            factory(freePort()).createConnection();
            fail("connected to no server");
        } catch (JMSException expected) {
            assertEquals("C4003", expected.getErrorCode());
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(new ArrayList(), thrown);
    }
}
