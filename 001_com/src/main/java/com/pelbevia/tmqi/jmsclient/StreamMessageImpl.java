package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.AdministeredObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.StreamMessage;

/**
 * A stream message (packet type 4): a sequence of typed values read back in order with the JMS
 * conversions; a failed read leaves the position unchanged. The body travels as an int count and,
 * per value, a type byte and the value.
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage
{
    private static final byte NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, CHAR = 4, INT = 5, LONG = 6,
            FLOAT = 7, DOUBLE = 8, STRING = 9, BYTES = 10;

    private ArrayList values = new ArrayList();
    private int position = 0;
    /** Bytes of the current byte[] value not yet read by readBytes; -1 when none is being read. */
    private int bytesRemaining = -1;

    public StreamMessageImpl(int protocolType)
    {
        this(true, protocolType);
    }

    /**
     * @param writeMode true for a body in write-only mode (a new message), false for an empty
     *                  body in read-only mode
     */
    public StreamMessageImpl(boolean writeMode, int protocolType)
    {
        super(protocolType);
        setPacketType(4);
        messageReadMode = !writeMode;
    }

    public void reset() throws JMSException
    {
        messageReadMode = true;
        position = 0;
        bytesRemaining = -1;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        values = new ArrayList();
        position = 0;
        bytesRemaining = -1;
    }

    /** The next value, not consumed. */
    private Object next() throws JMSException
    {
        checkReadAccess();
        if (bytesRemaining >= 0) {
            throw conversionError(name(), values.get(position), "another field before the end of the byte[]");
        }
        if (position >= values.size()) {
            throw new MessageEOFException(AdministeredObject.cr.getKString("C4122"), "C4122");
        }
        return values.get(position);
    }

    private String name()
    {
        return "stream field " + position;
    }

    public boolean readBoolean() throws JMSException
    {
        boolean v = toBoolean(name(), next());
        position++;
        return v;
    }

    public byte readByte() throws JMSException
    {
        byte v = toByte(name(), next());
        position++;
        return v;
    }

    public short readShort() throws JMSException
    {
        short v = toShort(name(), next());
        position++;
        return v;
    }

    public char readChar() throws JMSException
    {
        char v = toChar(name(), next());
        position++;
        return v;
    }

    public int readInt() throws JMSException
    {
        int v = toInt(name(), next());
        position++;
        return v;
    }

    public long readLong() throws JMSException
    {
        long v = toLong(name(), next());
        position++;
        return v;
    }

    public float readFloat() throws JMSException
    {
        float v = toFloat(name(), next());
        position++;
        return v;
    }

    public double readDouble() throws JMSException
    {
        double v = toDouble(name(), next());
        position++;
        return v;
    }

    public String readString() throws JMSException
    {
        String v = toStringValue(name(), next());
        position++;
        return v;
    }

    public Object readObject() throws JMSException
    {
        Object v = next();
        position++;
        return (v instanceof byte[]) ? ((byte[]) v).clone() : v;
    }

    /**
     * Reads the current byte[] value in pieces: each call fills value as far as it can; a return
     * smaller than value.length ends the field (0 for an empty array), after a full buffer the next
     * call returns -1 if nothing is left. A null value returns -1.
     */
    public int readBytes(byte[] value) throws JMSException
    {
        if (bytesRemaining < 0) {
            Object v = next();
            if (v == null) {
                position++;
                return -1;
            }
            bytesRemaining = toBytes(name(), v).length;
        }
        byte[] field = (byte[]) values.get(position);
        int n = Math.min(value.length, bytesRemaining);
        System.arraycopy(field, field.length - bytesRemaining, value, 0, n);
        bytesRemaining -= n;
        if (n < value.length) {
            position++;
            bytesRemaining = -1;
            return (n == 0 && field.length > 0) ? -1 : n;
        }
        return n;
    }

    private void add(Object value) throws JMSException
    {
        checkMessageAccess();
        values.add(value);
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        add(Boolean.valueOf(value));
    }

    public void writeByte(byte value) throws JMSException
    {
        add(new Byte(value));
    }

    public void writeShort(short value) throws JMSException
    {
        add(new Short(value));
    }

    public void writeChar(char value) throws JMSException
    {
        add(new Character(value));
    }

    public void writeInt(int value) throws JMSException
    {
        add(new Integer(value));
    }

    public void writeLong(long value) throws JMSException
    {
        add(new Long(value));
    }

    public void writeFloat(float value) throws JMSException
    {
        add(new Float(value));
    }

    public void writeDouble(double value) throws JMSException
    {
        add(new Double(value));
    }

    public void writeString(String value) throws JMSException
    {
        add(value);
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        add(value.clone());
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        byte[] b = new byte[length];
        System.arraycopy(value, offset, b, 0, length);
        add(b);
    }

    /** Writes an objectified primitive, a String, a byte[] or null. */
    public void writeObject(Object value) throws JMSException
    {
        if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else if (value == null || value instanceof Boolean || value instanceof Byte || value instanceof Short
                || value instanceof Character || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof String) {
            add(value);
        } else {
            throw invalidType(value);
        }
    }

    public void setMessageBodyToPacket() throws JMSException
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(values.size());
            for (int i = 0; i < values.size(); i++) {
                Object v = values.get(i);
                if (v == null) {
                    dos.writeByte(NULL);
                } else if (v instanceof Boolean) {
                    dos.writeByte(BOOLEAN);
                    dos.writeBoolean(((Boolean) v).booleanValue());
                } else if (v instanceof Byte) {
                    dos.writeByte(BYTE);
                    dos.writeByte(((Byte) v).byteValue());
                } else if (v instanceof Short) {
                    dos.writeByte(SHORT);
                    dos.writeShort(((Short) v).shortValue());
                } else if (v instanceof Character) {
                    dos.writeByte(CHAR);
                    dos.writeChar(((Character) v).charValue());
                } else if (v instanceof Integer) {
                    dos.writeByte(INT);
                    dos.writeInt(((Integer) v).intValue());
                } else if (v instanceof Long) {
                    dos.writeByte(LONG);
                    dos.writeLong(((Long) v).longValue());
                } else if (v instanceof Float) {
                    dos.writeByte(FLOAT);
                    dos.writeFloat(((Float) v).floatValue());
                } else if (v instanceof Double) {
                    dos.writeByte(DOUBLE);
                    dos.writeDouble(((Double) v).doubleValue());
                } else if (v instanceof String) {
                    dos.writeByte(STRING);
                    writeArray(dos, ((String) v).getBytes("UTF-8"));
                } else {
                    dos.writeByte(BYTES);
                    writeArray(dos, (byte[]) v);
                }
            }
            dos.flush();
            writeMessageBody(bos.toByteArray());
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    private static void writeArray(DataOutputStream dos, byte[] b) throws IOException
    {
        dos.writeInt(b.length);
        dos.write(b);
    }

    public void getMessageBodyFromPacket() throws JMSException
    {
        byte[] body = readMessageBody();
        ArrayList list = new ArrayList();
        if (body != null && body.length > 0) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    byte type = dis.readByte();
                    switch (type) {
                        case NULL:
                            list.add(null);
                            break;
                        case BOOLEAN:
                            list.add(Boolean.valueOf(dis.readBoolean()));
                            break;
                        case BYTE:
                            list.add(new Byte(dis.readByte()));
                            break;
                        case SHORT:
                            list.add(new Short(dis.readShort()));
                            break;
                        case CHAR:
                            list.add(new Character(dis.readChar()));
                            break;
                        case INT:
                            list.add(new Integer(dis.readInt()));
                            break;
                        case LONG:
                            list.add(new Long(dis.readLong()));
                            break;
                        case FLOAT:
                            list.add(new Float(dis.readFloat()));
                            break;
                        case DOUBLE:
                            list.add(new Double(dis.readDouble()));
                            break;
                        case STRING:
                            list.add(new String(readArray(dis), "UTF-8"));
                            break;
                        case BYTES:
                            list.add(readArray(dis));
                            break;
                        default:
                            throw new IOException("Unknown stream value type " + type);
                    }
                }
            } catch (IOException e) {
                ExceptionHandler.handleException(e, "C4015");
            }
        }
        values = list;
        position = 0;
        bytesRemaining = -1;
    }

    private static byte[] readArray(DataInputStream dis) throws IOException
    {
        byte[] b = new byte[dis.readInt()];
        dis.readFully(b);
        return b;
    }
}
