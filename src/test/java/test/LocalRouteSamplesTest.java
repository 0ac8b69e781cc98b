package test;

import static com.pelbevia.testsupport.Programs.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;

/**
 * The JNDI samples of TongJMSInitialContextFactory on its default address: the local route, through the
 * native-kernel stand-in, to a stand-in server in this JVM.
 */
public class LocalRouteSamplesTest {

    @Rule
    public StandIns server = StandIns.forLocalRoute();

    @Test(timeout = 60000)
    public void helloWorldMessageLeavesElevenMessagesThatAReceiverGetsOverTheLocalRoute() throws Exception {
        String out = Programs.run(HelloWorldMessage.class);
        assertTrue(out, out.contains("++++queue2=") && out.contains("example.MyQueue"));
        assertTrue(out, out.contains("++++topic2=") && out.contains("example.MyTopic"));

        Connection c = StandIns.jndiFactory().createConnection();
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
    public void helloWorldQueueThreadReadsInBothThreads() throws Exception {
        String out = Programs.runAndJoin(HelloWorldQueueThread.class);
        assertEquals(out, 2, count(out, "Read Message: Hello World"));
        assertFalse(out, out.contains("Exception occurred"));
    }
}
