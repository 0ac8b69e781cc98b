package test;

import static com.pelbevia.testsupport.Programs.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;

/**
 * J4: the queue round-trip samples, each run from its main() to its end against the stand-in.
 */
public class QueueRoundTripSamplesTest {

    @Rule
    public StandIns server = StandIns.onSamplePorts();

    @Test(timeout = 60000)
    public void multiMessageSendsAndReceivesTenThousandBytesMessages() throws Exception {
        String out = Programs.run(MultiMessage.class);
        assertTrue(out, out.matches("\\+\\+\\+\\+ \\d+\\s*"));
        assertEquals(0, server.waiting("lq1"));
    }

    @Test(timeout = 30000)
    public void aFactoryThatDoesNotSplitMessagesSendsThemWhole() throws Exception {
        com.pelbevia.tmqi.QueueConnectionFactory factory = new com.pelbevia.tmqi.QueueConnectionFactory();
        factory.setProperty("tmqiAddressList", "tlq://127.0.0.1:" + server.port());
        factory.setProperty("tmqiPartialMessageSize", "0");
        assertEquals("whole", StandIns.roundTrip(factory, new com.pelbevia.tmqi.Queue("lq1"), "whole"));
    }

    @Test(timeout = 60000)
    public void multiConnectionMessageReadsItsMessageOnEachOfTwoConnections() throws Exception {
        String out = Programs.run(MultiConnectionMessage.class);
        assertFalse(out, out.contains("Exception"));
        assertEquals(out, 2, count(out, "Read Message0:Hello World"));
        assertTrue(out, out.contains("now SESSnum is1") && out.contains("now num is1"));
    }

    @Test(timeout = 60000)
    public void multiQueueMessageKeepsTheMessagesOfItsTwoQueuesApart() throws Exception {
        String out = Programs.run(MultiQueueMessage.class);
        assertFalse(out, out.contains("Exception"));
        assertEquals(out, 50, count(out, ":Hello\n"));
        assertEquals(out, 50, count(out, ":world\n"));
        assertEquals(0, server.waiting("lq1") + server.waiting("lq2"));
    }

    @Test(timeout = 60000)
    public void multiMessageMultiQueueRunsItsLoop() throws Exception {
        // the sample logs three lines a round at error level
        Logger sampleLogger = Logger.getLogger("test.MultiMessageQueue");
        sampleLogger.setLevel(Level.OFF);
        try {
            String out = Programs.run(MultiMessageMultiQueue.class);
            assertFalse(out, out.contains("Exception"));
            assertTrue(out, out.contains("a loop time is:"));
        } finally {
            sampleLogger.setLevel(null);
        }
        assertEquals(0, server.waiting("lq1"));
    }

    @Test(timeout = 60000)
    public void multiThreadQueueWritesInOneRunAndReadsInTheNext() throws Exception {
        String out = runMultiThreadQueue("2", "2");
        assertEquals(out, 0, count(out, "Exception"));
        out = runMultiThreadQueue("2", "1");
        assertEquals(out, 2, count(out, "read loop time end:"));
        assertEquals(0, server.waiting("lq1"));
    }

    /** Runs MultiThreadQueue to the end of its threads; then closes the connections mode 1 (read only) leaves open. */
    private static String runMultiThreadQueue(String connections, String type) throws Exception {
        try {
            return Programs.runAndJoin(MultiThreadQueue.class, connections, type);
        } finally {
            for (int i = 0; i < MultiThreadQueue.myConn.length; i++) {
                MultiThreadQueue.myConn[i].close();
            }
        }
    }
}
