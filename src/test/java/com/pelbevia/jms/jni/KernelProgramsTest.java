package com.pelbevia.jms.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The older programs of the kernel API (old operate types) against the native-kernel stand-in and a
 * stand-in server in this JVM.
 */
public class KernelProgramsTest {

    private LocalServer server;
    private ByteArrayOutputStream out;
    private PrintStream oldOut;
    private PrintStream oldErr;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        out = new ByteArrayOutputStream();
        oldOut = System.out;
        oldErr = System.err;
        PrintStream capture = new PrintStream(out, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
    }

    @After
    public void stop() throws Exception {
        System.setOut(oldOut);
        System.setErr(oldErr);
        server.stop();
    }

    private String output() throws Exception {
        return out.toString("UTF-8");
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** Runs main and waits for the threads it started. */
    private static void runAndJoin(Class program) throws Exception {
        Set before = Thread.getAllStackTraces().keySet();
        program.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        Set started = new HashSet(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Iterator it = started.iterator(); it.hasNext();) {
            Thread t = (Thread) it.next();
            if (t.getName().startsWith("Thread-")) {
                t.join();
            }
        }
    }

    @Test(timeout = 60000)
    public void testTlqGetsEachReplyAndEachPutMessageBack() throws Exception {
        runAndJoin(TestTlq.class);
        String text = output();
        assertEquals(text, 4, count(text, "Recive commandAck<Ansid:0"));
        assertTrue(text, text.contains("start read message 999") && text.contains("a loop time is:"));
        assertTrue(text, text.contains("end  DisConn"));
        assertFalse(text, text.contains("HAVE ERROR"));
    }

    @Test(timeout = 60000)
    public void testTlqThreadGetsItsMessageAgainAfterTheRollback() throws Exception {
        runAndJoin(TestTlqThread.class);
        String text = output();
        assertEquals(text, 2, count(text, "Ansid:-100/msgcontent:2121312.txt/operType1/return value:0/"
                + "consuemrid:1111test property:test value"));
        assertTrue(text, text.contains("cosumser begin txid:1"));
        assertFalse(text, text.contains("Exception"));
    }

    @Test(timeout = 60000)
    public void unSubscriberSendsItsRequest() throws Exception {
        runAndJoin(UnSubscriber.class);
        String text = output();
        assertTrue(text, text.contains("Start  Send  UnSubscriber  Message Ansid:"));
        assertFalse(text, text.contains("Exception"));
    }
}
