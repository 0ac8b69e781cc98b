package com.pelbevia.jms.jni;

import static com.pelbevia.testsupport.Programs.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tlq.basement.LocalBasement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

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
        assertTrue(text, text.contains("end  DisConn"));
        assertFalse(text, text.contains("HAVE ERROR"));
        // the 1000 messages it put and got back unacknowledged wait again in lq1
        List texts = readBack("lq1");
        assertEquals(1000, texts.size());
        assertEquals(Collections.singleton("aaaaa"), new HashSet(texts));
    }

    @Test(timeout = 60000)
    public void testTlqThreadGetsItsMessageAgainAfterTheRollback() throws Exception {
        String text = Programs.runAndJoin(TestTlqThread.class);
        assertEquals(text, 2, count(text, "Ansid:-100/msgcontent:2121312.txt/operType1/return value:0/"
                + "consuemrid:1111test property:test value"));
        assertTrue(text, text.contains("cosumser begin txid:1"));
        assertFalse(text, text.contains("Exception"));
    }

    /**
     * The texts of the messages waiting in a queue, read through the kernel API as TestTlq reads (a consumer
     * of old operate type 0, Jms_Read of flag 1), up to a last message put behind them here.
     */
    private static List readBack(String queue) throws Exception {
        LocalBasement kernel = new LocalBasement();
        TlqId id = new TlqId();
        TlqQCUHdl connection = new TlqQCUHdl();
        connection.setQCUName("qcu1");
        kernel.Jms_Conn(id, connection);
        try {
            kernel.Jms_Start(id, connection, new TlqMsgOpt());
            TlqQCUHdl session = new TlqQCUHdl();
            kernel.Jms_CheckIn(id, session, new TlqMsgOpt());
            TlqMsgOpt opt = new TlqMsgOpt();
            opt.QueName = queue;
            opt.OperateType = 0;
            opt.ConsumerId = "readBack";
            opt.GetMsgNum = 10000;
            kernel.Jms_Write(id, session, new TlqMessage(), opt);
            TlqMessage last = new TlqMessage();
            last.setMsgData("last".getBytes("UTF-8"));
            opt.OperateType = 2;
            kernel.Jms_Write(id, session, last, opt);
            List texts = new ArrayList();
            while (true) {
                TlqMessage m = new TlqMessage();
                kernel.Jms_Read(id, connection, m, new TlqMsgOpt(), 1);
                String text = new String(m.getMsgData(), "UTF-8");
                if (text.equals("last")) {
                    return texts;
                }
                texts.add(text);
            }
        } finally {
            kernel.Jms_DisConn(id, connection);
        }
    }
}
