package com.pelbevia.tmqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.InvalidDestinationException;

import org.junit.Test;

public class DestinationTest {

    @Test
    public void namesAreDottedWordsOfLettersDigitsAndUnderscores() throws Exception {
        String[] good = {"lq1", "example.MyQueue", "TLQ.SYS.BROKER.SUB", "esb2tlq", "Recv_d", "t_d__0001"};
        for (int i = 0; i < good.length; i++) {
            assertTrue(good[i], DestinationName.isSyntaxValid(good[i]));
        }
        String[] bad = {"", "a..b", ".lq1", "lq1.", "my queue", "q/1"};
        for (int i = 0; i < bad.length; i++) {
            assertFalse(bad[i], DestinationName.isSyntaxValid(bad[i]));
        }
        try {
            new Queue("my queue");
            fail("an invalid name was accepted");
        } catch (InvalidDestinationException e) {
            assertEquals("C4050", e.getErrorCode());
            assertEquals("[C4050] Invalid destination name: my queue", e.getMessage());
        }
    }
}
