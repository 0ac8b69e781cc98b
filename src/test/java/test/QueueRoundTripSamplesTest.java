package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.Programs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * J4: the queue round-trip samples, each run from its main() to its end against the stand-in.
 */
public class QueueRoundTripSamplesTest extends QueueSamplesSupport {

    @Test(timeout = 60000)
    public void multiMessageSendsAndReceivesTenThousandBytesMessages() throws Exception {
        String out = Programs.run(MultiMessage.class);
        assertTrue(out, out.matches("\\+\\+\\+\\+ \\d+\\s*"));
        assertQueueEmpty("lq1");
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
        assertQueueEmpty("lq1");
        assertQueueEmpty("lq2");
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
        assertQueueEmpty("lq1");
    }

    @Test(timeout = 60000)
    public void multiThreadQueueWritesInOneRunAndReadsInTheNext() throws Exception {
        String out = runMultiThreadQueue("2", "2");
        assertEquals(out, 0, count(out, "Exception"));
        out = runMultiThreadQueue("2", "1");
        assertEquals(out, 2, count(out, "read loop time end:"));
        assertQueueEmpty("lq1");
    }

    @Test(timeout = 60000)
    public void multiThreadQueueReadsWhatItWritesAtTheSameTime() throws Exception {
        String out = runMultiThreadQueue("1", "0");
        assertEquals(out, 1, count(out, "read loop time end:"));
        assertQueueEmpty("lq1");
    }

    /**
     * Runs MultiThreadQueue with its arguments until its threads end; then closes the connections that
     * mode 1 (read only) leaves open.
     */
    private static String runMultiThreadQueue(String connections, String type) throws Exception {
        Set before = Thread.getAllStackTraces().keySet();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            MultiThreadQueue.main(new String[] {connections, type});
            Iterator it = Thread.getAllStackTraces().keySet().iterator();
            while (it.hasNext()) {
                Thread t = (Thread) it.next();
                if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                    t.join();
                }
            }
        } finally {
            System.setOut(old);
            for (int i = 0; i < MultiThreadQueue.myConn.length; i++) {
                MultiThreadQueue.myConn[i].close();
            }
        }
        return out.toString("UTF-8");
    }
}
