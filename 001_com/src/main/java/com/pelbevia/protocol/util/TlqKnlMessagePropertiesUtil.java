package com.pelbevia.protocol.util;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TlqKnlMessagePropertiesUtil
{
    static Logger logger = LoggerFactory.getLogger(TlqKnlMessagePropertiesUtil.class);

    public final static String PROPERTIES_PREFIX = "\u0000TLQ";
    public final static byte[] PROPERTIES_PREFIX_BYTES = PROPERTIES_PREFIX.getBytes();
    
    /* header: prefix, total length, data length, property count (4 bytes each) */
    public final static int PROPERTIES_PREFIX_HEAD_LENGTH = 16;

    public final static int PROPERTIES_PREFIX_INT = parseInteger(PROPERTIES_PREFIX.getBytes());

    public static Properties getProperties(byte[] propertiesData, int len)
    {
        Properties properties = new Properties();
        if (null == propertiesData || propertiesData.length < 27) ///属性信息不完整
        {
            return properties;
        }
        byte[] prefix = new byte[4];
        System.arraycopy(propertiesData, 0, prefix, 0, 4);
        if (parseInteger(prefix) != PROPERTIES_PREFIX_INT)/* 属性信息前缀不符TLQ属性信息 */
        {
            return properties;
        }
        int pos = PROPERTIES_PREFIX_HEAD_LENGTH;

        do
        {
            try
            {
                if (propertiesData.length - pos < 4)
                {
                    break;
                }
                byte[] nameLength = new byte[4];
                System.arraycopy(propertiesData, pos, nameLength, 0, 4);
                int length = parseInteger(nameLength);
                pos = pos + 4;
                /* name, type byte and value length must fit in the data */
                if (length < 0 || length > propertiesData.length - pos - 5)
                {
                    break;
                }
                byte[] nameByte = new byte[length];
                System.arraycopy(propertiesData, pos, nameByte, 0, length);
                String name = new String(nameByte);
                pos = pos + length;	
                byte type = propertiesData[pos];
                pos++;
                byte[] valueByteLength = new byte[4];
                System.arraycopy(propertiesData, pos, valueByteLength, 0, 4);
                int valueLength = parseInteger(valueByteLength);
                pos = pos + 4;
                if (valueLength < 0 || valueLength > propertiesData.length - pos)
                {
                    break;
                }
                byte[] valueByte = new byte[valueLength];
                System.arraycopy(propertiesData, pos, valueByte, 0, valueLength);
                String value = new String(valueByte);
                pos = pos + valueLength;

                switch (type)
                {
                /* string or boolean */
                case 'S':
                {

                    String stringValue = new String(value);
                    if (stringValue.equals("true") || stringValue.equals("false"))
                    {
                        properties.put(name, Boolean.valueOf(stringValue));
                    }
                    else
                    {
                        properties.put(name , stringValue);
                    }
                    break;
                }
                /* byte */
                case 'C':
                {
                    properties.put(name, new Byte(valueByte[0]));
                    break;
                }
                /* short */
                case 's':
                {
                    properties.put(name , new Short(value));
                    break;
                }
                /* int */
                case 'I':
                {                    
                    properties.put(name , new Integer(value));
                    break;
                }
                /* long */
                case 'L':
                {
                    properties.put(name , new Long(value));
                    break;
                }
                case 'l':
                {
                    properties.put(name , new Long(value));
                    break;
                }
                /* float  */
                case 'F':
                {
                    properties.put(name , new Float(value));
                    break;
                }
                /* double */
                case 'D':
                {
                    properties.put(name, new Double(value));
                    break;
                }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } while (pos + 1 < len);
        return properties;
    }

    public static int getByte(Map map, byte[] knlByte)
    {
        System.arraycopy(PROPERTIES_PREFIX_BYTES, 0, knlByte, 0, 4);
        System.arraycopy(parseInt(knlByte.length), 0, knlByte, 4, 4);
        int pos = PROPERTIES_PREFIX_HEAD_LENGTH;
        Set<String> keys = map.keySet();
        for (Iterator<String> it = keys.iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            byte[] keyByte = key.getBytes();
            int keyLen = keyByte.length;

            Object value = map.get(key);
            byte[] valueByte = value.toString().getBytes();
            int valueLen = valueByte.length;
            if (value instanceof String)
            {
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 'S';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }
            else if(value instanceof Integer)
            {
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 'I';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }
            else if (value instanceof Boolean)
            {
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 'S';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }
            else if (value instanceof Byte)
            {
                byte tmp = ((Byte) value).byteValue();
                valueByte = new byte[1];
                valueByte[0] = tmp;
                valueLen = valueByte.length;
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 'C';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }

            else if (value instanceof Short)
            {
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 's';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }
            else if (value instanceof Long)
            {
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 'L';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }
            else if (value instanceof Float)
            {
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 'F';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }
            else if(value instanceof Double)
            {
                System.arraycopy(parseInt(keyLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(keyByte, 0, knlByte, pos, keyLen);
                pos = pos + keyLen;
                knlByte[pos] = 'D';
                pos++;
                System.arraycopy(parseInt(valueLen), 0, knlByte, pos, 4);
                pos = pos + 4;
                System.arraycopy(valueByte, 0, knlByte, pos, valueLen);
                pos = pos + valueLen;
            }
        }
        knlByte[pos] = 0x00;
        System.arraycopy(parseInt(pos - PROPERTIES_PREFIX_HEAD_LENGTH), 0, knlByte, 8, 4);
        System.arraycopy(parseInt(map.size()), 0, knlByte, 12, 4);
        return pos;
    }
    public static int getByte(Map map, JMQByteArrayOutputStream os)
    {
        os.write(PROPERTIES_PREFIX_BYTES, 0, 4);
        os.write(new byte[8], 0, 8);
        os.write(parseInt (map.size()), 0, 4);
        int pos = PROPERTIES_PREFIX_HEAD_LENGTH;
        Set<String> keys = map.keySet();
        for (Iterator<String> it = keys.iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            byte[] keyByte = key.getBytes();
            int keyLen = keyByte.length;

            Object value = map.get(key);
            byte[] valueByte = value.toString().getBytes();
            int valueLen = valueByte.length;

            os.write(parseInt(keyLen), 0, 4);
            pos = pos + 4;
            os.write(keyByte, 0, keyLen);
            pos = pos + keyLen;

            if (value instanceof String)
            {
                os.write('S');
            }
            else if(value instanceof Integer)
            {
                os.write('I');
            }
            else if (value instanceof Boolean)
            {
                os.write('S');
            }
            else if (value instanceof Byte)
            {
                os.write('C');
                byte tmp = ((Byte) value).byteValue();
                valueByte = new byte[1];
                valueByte[0] = tmp;
                valueLen = valueByte.length;
            }
            else if (value instanceof Short)
            {
                os.write('s');
            }
            else if (value instanceof Long)
            {
                os.write('L');
            }
            else if (value instanceof Float)
            {
                os.write('F');
            }
            else if(value instanceof Double)
            {
                os.write( 'D');
            }

            pos = pos + 1;
            os.write(parseInt(valueLen), 0, 4);
            pos = pos + 4;
            os.write(valueByte, 0, valueLen);
            pos = pos + valueLen;
        }
        os.write(0);
        System.arraycopy(
               parseInt(os.getCount()),  0, os.getBuf(), 4, 4);
        System.arraycopy(
                parseInt(pos - PROPERTIES_PREFIX_HEAD_LENGTH),  0, os.getBuf(), 8, 4);

        return pos;
    }
    public static byte[] parseInt(int intValue)
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (intValue >> 24 & 0xff);
        bytes[1] = (byte) (intValue >> 16 & 0xff);
        bytes[2] = (byte) (intValue >> 8 & 0xff);
        bytes[3] = (byte) (intValue & 0xff);
        return bytes;
    }

    public static int parseInteger(byte[] bytes)
    {
        if (bytes.length != 4)
        {
            throw new IllegalArgumentException();
        }

        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
    public static void main(String argv[])
    {
        HashMap<String,Object> map = new HashMap<String,Object>();
        String key ="test";
        Integer value = new Integer(1);
        map.put("JMS_TONG_Encrypted",
                  (new Boolean(true)));
        map.put("JMS_TONG_Compressed",
                  (new Boolean(true)));
        byte[] knlByte = new byte[100];

        getByte(map,  knlByte);
        for(int i =0; i<4; i++)
        {
            System.out.print(PROPERTIES_PREFIX_BYTES[i] + " ");
        }
        System.out.println();
        for(int i =0; i<4; i++)
        {
            System.out.print(parseInt(100)[i] + " ");
        }
        System.out.println();
        for(int i =0; i<4; i++)
        {
            System.out.print(parseInt(key.length())[i] + " ");
        }
        System.out.println();
        for(int i =0; i<key.length(); i++)
        {
            System.out.print(key.getBytes()[i] + " ");
        }
        System.out.println();

          System.out.println((int)'I');
        for(int i =0; i<4; i++)
        {
            System.out.print(parseInt(value.toString().length())[i] + " ");
        }
        System.out.println();
        for(int i =0; i<value.toString().length(); i++)
        {
            System.out.print(value.toString().getBytes()[i] + " ");
        }
        System.out.println();

        for(int i =0; i<knlByte.length; i++)
        {
            System.out.print(knlByte[i] + " ");
        }
        JMQByteArrayOutputStream os = new JMQByteArrayOutputStream(new byte[30]);
        getByte(map, os);
        System.out.println();
        System.out.println("count:" +os.getCount());
        for(int i =0; i<os.getCount(); i++)
        {
            System.out.print(os.getBuf() [i] + " ");
        }

    }
}
