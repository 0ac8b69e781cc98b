/*
 * Directory request with type code 80: it carries an int operation type, one of the four constants
 * below, a request string and a protocol version that defaults to VERSION.
 */
package com.pelbevia.remote.protocol.command;

public class JndiRequest   implements DataStructure {
    public static final byte DATA_STRUCTURE_TYPE = 80;

    public static final int LOOKUP = 0;

    public static final int BIND = 1;

    public static final int DELETE = 2;

    public static final int LIST = 3;

    
    public static final byte[] VERSION_BYTES = new byte[] { 0x56, 0x30, 0x30, 0x31 };

    /**
     * Packs the four bytes big-endian, with the first byte in the top eight bits. Masking each
     * byte with 0xFF stops sign extension from filling the upper bits.
     */
    public static final int VERSION = (VERSION_BYTES[0] & 0xFF) << 24 | (VERSION_BYTES[1] & 0xFF) << 16 | (VERSION_BYTES[2] & 0xFF) << 8
            | (VERSION_BYTES[3] & 0xFF);

    /**
     * Each new request starts with VERSION; setVersion can overwrite it, for example with a value
     * read from the wire.
     */
    protected int version = VERSION;

    protected int requestType;

    protected String requestInfo;

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return the requestType
     */
    public int getRequestType() {
        return requestType;
    }

    /**
     * @param requestType
     *            the requestType to set
     */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    /**
     * @return
     *     String info
     */
    public String getRequestInfo() {
        return requestInfo;
    }

    /**
     * @param info
     *            the info to set
     */
    public void setRequestInfo(String info) {
        this.requestInfo = info;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    public boolean isMarshallAware() {
        return false;
    }

}
