package com.pelbevia.jms.jni;

import static org.junit.Assert.assertEquals;


import org.junit.Test;

import com.pelbevia.testsupport.Programs;

public class TestUTFTest {

    @Test
    public void printsTheSourceBytesTwice() throws Exception {
        String out = Programs.run(TestUTF.class);
        String line = "97, 98, -51, -6, 0, 12, 0";
        assertEquals(line + System.lineSeparator() + line + System.lineSeparator(), out);
    }
}
