/*
 * Converts between a java.util.Properties and a binary block made of a 16-byte header and one
 * entry per property. Each entry holds a 4-byte key length, the key bytes, a one-byte type code, a
 * 4-byte value length and the value. getByte writes the block into a buffer supplied by the
 * caller, and getProperties reads such a block back. Both sides use parseInt and parseInteger for
 * the big-endian 4-byte integers. Keys and values are turned into bytes and back with the platform
 * default charset, so the writer and the reader must share it.
 */
package com.pelbevia.tlq.base;

import java.util.Iterator;
import java.util.Properties;

class KnlMessageProperties {
    /**
     * This is the number of value bytes actually stored for a 'C' (Byte) entry, whatever length
     * the entry's length field declares.
     */
    private static final int CHARLENGTH=1; 

    /**
     * Returns an empty Properties when btd is null, is shorter than 27 bytes or does not start
     * with the expected prefix. num, not btd.length, bounds the entry loop.
     */
    public static Properties getProperties(byte[] btd, int num) {
        Properties properties = new Properties();
        if (null == btd || btd.length < 27) {
            return properties;
        }        
        byte[] PropertiesPrefixBytes = new byte[4];
        System.arraycopy(btd, 0, PropertiesPrefixBytes, 0,4);
        // The first four bytes are compared as a big-endian int against
        // TlqMessage.PROPERTIES_PREFIX_INT.
        int PropertiesPrefix = parseInteger(PropertiesPrefixBytes);
        if (PropertiesPrefix != 
        	TlqMessage.PROPERTIES_PREFIX_INT) {
            return properties;
        }
        
        // Entries start right after the 16-byte header, and the length and count fields at offsets
        // 4 to 15 are not read here.
        int cursor = 16;
        // Each pass consumes one entry, and the loop runs as long as cursor+1 stays below num, so
        // the first entry is always attempted. A malformed entry throws: a bad length or an
        // unparseable number raises an array or NumberFormatException. The stack trace is then
        // printed and the properties read so far are returned.
        do {
        	try { 
	            byte[] KeyLengthBytes = new byte[4];
	            System.arraycopy(btd, cursor, KeyLengthBytes, 0,4);
	            int KeyLength = parseInteger(KeyLengthBytes);
	            cursor = cursor + 4;

	            byte[] keyBytes = new byte[KeyLength];
	            System.arraycopy(btd, cursor, keyBytes, 0,KeyLength);
	            String key = new String(keyBytes);
	            cursor = cursor + KeyLength;

	            // This is the one-byte type code that selects the case in the switch below.
	            byte type = btd[cursor];
	            cursor = cursor + 1;
	
	            byte[] ValueLengthBytes = new byte[4];
	            System.arraycopy(btd, cursor, ValueLengthBytes, 0,4);
	            int ValueLength = parseInteger(ValueLengthBytes);
	            cursor = cursor + 4;

	            byte[] valueBytes = new byte[ValueLength];
	            // 'C' values occupy a single byte regardless of the declared length
	            if(type != 67)     System.arraycopy(btd, cursor, valueBytes, 0,ValueLength);   
	            else {
	                // For example, a Byte 65 is written with declared length 2 (the text "65") but
	                // only one data byte. Here the cursor is pulled back by 2-1=1, and the line
	                // below adds 2, so the cursor moves one byte in total.
	                System.arraycopy(btd, cursor, valueBytes, 0,CHARLENGTH); 
	                cursor = cursor - (ValueLength-CHARLENGTH);  
	            	}        
	            cursor = cursor + ValueLength;
	
	            // Every type except 'C' carries its value as text, which the switch parses back.
	            String value = new String(valueBytes);
	                    	
	            // The codes are ASCII letters: 'S' string, 'C' byte, 's' short, 'I' int, 'L' and
	            // 'l' long, 'F' float and 'D' double. Numbers are parsed from their decimal text.
	            // An unknown code drops the entry and the loop goes on.
	            switch (type) {
	                case 83: {
	                    properties.put(key, new String(value));
	                    break;
	                }
	                case 67: {
	                    properties.put(key,new Byte(valueBytes[0]));
	                    break;
	                }
	                case 115: {
	                    properties.put(key, new Short(value));
	                    break;
	                }
	                case 73: {
	                    properties.put(key, new Integer(value));
	                    break;
	                }
	                case 76: {
	                    properties.put(key, new Long(value));
	                    break;
	                }
	                case 108: {
	                    properties.put(key, new Long(value));
	                    break;
	                }
	                case 70: {
	                    properties.put(key, new Float(value));
	                    break;
	                }
	                case 68: {
	                    properties.put(key, new Double(value));
	                    break;
	                }
	                default:
	                    break;
	            }
        } catch (Exception e) {     
            e.printStackTrace();            
            break;
        }
        
        } while (cursor + 1 < num);
        return properties;
    }

