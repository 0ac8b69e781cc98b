package com.pelbevia.tmqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.jms.InvalidDestinationException;

import org.junit.Test;

public class DestinationTest {

    // the keys the protocol handlers read from every destination with .equals("")
    private static final String[] WIRE_KEYS = {"MsgNum", "MsgSize", "QueSpaceSize", "LocalQueDataBuff",
        "MsgArrangeMode", "UsageType", "DefPriority", "DefPersistence", "TrigType", "TrigProgId", "TrigAmount",
        "TrigPara", "QueueType"};

    @Test
    public void newDestinationsCarryTheFullDefaultConfiguration() throws Exception {
        Properties queue = new Queue("lq1").getConfiguration();
        Properties topic = new Topic("TLQ.SYS.BROKER.SUB").getConfiguration();
        for (int i = 0; i < WIRE_KEYS.length; i++) {
            assertEquals(WIRE_KEYS[i], "", queue.get(WIRE_KEYS[i]));
            assertEquals(WIRE_KEYS[i], "", topic.get(WIRE_KEYS[i]));
        }
        assertEquals("", queue.get("LocalQueueName"));
        assertEquals("lq1", queue.get("tmqiDestinationName"));
        assertEquals("TLQ.SYS.BROKER.SYN", topic.get("tmqiTopicPubQueueName"));
        assertEquals("TLQ.SYS.BROKER.SUB", topic.get("tmqiTopicSubQueueName"));
    }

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
