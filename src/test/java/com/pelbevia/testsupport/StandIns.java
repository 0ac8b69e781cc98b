package com.pelbevia.testsupport;

import com.pelbevia.tmqi.QueueConnectionFactory;

import java.net.ServerSocket;
import java.util.Enumeration;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import stubs.server.StandInServer;

/**
 * Stand-in servers started in the test's JVM on free ports, and the messages waiting in their queues.
 */
public class StandIns {

    private StandIns() {
    }

    public static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer(new int[] {port});
        server.start();
        return server;
    }

    /** The number of messages waiting in a queue of the stand-in on port (browsed, they stay). */
    public static int waiting(int port, String queue) throws Exception {
        QueueConnectionFactory factory = new QueueConnectionFactory();
        factory.setProperty("tmqiAddressList", "tlq://127.0.0.1:" + port);
        QueueConnection connection = factory.createQueueConnection();
        try {
            connection.start();
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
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
}
