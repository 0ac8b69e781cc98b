package com.pelbevia.jms.jni;

import static com.pelbevia.testsupport.Programs.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import org.junit.Rule;
import org.junit.Test;

/**
 * J13: the older programs of the kernel API (old operate types) against the native-kernel stand-in and a
 * stand-in server in this JVM.
 */
public class KernelProgramsTest {

    @Rule
    public StandIns server = StandIns.forLocalRoute();

    @Test(timeout = 60000)
    public void testTlqGetsEachReplyAndEachPutMessageBack() throws Exception {
        String text = Programs.runAndJoin(TestTlq.class);
        assertEquals(text, 4, count(text, "Recive commandAck<Ansid:0"));
        assertTrue(text, text.contains("start read message 999") && text.contains("a loop time is:"));
        assertTrue(text, text.contains("end  DisConn"));
        assertFalse(text, text.contains("HAVE ERROR"));
    }

    @Test(timeout = 60000)
    public void testTlqThreadGetsItsMessageAgainAfterTheRollback() throws Exception {
        String text = Programs.runAndJoin(TestTlqThread.class);
        assertEquals(text, 2, count(text, "Ansid:-100/msgcontent:2121312.txt/operType1/return value:0/"
                + "consuemrid:1111test property:test value"));
        assertTrue(text, text.contains("cosumser begin txid:1"));
        assertFalse(text, text.contains("Exception"));
    }

    @Test(timeout = 60000)
    public void unSubscriberSendsItsRequest() throws Exception {
        String text = Programs.runAndJoin(UnSubscriber.class);
        assertTrue(text, text.contains("Start  Send  UnSubscriber  Message Ansid:"));
        assertFalse(text, text.contains("Exception"));
    }
}
