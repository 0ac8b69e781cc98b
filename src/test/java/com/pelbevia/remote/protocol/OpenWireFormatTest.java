package com.pelbevia.remote.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;

import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.JndiRequest;
import com.pelbevia.remote.protocol.command.LocalTransactionId;
import com.pelbevia.remote.protocol.command.LongInfo;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.command.StringInfo;
import com.pelbevia.remote.protocol.command.TmqiTempTopic;
import com.pelbevia.remote.protocol.command.TransactionId;
import com.pelbevia.tmqi.util.JMQXid;

public class OpenWireFormatTest {

    /** Properties that stay on the sending side. */
    private static final String[] LOCAL_ONLY = { "Message.type", "Message.redelivered", "Message.recievedByDFBridge",
            "MessageId.producerId" };

    private int next = 1;

    @Test
    public void everyRegisteredTypeComesBackWithEveryField() throws Exception {
        OpenWireFormat format = new OpenWireFormat();
        int types = 0;
        for (int type = 0; type < 256; type++) {
            DataStreamMarshaller dsm;
            try {
                dsm = format.getMarshaller((byte) type);
            } catch (IOException unknown) {
                continue;
            }
            DataStructure sent = dsm.createObject();
            assertEquals(type, sent.getDataStructureType() & 0xFF);
            fill(sent);
            assertSameFields(sent.getClass().getSimpleName(), sent, roundTrip(sent));
            types++;
        }
        assertEquals(49, types);
    }

