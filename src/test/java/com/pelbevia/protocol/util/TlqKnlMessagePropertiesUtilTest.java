package com.pelbevia.protocol.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelbevia.testsupport.Programs;

public class TlqKnlMessagePropertiesUtilTest {

    @Test
    public void dumpsThePropertiesIntoAGrowingStream() throws Exception {
        String out = Programs.run(TlqKnlMessagePropertiesUtil.class);
        // the stream started from 30 bytes and grew to the 80 the two properties take, which its header records
        assertTrue(out, out.contains("count:80"));
        assertTrue(out, out.contains("\n0 84 76 81 0 0 0 80 0 0 0 63 0 0 0 2 "));
    }
}
