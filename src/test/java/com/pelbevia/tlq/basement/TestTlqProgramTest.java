package com.pelbevia.tlq.basement;

import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import org.junit.Rule;
import org.junit.Test;

/**
 * basement.TestTlq against the native-kernel stand-in: temporary queue and topic, then goodbye, whose
 * reply (160) ends its reading.
 */
public class TestTlqProgramTest {

    @Rule
    public StandIns server = StandIns.forLocalRoute();

    @Test(timeout = 60000)
    public void readsUntilTheGoodbyeReply() throws Exception {
        String out = Programs.run(TestTlq.class);
        assertTrue(out, out.contains("OperateType:160\nwill disconn\n"));
        assertTrue(out, out.endsWith("finish\n"));
    }
}
