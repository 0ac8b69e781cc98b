package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.io.PacketProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A map message (packet type 3): named typed values read back with the JMS conversions. The body
 * travels in the typed table format of PacketProperties.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage
{
    private Hashtable map = new Hashtable();

    public MapMessageImpl(int protocolType)
    {
        super(protocolType);
        setPacketType(3);
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        map = new Hashtable();
    }

    public void setMessageBodyToPacket() throws JMSException
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PacketProperties.write(map, bos);
            writeMessageBody(bos.toByteArray());
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void getMessageBodyFromPacket() throws JMSException
    {
        byte[] body = readMessageBody();
        if (body == null || body.length == 0) {
            map = new Hashtable();
            return;
        }
        try {
            map = PacketProperties.parseProperties(new ByteArrayInputStream(body));
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4015");
        }
    }

    public boolean getBoolean(String name) throws JMSException
    {
        return toBoolean(name, map.get(name));
    }

    public byte getByte(String name) throws JMSException
    {
        return toByte(name, map.get(name));
    }

    public short getShort(String name) throws JMSException
    {
        return toShort(name, map.get(name));
    }

    public char getChar(String name) throws JMSException
    {
        return toChar(name, map.get(name));
    }

    public int getInt(String name) throws JMSException
    {
        return toInt(name, map.get(name));
    }

    public long getLong(String name) throws JMSException
    {
        return toLong(name, map.get(name));
    }

    public float getFloat(String name) throws JMSException
    {
        return toFloat(name, map.get(name));
    }

    public double getDouble(String name) throws JMSException
    {
        return toDouble(name, map.get(name));
    }

    public String getString(String name) throws JMSException
    {
        return toStringValue(name, map.get(name));
    }

    public byte[] getBytes(String name) throws JMSException
    {
        return toBytes(name, map.get(name));
    }

    public Object getObject(String name) throws JMSException
    {
        return map.get(name);
    }

    public Enumeration getMapNames() throws JMSException
    {
        return map.keys();
    }

    public boolean itemExists(String name) throws JMSException
    {
        return map.containsKey(name);
    }

    /** Stores a value (a null value removes the name). */
    private void put(String name, Object value) throws JMSException
    {
        checkName(name);
        checkMessageAccess();
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    public void setBoolean(String name, boolean value) throws JMSException
    {
        put(name, Boolean.valueOf(value));
    }

    public void setByte(String name, byte value) throws JMSException
    {
        put(name, new Byte(value));
    }

    public void setShort(String name, short value) throws JMSException
    {
        put(name, new Short(value));
    }

    public void setChar(String name, char value) throws JMSException
    {
        put(name, new Character(value));
    }

    public void setInt(String name, int value) throws JMSException
    {
        put(name, new Integer(value));
    }

    public void setLong(String name, long value) throws JMSException
    {
        put(name, new Long(value));
    }

    public void setFloat(String name, float value) throws JMSException
    {
        put(name, new Float(value));
    }

    public void setDouble(String name, double value) throws JMSException
    {
        put(name, new Double(value));
    }

    public void setString(String name, String value) throws JMSException
    {
        put(name, value);
    }

    public void setBytes(String name, byte[] value) throws JMSException
    {
        put(name, value);
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
    {
        byte[] b = new byte[length];
        System.arraycopy(value, offset, b, 0, length);
        put(name, b);
    }

    /** Stores an objectified primitive, a String or a byte[]. */
    public void setObject(String name, Object value) throws JMSException
    {
        if (value != null && !(value instanceof Boolean || value instanceof Byte || value instanceof Short
                || value instanceof Character || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof String
                || value instanceof byte[])) {
            throw invalidType(value);
        }
        put(name, value);
    }
}
