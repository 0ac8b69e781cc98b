package com.pelbevia.tlq.basement;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Codec of the kernel's message property block: "\0TLQ", buffer length, data length and property count
 * (4 bytes each, big-endian), then per property key length, key, type byte, value length and value as
 * text ('S' String and Boolean, 'I', 's', 'L', 'F', 'D'; 'C' Byte as one raw byte), then a 0 byte.
 */
class KnlMessageProperties {
    private static Logger logger = LoggerFactory.getLogger(KnlMessageProperties.class);

    /**
     * Reads the properties of a block; end is where its data ends (16 + data length).
     */
    public static Hashtable getProperties(byte[] btd, int end) {
        Properties properties = new Properties();
        if (null == btd || btd.length < 27) {
            return properties;
        }
        if (readInt(btd, 0) != TlqMessage.PROPERTIES_PREFIX_INT) {
            return properties;
        }
        int cursor = TlqMessage.PROPERTIES_PREFIX_HEAD_LENGTH;
        do {
            try {
                int keyLength = readInt(btd, cursor);
                cursor += 4;
                String key = new String(btd, cursor, keyLength);
                cursor += keyLength;
                byte type = btd[cursor];
                cursor += 1;
                int valueLength = readInt(btd, cursor);
                cursor += 4;
                if (type == 'C') {
                    properties.put(key, Byte.valueOf(btd[cursor]));
                    cursor += 1;
                    continue;
                }
                String value = new String(btd, cursor, valueLength);
                cursor += valueLength;
                switch (type) {
                case 'S':
                    properties.put(key, value);
                    break;
                case 's':
                    properties.put(key, Short.valueOf(value));
                    break;
                case 'I':
                    properties.put(key, Integer.valueOf(value));
                    break;
                case 'L':
                case 'l':
                    properties.put(key, Long.valueOf(value));
                    break;
                case 'F':
                    properties.put(key, Float.valueOf(value));
                    break;
                case 'D':
                    properties.put(key, Double.valueOf(value));
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                logger.error("message properties are damaged at byte {}", Integer.valueOf(cursor), e);
                break;
            }
        } while (cursor + 1 < end);
        return properties;
    }

    /**
     * Writes the properties into buf and returns where their data ends (16 + data length).
     */
    public static int getByte(Hashtable properties, byte[] buf) {
        System.arraycopy(TlqMessage.PROPERTIES_PREFIX_BYTES, 0, buf, 0, 4);
        writeInt(buf.length, buf, 4);
        int cursor = TlqMessage.PROPERTIES_PREFIX_HEAD_LENGTH;
        for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Object value = properties.get(key);
            byte type;
            if (value instanceof String || value instanceof Boolean) {
                type = 'S';
            } else if (value instanceof Integer) {
                type = 'I';
            } else if (value instanceof Byte) {
                type = 'C';
            } else if (value instanceof Short) {
                type = 's';
            } else if (value instanceof Long) {
                type = 'L';
            } else if (value instanceof Float) {
                type = 'F';
            } else if (value instanceof Double) {
                type = 'D';
            } else {
                continue;
            }
            byte[] keyBytes = key.getBytes();
            byte[] valueBytes = value.toString().getBytes();
            writeInt(keyBytes.length, buf, cursor);
            cursor += 4;
            System.arraycopy(keyBytes, 0, buf, cursor, keyBytes.length);
            cursor += keyBytes.length;
            buf[cursor] = type;
            cursor += 1;
            writeInt(valueBytes.length, buf, cursor);
            cursor += 4;
            if (type == 'C') {
                buf[cursor] = ((Byte) value).byteValue();
                cursor += 1;
            } else {
                System.arraycopy(valueBytes, 0, buf, cursor, valueBytes.length);
                cursor += valueBytes.length;
            }
        }
        buf[cursor] = (byte) 0;
        writeInt(cursor - TlqMessage.PROPERTIES_PREFIX_HEAD_LENGTH, buf, 8);
        writeInt(properties.size(), buf, 12);
        return cursor;
    }

    public static int parseInteger(byte[] b) {
        if (b.length != 4) {
            throw new IllegalArgumentException();
        }
        return readInt(b, 0);
    }

    private static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
                | (b[offset + 3] & 0xFF);
    }

    private static void writeInt(int value, byte[] b, int offset) {
        b[offset] = (byte) ((value >> 24) & 0xFF);
        b[offset + 1] = (byte) ((value >> 16) & 0xFF);
        b[offset + 2] = (byte) ((value >> 8) & 0xFF);
        b[offset + 3] = (byte) (value & 0xFF);
    }
}
