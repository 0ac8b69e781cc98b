package com.pelbevia.tlq.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class TlqMessageTest {

    /** what the kernel hands over on a get: body and property block; UserPropertyLen = 16 + data length */
    private static TlqMessage deliver(TlqMessage sent) {
        byte[] props = sent.getPropertiesByte();
        TlqMessage got = new TlqMessage();
        got.setMsgData(sent.getMsgData().clone());
        got.setPropertiesByte(props);
        got.UserPropertyLen = sent.UserPropertyLen + TlqMessage.PROPERTIES_PREFIX_HEAD_LENGTH;
        got.UserPropertyNum = sent.UserPropertyNum;
        got.parseProperties();
        return got;
    }

    @Test
    public void compressedAndEncryptedBodyComesBackByItsProperties() throws Exception {
        byte[] body = new byte[4000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) ('a' + i % 7);
        }
        TlqMessage msg = new TlqMessage();
        msg.setMsgData(body.clone());
        msg.setBooleanProperty(TlqMessage.JMS_TLQ_Compressed, true);
        msg.setBooleanProperty(TlqMessage.JMS_TLQ_Encrypted, true);
        msg.setStringProperty("trailing", "property");
        msg.pack();
        assertTrue(msg.getMsgData().length < body.length / 4);

        TlqMessage got = deliver(msg);
        got.unpack();
        assertArrayEquals(body, got.getMsgData());
        assertTrue("property".equals(got.getStringProperty("trailing")));
    }

    @Test
    public void incompressibleBodyIsSentUncompressed() throws Exception {
        byte[] body = new byte[300];
        new Random(7).nextBytes(body);
        TlqMessage msg = new TlqMessage();
        msg.setMsgData(body.clone());
        msg.setBooleanProperty(TlqMessage.JMS_TLQ_Compressed, true);
        msg.pack();
        assertArrayEquals(body, msg.getMsgData());
        assertFalse(msg.getBooleanProperty(TlqMessage.JMS_TLQ_Compressed));

        TlqMessage got = deliver(msg);
        got.unpack();
        assertArrayEquals(body, got.getMsgData());
    }
}
