package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.LocalServer;
import com.pelbevia.testsupport.Programs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JNDI samples of TongJMSInitialContextFactory on its default address: the local route, through the
 * native-kernel stand-in, to a stand-in server in this JVM.
 */
public class LocalRouteSamplesTest {

    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test(timeout = 60000)
    public void helloWorldMessageLeavesElevenMessagesThatAReceiverGetsOverTheLocalRoute() throws Exception {
        String out = Programs.run(HelloWorldMessage.class);
        assertTrue(out, out.contains("++++queue2=") && out.contains("example.MyQueue"));
        assertTrue(out, out.contains("++++topic2=") && out.contains("example.MyTopic"));

        Connection c = LocalServer.factory().createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = s.createConsumer(s.createQueue("lq1"));
            c.start();
            for (int i = 0; i < 11; i++) {
                TextMessage m = (TextMessage) consumer.receive(5000);
                assertNotNull("message " + i, m);
                assertTrue(m.getText().startsWith("Hello World101234"));
                assertTrue(m.getBooleanProperty("JMS_TONG_Compressed"));
            }
            assertNull(consumer.receive(300));
        } finally {
            c.close();
        }
    }

    @Test(timeout = 60000)
    public void helloMessageBrowsesTheThreeMessagesItSent() throws Exception {
        String out = Programs.run(HelloMessage.class);
        assertEquals(out, 3, count(out, "Browse Message: \nText:\tworld123======"));
    }

    @Test(timeout = 60000)
    public void isServerOKEndsAtTheFirstTry() throws Exception {
        String out = Programs.run(IsServerOK.class);
        assertFalse(out, out.contains("waiting for connection ok"));
    }

    @Test(timeout = 60000)
    public void helloWorldQueueThreadReadsInBothThreads() throws Exception {
        Set before = Thread.getAllStackTraces().keySet();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            HelloWorldQueueThread.main(new String[0]);
            Set started = new HashSet(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
            for (Iterator it = started.iterator(); it.hasNext();) {
                Thread t = (Thread) it.next();
                if (t.getName().startsWith("Thread-")) {
                    t.join();
                }
            }
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertEquals(text, 2, count(text, "Read Message: Hello World"));
        assertFalse(text, text.contains("Exception occurred"));
    }
}
