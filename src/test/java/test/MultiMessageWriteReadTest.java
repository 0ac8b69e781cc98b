package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import org.junit.Rule;
import org.junit.Test;

/**
 * J2 and J3: MultiMessageWrite leaves 1000 messages in lq1, MultiMessageRead (its own connection, as
 * a second process has) takes those 1000 and no more are left.
 */
public class MultiMessageWriteReadTest {

    @Rule
    public StandIns server = StandIns.onSamplePorts();

    @Test(timeout = 60000)
    public void theThousandWrittenAreTheThousandRead() throws Exception {
        String out = Programs.run(MultiMessageWrite.class);
        assertTrue(out, out.matches("\\+\\+\\+\\+ \\d+\\s*"));
        assertEquals(1000, server.waiting("lq1"));
        out = Programs.run(MultiMessageRead.class);
        assertTrue(out, out.matches("\\+\\+\\+\\+ \\d+\\s*"));
        assertEquals(0, server.waiting("lq1"));
    }
}
