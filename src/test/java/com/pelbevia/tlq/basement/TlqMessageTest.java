package com.pelbevia.tlq.basement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.pelbevia.tlq.base.jcrycomp;

public class TlqMessageTest {

    /** unpack() loops until CryptCompFlag[0] is 0: a wrong flag hangs instead of failing */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    private static final byte[] BODY = repeat("TongLINK/Q message body; ", 80);

    private static byte[] repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s).append(i);
        }
        return sb.toString().getBytes();
    }

    /** what the kernel hands over on a get: body, flags, property block; UserPropertyLen = 16 + data length */
    private static TlqMessage deliver(TlqMessage sent) {
        sent.parsePropertiesByte();
        TlqMessage got = new TlqMessage();
        got.setMsgData(sent.getMsgData().clone());
        got.MsgSize = sent.MsgSize;
        got.CryptCompFlag = sent.CryptCompFlag.clone();
        got.setProperties(sent.getProperties().clone());
        got.UserPropertyLen = sent.UserPropertyLen + TlqMessage.PROPERTIES_PREFIX_HEAD_LENGTH;
        got.UserPropertyNum = sent.UserPropertyNum;
        got.parseProperties();
        return got;
    }

    private static TlqMessage sent(boolean compressed, boolean encrypted) throws Exception {
        TlqMessage msg = new TlqMessage();
        msg.setMsgData(BODY.clone());
        msg.MsgSize = BODY.length;
        msg.setBooleanProperty(TlqMessage.JMS_TLQ_Compressed, compressed);
        msg.setBooleanProperty(TlqMessage.JMS_TLQ_Encrypted, encrypted);
        msg.pack();
        return msg;
    }

    /** short properties: a reader that stops 16 bytes early (notes on UserPropertyLen) loses the last one */
    @Test
    public void everyPropertyComesBackFromTheKernel() {
        TlqMessage msg = new TlqMessage();
        msg.setStringProperty("s", "v");
        msg.setIntProperty("i", -42);
        msg.setByteProperty("b", (byte) -7);
        msg.setBooleanProperty("t", true);
        msg.getPropProperties().put("l", Long.valueOf(123456L));
        msg.getPropProperties().put("d", Double.valueOf(0.25));
        msg.setMsgData(BODY.clone());

        TlqMessage got = deliver(msg);

        assertEquals(6, got.getPropProperties().size());
        assertEquals("v", got.getStringProperty("s"));
        assertEquals(-42, got.getIntProperty("i"));
        assertEquals(-7, got.getByteProperty("b"));
        assertTrue(got.getBooleanProperty("t"));
        assertEquals(Long.valueOf(123456L), got.getPropProperties().get("l"));
        assertEquals(Double.valueOf(0.25), got.getPropProperties().get("d"));
    }

    @Test
    public void compressedThenEncryptedBodyShrinksAndComesBack() throws Exception {
        TlqMessage msg = sent(true, true);
        assertEquals(TlqMessage.TLQCOMPENCRYPT, msg.CryptCompFlag[0]);
        assertTrue(msg.getMsgData().length < BODY.length / 4);

        TlqMessage got = deliver(msg);
        got.unpack();
        assertArrayEquals(BODY, got.getMsgData());
        assertEquals(BODY.length, got.MsgSize);
        assertEquals(0, got.CryptCompFlag[0]);
    }

    @Test
    public void encryptedThenCompressedBodyIsUndoneInReverseOrder() throws Exception {
        TlqMessage msg = new TlqMessage();
        msg.setMsgData(BODY.clone());
        jcrycomp cc = new jcrycomp();
        cc.TEncryptData(msg);
        cc.TCompData(msg);
        assertEquals(TlqMessage.TLQENCRYPTCOMP, msg.CryptCompFlag[0]);

        TlqMessage got = deliver(msg);
        got.unpack();
        assertArrayEquals(BODY, got.getMsgData());
    }

    /** the key of the setting tlq.crypt.key reads what it wrote; the built-in key does not */
    @Test
    public void encryptedBodyTakesTheKeyOfItsSetting() throws Exception {
        System.setProperty("tlq.crypt.key", "a-deployment's-3DES-key!");
        TlqMessage msg;
        try {
            msg = sent(false, true);
            TlqMessage got = deliver(msg);
            got.unpack();
            assertArrayEquals(BODY, got.getMsgData());
        } finally {
            System.clearProperty("tlq.crypt.key");
        }
        TlqMessage got = deliver(msg);
        try {
            got.unpack();
            assertFalse(Arrays.equals(BODY, got.getMsgData()));
        } catch (TlqException e) {
            // refused: the built-in key cannot read it
        }
    }

    @Test
    public void damagedEncryptedBodyFailsInsteadOfLooping() throws Exception {
        TlqMessage msg = sent(false, true);
        msg.setMsgData(Arrays.copyOf(msg.getMsgData(), msg.getMsgData().length - 1));

        TlqMessage got = deliver(msg);
        try {
            got.unpack();
            throw new AssertionError("damaged body was unpacked");
        } catch (TlqException e) {
            assertEquals("Unpack data fail", e.getMessage());
        }
        assertEquals(TlqMessage.TLQENCRYPT, got.CryptCompFlag[0]);
    }
}
