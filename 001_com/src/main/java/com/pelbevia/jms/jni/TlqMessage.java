/*
 * Adds message-id, correlation-id and typed user-property accessors on top of the inherited
 * message fields. The id setters copy at most 32 bytes into the inherited MsgId or CorrMsgId
 * arrays, and the id getters decode exactly 32 bytes back as UTF-8. The property getters read the
 * same properties table that setLongProperty, setUserProperties and the inherited setters fill,
 * and cast the stored object to the requested wrapper type.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class TlqMessage  extends com.pelbevia.tlq.basement.TlqMessage {

    static Logger  logger = LoggerFactory.getLogger( TlqMessage.class );

    public final static int  maxPropertyLen      = 1024;
    public final static String JMSDestination =	"TLQ_Destination";
    public final static String PROPERTIES_PREFIX = "\0TLQ";

    public void setSubFlag(char flag){
    	 SubFlag =flag;
    }
    
    /**
     * Encodes the id to UTF-8 and copies min(byte length, 32) bytes. A 4-byte id overwrites only
     * MsgId[0..3] and leaves the later bytes as they were. A 40-byte id is cut at 32 bytes,
     * possibly inside a multi-byte character. A null id leaves MsgId unchanged.
     */
    public void setMsgId(String m) {
        try {
            if(m != null){
                int len = 32;
                if( (m.getBytes("UTF-8")).length < len){
                    len = (m.getBytes("UTF-8")).length;
                }
                System.arraycopy(m.getBytes("UTF-8"), 0, MsgId, 0, len);
            }
        } catch (UnsupportedEncodingException ex) {
            logger.error("", ex);
        }
    }
    
    public void setMsgId(byte[] m) {
        if(m != null){
            int len = 32;
            if( m.length < len){
                len = m.length;
            }
            System.arraycopy(m, 0, MsgId, 0, len);
        }
    }
    /**
     * Returns the live MsgId array, so writes by the caller change this message's id.
     */
    public byte[] getByteMsgId(){
    	return MsgId;
    }
    /**
     * Decodes all 32 bytes with no trimming at a NUL, so bytes left over from a shorter setMsgId
     * stay inside the returned string.
     */
    public String getMsgId() {
        try {
            return new String(MsgId, 0, 32, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.error("", ex);
        }

        return null;
    }
    public byte[]  getByteCorrMsgId(  ){
        return CorrMsgId;
    }

    public void setCorrMsgId(byte[] m) {
        if(m != null){
            int len = 32;
            if( m.length < len){
                len = m.length;
            }
            System.arraycopy(m, 0, CorrMsgId, 0, len);
        }
    }

    /**
     * Applies the same 32-byte truncation and partial overwrite as setMsgId(String), here to
     * CorrMsgId; the debug line logs the full encoded length next to the number of bytes copied.
     */
    public void setCorrMsgId(String m) {
        try {
            if(m != null){
                int len = 32;
                if( ( m.getBytes("UTF-8")).length < len){
                    len = (m.getBytes("UTF-8")).length;
                }
                logger.debug("length: " + m.getBytes("UTF-8").length + ", " + len);
                System.arraycopy(m.getBytes("UTF-8"), 0, CorrMsgId, 0, len);
            }
        } catch (UnsupportedEncodingException ex) {
            logger.error("", ex);
        }
    }

    public String getCorrMsgId() {
        try {
            return new String(CorrMsgId, 0, 32, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.error("", ex);
        }

        return null;
    }

    public void setLongProperty( String propName, long value ){
        properties.put(propName, Long.valueOf(value));
    }
    
    public Integer getIntegerObjectProperty( String propName ){
        return ( Integer)properties.get( propName );
    }

    public  Byte getByteObjectProperty( String propName ){
    	return ( Byte )properties.get( propName );
    }
    public Boolean getBooleanObjectProperty( String propName ){
        return ( Boolean)properties.get( propName );
    }
    
    /**
     * The cast unboxes to a primitive, so an absent name throws NullPointerException and a value
     * stored as another type throws ClassCastException; the Object variants return null for an
     * absent name instead.
     */
    public  double getDoubleProperty( String propName ){
        return ( Double ) properties.get( propName );
    }
    
    public Double getDoubleObjectProperty( String propName){
        return ( Double ) properties.get( propName );
    }
    
    public float getFloatProperty( String propName){
    	return ( Float )properties.get( propName );
    }

    public Float getFloatObjectProperty( String propName ){
    	return ( Float )properties.get( propName );
    }

    public short getShortProperty( String propName ){
     	return (Short)properties.get( propName );
    }
    
    public Short getShortObjectProperty( String propName){
     	return (Short)properties.get( propName );
    }
    
    public long getLongProperty( String propName){
        return ( Long ) properties.get( propName );
    }

    public Long getLongObjectProperty( String propName ) {
        return( Long)properties.get( propName );
    }
    
    public Object getObjectProperty( String propName ){
        return properties.get( propName );
    }
    
    public void setPropertiesByte( byte[] value ){
        propStr = value;
    }



    /**
     * Runs the inherited parsePropertiesByte on every call before returning propStr.
     */
    public byte[] getPropertiesByte(){
        parsePropertiesByte();
        return propStr;
    }

    // Length of a NUL-terminated byte string
    public static int getCLength(byte[] b){
        // Stops at the first zero byte, or at the end if there is none: {65,66,0,67} gives 2,
        // {65,66} gives 2, and an empty array gives 0.
        int i;
        for(i=0;i<b.length && b[i]!=0;i++)
        {
        }
        return i;
    }

    public static final byte[] PROPERTIES_PREFIX_BYTES = PROPERTIES_PREFIX.getBytes();
    /**
     * The prefix has four characters, so the head length is 4 + 3*4 = 16.
     */
    public static final int PROPERTIES_PREFIX_HEAD_LENGTH =PROPERTIES_PREFIX.length() + 3*4;


	public Hashtable getUserProperties() {
		return properties;
	}

	/**
	 * Replaces the table reference, so later property setters write into the caller's table, and
	 * getUserProperties returns that same live table.
	 */
	public void setUserProperties(Hashtable properties) {
		this.properties = properties;
	}
}
