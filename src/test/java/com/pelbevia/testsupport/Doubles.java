package com.pelbevia.testsupport;

import com.pelbevia.tmqi.io.PacketProperties;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.jmsclient.MessageImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * Stand-ins of product objects for tests without a server: a ReadWritePacket that keeps what is set on it
 * (properties in their binary form), the packet work of a protocol handler, objects made without their
 * constructor.
 */
public final class Doubles {

    private Doubles() {
    }

    /** An object of the class made without a constructor (the ones it has connect or need a session). */
    public static Object withoutConstructor(Class type) throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return ((Unsafe) field.get(null)).allocateInstance(type);
    }

    /** A packet that keeps what is set on it. */
    public static ReadWritePacket packet() {
        final Map<String, Object> fields = new HashMap<String, Object>();
        InvocationHandler h = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                String name = m.getName();
                if (name.equals("setProperties")) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    PacketProperties.write((Hashtable) args[0], bos);
                    fields.put("Properties", bos.toByteArray());
                    return null;
                }
                if (name.equals("getProperties")) {
                    byte[] b = (byte[]) fields.get("Properties");
                    return b == null ? null : PacketProperties.parseProperties(new ByteArrayInputStream(b));
                }
                if (name.equals("setFlag")) {
                    fields.put("Flag" + args[0], args[1]);
                    return null;
                }
                if (name.startsWith("set")) {
                    fields.put(name.substring(3), args[0]);
                    return null;
                }
                Object v = fields.get(name.substring(3));
                Class<?> t = m.getReturnType();
                if (v == null && t == boolean.class) {
                    return Boolean.FALSE;
                }
                if (v == null && t == int.class) {
                    return Integer.valueOf(0);
                }
                if (v == null && t == long.class) {
                    return Long.valueOf(0);
                }
                return v;
            }
        };
        return (ReadWritePacket) Proxy.newProxyInstance(Doubles.class.getClassLoader(),
                new Class<?>[] { ReadWritePacket.class }, h);
    }

    /** The message a handler builds from a received packet: properties, body, then read-only. */
    public static <T extends MessageImpl> T receive(T message, ReadWritePacket pkt) throws Exception {
        message.setPacket(pkt);
        message.getPropertiesFromPacket();
        message.getMessageBodyFromPacket();
        message.setMessageReadMode(true);
        message.setPropertiesReadMode(true);
        return message;
    }

    /** What a handler does with a message it sends. */
    public static ReadWritePacket send(MessageImpl message) throws Exception {
        message.setMessageBodyToPacket();
        if (message.shouldCompress) {
            message.compress();
        }
        message.setPropertiesToPacket();
        return message.getPacket();
    }
}
