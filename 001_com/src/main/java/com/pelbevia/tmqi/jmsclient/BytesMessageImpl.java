package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.AdministeredObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

/**
 * A bytes message (packet type 2): written with the DataOutput encodings while the body is
 * write-only, read back after reset() or on receipt; the body travels as those bytes.
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage
{
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private DataOutputStream dos = new DataOutputStream(bos);
    private byte[] body = new byte[0];
    private DataInputStream dis = null;

    public BytesMessageImpl(int protocolType)
    {
        this(true, protocolType);
    }

    /**
     * @param writeMode true for a body in write-only mode (a new message), false for an empty
     *                  body in read-only mode
     */
    public BytesMessageImpl(boolean writeMode, int protocolType)
    {
        super(protocolType);
        setPacketType(2);
        if (!writeMode) {
            messageReadMode = true;
            dis = new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    /** Puts the body in read-only mode and positions it at the start. */
    public void reset() throws JMSException
    {
        if (!messageReadMode) {
            body = bos.toByteArray();
            messageReadMode = true;
        }
        dis = new DataInputStream(new ByteArrayInputStream(body));
    }

    public long getBodyLength() throws JMSException
    {
        checkReadAccess();
        return body.length;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
        body = new byte[0];
        dis = null;
    }

    public void setMessageBodyToPacket() throws JMSException
    {
        writeMessageBody(messageReadMode ? body : bos.toByteArray());
    }

    public void getMessageBodyFromPacket() throws JMSException
    {
        byte[] b = readMessageBody();
        body = (b == null) ? new byte[0] : b;
        dis = new DataInputStream(new ByteArrayInputStream(body));
    }

    private JMSException readError(IOException e) throws JMSException
    {
        if (e instanceof EOFException) {
            return new MessageEOFException(AdministeredObject.cr.getKString("C4122"), "C4122");
        }
        ExceptionHandler.handleException(e, "C4015");
        return null;
    }

    public boolean readBoolean() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readBoolean();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public byte readByte() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readByte();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public int readUnsignedByte() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readUnsignedByte();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public short readShort() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readShort();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public int readUnsignedShort() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readUnsignedShort();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public char readChar() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readChar();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public int readInt() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readInt();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public long readLong() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readLong();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public float readFloat() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readFloat();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public double readDouble() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readDouble();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public String readUTF() throws JMSException
    {
        checkReadAccess();
        try {
            return dis.readUTF();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public int readBytes(byte[] value) throws JMSException
    {
        return readBytes(value, value.length);
    }

    /** Reads up to length bytes; -1 when no byte is left. */
    public int readBytes(byte[] value, int length) throws JMSException
    {
        checkReadAccess();
        if (length < 0 || length > value.length) {
            throw new IndexOutOfBoundsException("length " + length);
        }
        try {
            return dis.read(value, 0, length);
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeBoolean(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeByte(byte value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeByte(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeShort(short value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeShort(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeChar(char value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeChar(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeInt(int value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeInt(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeLong(long value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeLong(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeFloat(float value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeFloat(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeDouble(double value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeDouble(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeUTF(String value) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.writeUTF(value);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        checkMessageAccess();
        try {
            dos.write(value, offset, length);
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    /** Writes an objectified primitive, a String or a byte[]; null is a NullPointerException. */
    public void writeObject(Object value) throws JMSException
    {
        if (value == null) {
            throw new NullPointerException();
        }
        if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof Character) {
            writeChar(((Character) value).charValue());
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            writeUTF((String) value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else {
            throw invalidType(value);
        }
    }
}