    @Test
    public void longsOfEverySizeComeBack() throws Exception {
        long[] values = { 0, 1, 0xFFFFL, 0x10000L, 0xFFFFFFFFL, 0x100000000L, -1, Long.MIN_VALUE };
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], ((LongInfo) roundTrip(new LongInfo(values[i]))).getInfo());
        }
    }

    @Test
    public void aFrameOverTheLimitIsRefusedAndNothingIsWritten() throws Exception {
        Message message = new Message();
        message.setContent(new byte[0]);
        int overhead = marshal(new OpenWireFormat(), message).length;

        message.setContent(new byte[OpenWireFormat.MAX_FRAME_SIZE - overhead]);
        byte[] frame = marshal(new OpenWireFormat(), message);
        assertEquals(0xFFFF, frame.length);
        assertEquals(0xFFFF, new DataInputStream(new ByteArrayInputStream(frame)).readUnsignedShort());
        assertEquals(message.getContent().length, ((Message) unmarshal(new OpenWireFormat(), frame)).getContent().length);

        message.setContent(new byte[OpenWireFormat.MAX_FRAME_SIZE - overhead + 1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new OpenWireFormat().marshal(message, new DataOutputStream(out));
            fail("a frame of 65,536 bytes was written");
        } catch (IOException expected) {
            assertEquals(0, out.size());
        }
    }

    @Test
    public void theMagicPrecedesEachFrame() throws Exception {
        byte[] magic = "Tong_JMS".getBytes();
        OpenWireFormat format = new OpenWireFormat();
        format.setMagic(magic);
        JndiRequest request = new JndiRequest();
        request.setRequestType(JndiRequest.LOOKUP);
        request.setRequestInfo("RemoteConnectionFactory");
        byte[] frame = marshal(format, request);
        assertArrayEquals(magic, Arrays.copyOf(frame, 8));
        assertEquals("RemoteConnectionFactory", ((JndiRequest) unmarshal(format, frame)).getRequestInfo());
        try {
            unmarshal(format, marshal(new OpenWireFormat(), request));
            fail("a frame without the magic was read");
        } catch (IOException expected) {
        }
    }

    private DataStructure roundTrip(DataStructure sent) throws IOException {
        byte[] frame = marshal(new OpenWireFormat(), sent);
        assertEquals(frame.length, new DataInputStream(new ByteArrayInputStream(frame)).readUnsignedShort());
        return (DataStructure) unmarshal(new OpenWireFormat(), frame);
    }

    private static byte[] marshal(OpenWireFormat format, Object o) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        format.marshal(o, new DataOutputStream(out));
        return out.toByteArray();
    }

    private static Object unmarshal(OpenWireFormat format, byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        Object o = format.unmarshal(in);
        assertEquals(0, in.available());
        return o;
    }

    /** Gives every bean property of a data structure a value of its own, not the default. */
    private void fill(Object o) throws Exception {
        PropertyDescriptor[] properties = Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors();
        for (int i = 0; i < properties.length; i++) {
            PropertyDescriptor p = properties[i];
            if (p.getReadMethod() != null && p.getWriteMethod() != null) {
                p.getWriteMethod().invoke(o, new Object[] { valueOf(p.getPropertyType()) });
            }
        }
    }

    private Object valueOf(Class type) throws Exception {
        int n = next++;
        if (type == int.class) {
            return Integer.valueOf(100000 + n);
        } else if (type == long.class) {
            return Long.valueOf(0x123456789AL * n);
        } else if (type == short.class) {
            return Short.valueOf((short) (300 + n));
        } else if (type == byte.class) {
            return Byte.valueOf((byte) (n % 100 + 1));
        } else if (type == boolean.class) {
            return Boolean.TRUE;
        } else if (type == String.class) {
            return "v" + n + "\u00e9\u4e2d";
        } else if (type == byte[].class) {
            return new byte[] { (byte) n, 0, -1, (byte) (n + 1) };
        } else if (type == Throwable.class) {
            return new IllegalStateException("failure " + n);
        } else if (type == JMQXid.class) {
            return new JMQXid(n, new byte[] { (byte) n, 2 }, new byte[] { 3 });
        } else if (type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), 2);
            Array.set(array, 0, valueOf(type.getComponentType()));
            Array.set(array, 1, valueOf(type.getComponentType()));
            return array;
        }
        Class concrete = type;
        if (type == DataStructure.class) {
            concrete = StringInfo.class;
        } else if (type == Destination.class) {
            concrete = TmqiTempTopic.class;
        } else if (type == TransactionId.class) {
            concrete = LocalTransactionId.class;
        }
        assertTrue("no value for " + type, !Modifier.isAbstract(concrete.getModifiers()));
        Object value = concrete.getDeclaredConstructor().newInstance();
        fill(value);
        return value;
    }

    private static void assertSameFields(String path, Object expected, Object actual) throws Exception {
        if (expected == null) {
            assertNull(path, actual);
        } else if (expected instanceof byte[]) {
            assertArrayEquals(path, (byte[]) expected, (byte[]) actual);
        } else if (expected.getClass().isArray()) {
            assertEquals(path, Array.getLength(expected), Array.getLength(actual));
            for (int i = 0; i < Array.getLength(expected); i++) {
                assertSameFields(path + "[" + i + "]", Array.get(expected, i), Array.get(actual, i));
            }
        } else if (expected instanceof Throwable) {
            assertEquals(path, expected.getClass(), actual.getClass());
            assertEquals(path, ((Throwable) expected).getMessage(), ((Throwable) actual).getMessage());
        } else if (expected instanceof DataStructure) {
            assertEquals(path, expected.getClass(), actual.getClass());
            PropertyDescriptor[] properties = Introspector.getBeanInfo(expected.getClass()).getPropertyDescriptors();
            for (int i = 0; i < properties.length; i++) {
                PropertyDescriptor p = properties[i];
                String name = expected.getClass().getSimpleName() + "." + p.getName();
                if (p.getReadMethod() != null && p.getWriteMethod() != null
                        && !Arrays.asList(LOCAL_ONLY).contains(name)) {
                    assertSameFields(path + "." + p.getName(), p.getReadMethod().invoke(expected, new Object[0]),
                            p.getReadMethod().invoke(actual, new Object[0]));
                }
            }
        } else {
            assertEquals(path, expected, actual);
        }
    }
}