    /**
     * Fills buf from offset 0 and returns the offset of the trailing zero byte. buf must hold the
     * header, every entry and that byte, and every key must be a String or the cast throws
     * ClassCastException. Offsets 4-7 get buf.length, 8-11 the byte count from offset 16 to the
     * terminator, and 12-15 get propertie.size().
     */
    public static int getByte(Properties propertie, byte[] buf) {
		System.arraycopy(TlqMessage.PROPERTIES_PREFIX_BYTES, 0, buf, 0, 4);     
		System.arraycopy(parseInt(buf.length), 0, buf, 4, 4); 
        int cursor = 16;
          
        // Entries come out in the key-set order of the underlying Hashtable, not in insertion
        // order.
        for (Iterator iterator = propertie.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            byte[] keyBytes = key.getBytes(); 
            int keyLength = keyBytes.length; 
            Object values = propertie.get(key);
            // Every value is written as its toString() text. For example, key "ab" with Integer 42
            // becomes 00 00 00 02 'a' 'b' 'I' 00 00 00 02 '4' '2', which is 13 bytes.
            byte[] valuesbytes = values.toString().getBytes(); 
            int valueLength = valuesbytes.length; 
    
            if (values instanceof String) {
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		buf[cursor] = 83;  
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		System.arraycopy(valuesbytes, 0, buf, cursor, valueLength);
                cursor += valueLength;
            }
            else if (values instanceof Integer) { 
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		buf[cursor] = 73;
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		System.arraycopy(valuesbytes, 0, buf, cursor, valueLength);
                cursor += valueLength;
            }
            else if (values instanceof Boolean) { 
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		// A Boolean is tagged 'S', so getProperties returns it as the String "true" or
        		// "false".
        		buf[cursor] = 83;
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		System.arraycopy(valuesbytes, 0, buf, cursor, valueLength);
                cursor += valueLength;
            }
            else if (values instanceof Byte) { 
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		buf[cursor] = 67;
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		byte b = ((Byte)values).byteValue();
        		byte[] ab = new byte[1];
        		ab[0] = b;
        		// The length field already written is the length of the text, for example 2 for
        		// "65", but only the raw byte is stored; the 'C' branch in getProperties relies on
        		// this.
        		valueLength = 1;
        		System.arraycopy(ab, 0, buf, cursor, valueLength);
                cursor += valueLength;
            }
            else if (values instanceof Short) { 
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		buf[cursor] = 115;  
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		System.arraycopy(valuesbytes, 0, buf, cursor, valueLength);
                cursor += valueLength;
            }
            else if (values instanceof Long) { 
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		// Long is always tagged 'L' here, though the reader also accepts 'l'.
        		buf[cursor] = 76;  
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		System.arraycopy(valuesbytes, 0, buf, cursor, valueLength);
                cursor += valueLength;
            }
            else if (values instanceof Float) { 
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		buf[cursor] = 70;  
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		System.arraycopy(valuesbytes, 0, buf, cursor, valueLength);
                cursor += valueLength;
            }
            else if (values instanceof Double) { 
        		System.arraycopy(parseInt(keyLength), 0, buf, cursor, 4);
        		cursor+= 4;
        		System.arraycopy(keyBytes, 0, buf, cursor, keyLength);
        		cursor += keyLength;
        		buf[cursor] = 68;  
        		cursor += 1;
        		System.arraycopy(parseInt(valueLength), 0,buf,cursor,4);
        		cursor += 4;
        		System.arraycopy(valuesbytes, 0, buf, cursor, valueLength);
                cursor += valueLength;
            } 
        }
        // This zero byte follows the last entry, and the returned cursor points at it.
        buf[cursor] = (byte)0;
        // The body length leaves out the 16-byte header: a single 13-byte entry gives cursor 29
        // and stores 13.
        System.arraycopy(parseInt(cursor-16), 0, buf, 8, 4); 
        System.arraycopy(parseInt(propertie.size()), 0, buf, 12, 4); 
        return cursor;
    }

    /**
     * Writes the int big-endian, most significant byte first. For example, 300 gives 00 00 01 2C.
     */
    public static byte[] parseInt(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8) & 0xFF);
        b[3] = (byte) (value & 0xFF);
        return b;
    }

    /**
     * This is the inverse of parseInt. The & 0xFF mask keeps a byte such as 0xFF from
     * sign-extending to -1 before it is shifted. Any array whose length is not 4 throws
     * IllegalArgumentException.
     */
    public static int parseInteger(byte[] b) {
        if (b.length!=4){
            throw new IllegalArgumentException();
        }
        else {
            return (((b[0] & 0xFF) << 24)|((b[1] & 0xFF) << 16)|((b[2] & 0xFF) << 8)|(b[3] & 0xFF));
        }
    }
}
