package com.pelbevia.tmqi.jmsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.Doubles;
import com.pelbevia.tmqi.io.ReadWritePacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

/** Each message body written into the packet bytes and read back as a received message. */
public class MessageBodyTest {

    private static <T extends MessageImpl> T onPacket(T m) {
        m.setPacket(Doubles.packet());
        return m;
    }

    @Test
    public void textTravelsAndIsReadOnlyOnReceiptUntilCleared() throws Exception {
        TextMessageImpl sent = onPacket(new TextMessageImpl(2));
        sent.setText("hello \u4e16\u754c");
        TextMessageImpl got = Doubles.receive(new TextMessageImpl(2), Doubles.send(sent));
        assertEquals("hello \u4e16\u754c", got.getText());
        try {
            got.setText("x");
            fail();
        } catch (MessageNotWriteableException expected) {
        }
        got.clearBody();
        assertNull(got.getText());
        got.setText("x");
        assertEquals("x", got.getText());
    }

    @Test
    public void compressedBodyIsDeflatedOnTheWireAndInflatedOnReceipt() throws Exception {
        TextMessageImpl sent = onPacket(new TextMessageImpl(2));
        char[] text = new char[5000];
        Arrays.fill(text, 'a');
        sent.setText(new String(text));
        sent.setBooleanProperty("JMS_TONG_Compressed", true);
        ReadWritePacket pkt = Doubles.send(sent);
        assertTrue(pkt.getMessageBody().length < 1000);
        TextMessageImpl got = Doubles.receive(new TextMessageImpl(2), pkt);
        assertEquals(new String(text), got.getText());
        assertTrue(!got.propertyExists("JMS_TONG_UncompressedSize"));
    }

    @Test
    public void bytesAreWriteOnlyUntilResetAndEndWithEOF() throws Exception {
        BytesMessageImpl sent = onPacket(new BytesMessageImpl(true, 2));
        sent.writeInt(42);
        sent.writeUTF("abc");
        sent.writeObject(Double.valueOf(1.5));
        sent.writeBytes(new byte[] {1, 2, 3, 4, 5});
        try {
            sent.readInt();
            fail();
        } catch (MessageNotReadableException expected) {
        }
        BytesMessageImpl got = Doubles.receive(new BytesMessageImpl(2), Doubles.send(sent));
        assertEquals(4 + 5 + 8 + 5, got.getBodyLength());
        assertEquals(42, got.readInt());
        assertEquals("abc", got.readUTF());
        assertEquals(1.5, got.readDouble(), 0.0);
        byte[] buf = new byte[3];
        assertEquals(3, got.readBytes(buf));
        assertEquals(2, got.readBytes(buf));
        assertEquals(-1, got.readBytes(buf));
        try {
            got.readByte();
            fail();
        } catch (MessageEOFException expected) {
        }
        try {
            got.writeInt(1);
            fail();
        } catch (MessageNotWriteableException expected) {
        }
        got.reset();
        assertEquals(42, got.readInt());
    }

    @Test
    public void mapKeepsTypesAndConvertsOnRead() throws Exception {
        MapMessageImpl sent = onPacket(new MapMessageImpl(2));
        sent.setInt("i", 7);
        sent.setChar("c", 'z');
        sent.setBytes("b", new byte[] {9, 8});
        sent.setString("s", "3");
        sent.setBoolean("t", true);
        MapMessageImpl got = Doubles.receive(new MapMessageImpl(2), Doubles.send(sent));
        assertEquals(Integer.valueOf(7), got.getObject("i"));
        assertEquals(7L, got.getLong("i"));
        assertEquals("7", got.getString("i"));
        assertEquals('z', got.getChar("c"));
        assertArrayEquals(new byte[] {9, 8}, got.getBytes("b"));
        assertEquals(3.0, got.getDouble("s"), 0.0);
        assertTrue(got.getBoolean("t"));
        assertTrue(got.itemExists("c"));
        try {
            got.getBytes("i");
            fail();
        } catch (MessageFormatException expected) {
        }
        try {
            got.getString("b");
            fail();
        } catch (MessageFormatException expected) {
        }
        try {
            got.setInt("j", 1);
            fail();
        } catch (MessageNotWriteableException expected) {
        }
    }

    @Test
    public void streamReadsInOrderAndKeepsPositionOnFailedConversion() throws Exception {
        StreamMessageImpl sent = onPacket(new StreamMessageImpl(true, 2));
        sent.writeString("12");
        sent.writeBoolean(true);
        sent.writeBytes(new byte[] {1, 2, 3});
        sent.writeObject(null);
        sent.writeChar('q');
        StreamMessageImpl got = Doubles.receive(new StreamMessageImpl(2), Doubles.send(sent));
        assertEquals(12L, got.readLong());
        try {
            got.readInt();
            fail();
        } catch (MessageFormatException expected) {
        }
        assertEquals("true", got.readString());
        byte[] buf = new byte[2];
        assertEquals(2, got.readBytes(buf));
        try {
            got.readChar();
            fail();
        } catch (MessageFormatException expected) {
        }
        assertEquals(1, got.readBytes(buf));
        assertEquals(3, buf[0]);
        assertNull(got.readString());
        assertEquals(Character.valueOf('q'), got.readObject());
        try {
            got.readObject();
            fail();
        } catch (MessageEOFException expected) {
        }
    }

    @Test
    public void objectIsCopiedWhenSetAndTravelsSerialized() throws Exception {
        List<String> list = new ArrayList<String>();
        list.add("a");
        ObjectMessageImpl sent = onPacket(new ObjectMessageImpl(2));
        sent.setObject((java.io.Serializable) list);
        list.add("b");
        ObjectMessageImpl got = Doubles.receive(new ObjectMessageImpl(2), Doubles.send(sent));
        assertEquals(Arrays.asList("a"), got.getObject());
        assertTrue(got.getObject() != got.getObject());
    }
}
