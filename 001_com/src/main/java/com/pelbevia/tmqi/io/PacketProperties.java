package com.pelbevia.tmqi.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The typed property table of a packet (version 301) in binary form: an int count, then for each
 * entry its UTF name, a short type code and the value.
 */
public class PacketProperties
{
    static final short BOOLEAN = 1;
    static final short BYTE = 2;
    static final short SHORT = 3;
    static final short INTEGER = 4;
    static final short LONG = 5;
    static final short FLOAT = 6;
    static final short DOUBLE = 7;
    static final short STRING = 8;
    static final short CHAR = 9;
    static final short BYTES = 10;

    private PacketProperties()
    {
    }

    /** Writes the table; values may be any wrapper of a primitive, String or byte[]. */
    public static void write(Map props, OutputStream os) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(props.size());
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            dos.writeUTF((String) e.getKey());
            Object v = e.getValue();
            if (v instanceof Boolean) {
                dos.writeShort(BOOLEAN);
                dos.writeBoolean(((Boolean) v).booleanValue());
            } else if (v instanceof Byte) {
                dos.writeShort(BYTE);
                dos.writeByte(((Byte) v).byteValue());
            } else if (v instanceof Short) {
                dos.writeShort(SHORT);
                dos.writeShort(((Short) v).shortValue());
            } else if (v instanceof Integer) {
                dos.writeShort(INTEGER);
                dos.writeInt(((Integer) v).intValue());
            } else if (v instanceof Long) {
                dos.writeShort(LONG);
                dos.writeLong(((Long) v).longValue());
            } else if (v instanceof Float) {
                dos.writeShort(FLOAT);
                dos.writeFloat(((Float) v).floatValue());
            } else if (v instanceof Double) {
                dos.writeShort(DOUBLE);
                dos.writeDouble(((Double) v).doubleValue());
            } else if (v instanceof String) {
                byte[] b = ((String) v).getBytes("UTF-8");
                dos.writeShort(STRING);
                dos.writeInt(b.length);
                dos.write(b);
            } else if (v instanceof Character) {
                dos.writeShort(CHAR);
                dos.writeChar(((Character) v).charValue());
            } else if (v instanceof byte[]) {
                byte[] b = (byte[]) v;
                dos.writeShort(BYTES);
                dos.writeInt(b.length);
                dos.write(b);
            } else {
                throw new IOException("Unsupported property type: " + v.getClass().getName());
            }
        }
        dos.flush();
    }

    /** Reads a table written by write(). */
    public static Hashtable parseProperties(InputStream is) throws IOException
    {
        DataInputStream dis = new DataInputStream(is);
        int count = dis.readInt();
        Hashtable props = new Hashtable(count < 0 ? 0 : count);
        for (int i = 0; i < count; i++) {
            String name = dis.readUTF();
            short type = dis.readShort();
            Object v;
            switch (type) {
                case BOOLEAN:
                    v = Boolean.valueOf(dis.readBoolean());
                    break;
                case BYTE:
                    v = new Byte(dis.readByte());
                    break;
                case SHORT:
                    v = new Short(dis.readShort());
                    break;
                case INTEGER:
                    v = new Integer(dis.readInt());
                    break;
                case LONG:
                    v = new Long(dis.readLong());
                    break;
                case FLOAT:
                    v = new Float(dis.readFloat());
                    break;
                case DOUBLE:
                    v = new Double(dis.readDouble());
                    break;
                case STRING:
                    v = new String(readBytes(dis), "UTF-8");
                    break;
                case CHAR:
                    v = new Character(dis.readChar());
                    break;
                case BYTES:
                    v = readBytes(dis);
                    break;
                default:
                    throw new IOException("Unknown property type " + type + " of " + name);
            }
            props.put(name, v);
        }
        return props;
    }

    private static byte[] readBytes(DataInputStream dis) throws IOException
    {
        int len = dis.readInt();
        if (len < 0) {
            throw new IOException("Negative length " + len);
        }
        byte[] b = new byte[len];
        dis.readFully(b);
        return b;
    }
}
