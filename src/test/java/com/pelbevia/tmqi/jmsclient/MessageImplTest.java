package com.pelbevia.tmqi.jmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.Doubles;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

/** Property types and the JMS 1.1 conversion table of MessageImpl. */
public class MessageImplTest {

    private static MessageImpl message() {
        MessageImpl m = new MessageImpl(1);
        m.setPacket(Doubles.packet());
        return m;
    }

    private static void assertFormatError(MessageImpl m, String name, String type) throws JMSException {
        try {
            if (type.equals("boolean")) m.getBooleanProperty(name);
            else if (type.equals("byte")) m.getByteProperty(name);
            else if (type.equals("short")) m.getShortProperty(name);
            else if (type.equals("int")) m.getIntProperty(name);
            else if (type.equals("long")) m.getLongProperty(name);
            else if (type.equals("float")) m.getFloatProperty(name);
            else m.getDoubleProperty(name);
            fail(name + " read as " + type);
        } catch (MessageFormatException expected) {
        }
    }

    @Test
    public void booleanReadsAsBooleanOrString() throws Exception {
        MessageImpl m = message();
        m.setBooleanProperty("b", true);
        assertTrue(m.getBooleanProperty("b"));
        assertEquals("true", m.getStringProperty("b"));
        assertFormatError(m, "b", "int");
        assertFormatError(m, "b", "double");
    }

    @Test
    public void integersWidenButDoNotNarrow() throws Exception {
        MessageImpl m = message();
        m.setByteProperty("y", (byte) 7);
        m.setShortProperty("s", (short) 300);
        m.setIntProperty("i", 70000);
        m.setLongProperty("l", 1L << 40);
        assertEquals(7, m.getShortProperty("y"));
        assertEquals(7L, m.getLongProperty("y"));
        assertEquals(300, m.getIntProperty("s"));
        assertEquals(70000L, m.getLongProperty("i"));
        assertFormatError(m, "s", "byte");
        assertFormatError(m, "i", "short");
        assertFormatError(m, "l", "int");
        assertFormatError(m, "i", "float");
        assertFormatError(m, "y", "boolean");
    }

    @Test
    public void floatWidensToDoubleOnly() throws Exception {
        MessageImpl m = message();
        m.setFloatProperty("f", 1.5f);
        m.setDoubleProperty("d", 2.5);
        assertEquals(1.5, m.getDoubleProperty("f"), 0.0);
        assertEquals("2.5", m.getStringProperty("d"));
        assertFormatError(m, "d", "float");
        assertFormatError(m, "f", "long");
    }

    @Test
    public void stringReadsAsAnyTypeByValueOf() throws Exception {
        MessageImpl m = message();
        m.setStringProperty("n", "12");
        assertEquals(12, m.getByteProperty("n"));
        assertEquals(12L, m.getLongProperty("n"));
        assertEquals(12.0, m.getDoubleProperty("n"), 0.0);
        assertFalse(m.getBooleanProperty("n"));
        m.setStringProperty("x", "abc");
        try {
            m.getIntProperty("x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void objectPropertyOnlyTakesPrimitiveWrappersAndString() throws Exception {
        MessageImpl m = message();
        m.setObjectProperty("o", Integer.valueOf(5));
        assertEquals(5L, m.getLongProperty("o"));
        try {
            m.setObjectProperty("c", Character.valueOf('c'));
            fail();
        } catch (MessageFormatException expected) {
        }
        try {
            m.setIntProperty("", 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void receivedPropertiesKeepTheirTypesAndAreReadOnlyUntilCleared() throws Exception {
        MessageImpl sent = message();
        sent.setIntProperty("JMS_TONG_MessageType", 6);
        sent.setLongProperty("big", Long.MAX_VALUE);
        sent.setFloatProperty("f", 0.25f);
        sent.setStringProperty("s", "v\u4e2d");
        MessageImpl got = Doubles.receive(new MessageImpl(1), Doubles.send(sent));
        assertEquals(Integer.valueOf(6), got.getObjectProperty("JMS_TONG_MessageType"));
        assertEquals(Long.MAX_VALUE, got.getLongProperty("big"));
        assertEquals(Float.valueOf(0.25f), got.getObjectProperty("f"));
        assertEquals("v\u4e2d", got.getStringProperty("s"));
        try {
            got.setStringProperty("s", "w");
            fail();
        } catch (MessageNotWriteableException expected) {
        }
        got.clearProperties();
        assertFalse(got.getPropertyNames().hasMoreElements());
        got.setStringProperty("s", "w");
        assertEquals("w", got.getStringProperty("s"));
    }
}
