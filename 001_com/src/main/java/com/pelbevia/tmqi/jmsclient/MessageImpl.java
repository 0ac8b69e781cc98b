package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.io.SysMessageID;
import com.pelbevia.tmqi.util.TupleOutput;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * The JMS message of this provider, and the message without body (packet type 6). The message lives
 * on the packet of its route (made on first use from the protocol type, or set by the protocol
 * handler on receipt): header values set on the message are kept and written into the packet,
 * those of a received message are the packet's; the body travels as the packet's bytes and the
 * properties as its typed table. Subclasses keep their body in its own form and turn it into
 * bytes in setMessageBodyToPacket / back in getMessageBodyFromPacket.
 */
public class MessageImpl implements Message
{
    /** Setting this property to true asks for the body to be compressed on the remote route. */
    static final String COMPRESS_PROPERTY = "JMS_TONG_Compressed";
    /** Set by compress(): the body travels deflated and this is its original length. */
    static final String UNCOMPRESSED_SIZE = "JMS_TONG_UncompressedSize";

    /** The properties (Boolean, Byte, Short, Integer, Long, Float, Double, String values). */
    protected Hashtable properties = new Hashtable();

    /** Set from the JMS_TONG_Compressed property: the handler compresses the body when sending. */
    public boolean shouldCompress = false;

    /** True when the body is read-only (received message, or Bytes/Stream body after reset). */
    protected boolean messageReadMode = false;

    /** True when the properties are read-only (received message). */
    protected boolean propertiesReadMode = false;

    private final int protocolType;
    private int packetType = 6;
    private ReadWritePacket pkt = null;

    /* Header values set on this message object; while unset (null) the packet's values count. */
    private Destination jmsDestination = null;
    private Destination jmsReplyTo = null;
    private Long timestamp = null;
    private Long expiration = null;
    private Integer priority = null;
    private Boolean persistent = null;
    private Boolean redelivered = null;
    private String correlationID = null;
    private boolean correlationIDSet = false;
    private String type = null;
    private boolean typeSet = false;
    private String jmsMessageID = null;
    private SysMessageID messageID = null;
    private String fixedMessageID = null;
    private long interestID = 0L;
    private long seqId = 0L;
    private long producerID = 0L;
    private SessionImpl session = null;

    /** The acknowledgement record of the message if it was kept apart from the packet; null otherwise. */
    TupleOutput realAckMsgInfo = null;

    /**
     * @param protocolType the route (InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL, _REMOTE, _HTTP) whose
     *                     packet the message uses
     */
    public MessageImpl(int protocolType)
    {
        this.protocolType = protocolType;
    }

    // ------------------------------------------------------------------ packet

    /** The packet of the message, made for the message's route on first use. */
    public ReadWritePacket getPacket()
    {
        if (pkt == null) {
            pkt = InjectorUtil.createReadWritePacket(protocolType);
            pkt.setPacketType(packetType);
        }
        return pkt;
    }

    /** Puts the message on a packet (a received one); the packet takes the message's type. */
    public void setPacket(ReadWritePacket pkt)
    {
        this.pkt = pkt;
        pkt.setPacketType(packetType);
        jmsDestination = null;
        jmsReplyTo = null;
        timestamp = null;
        expiration = null;
        priority = null;
        persistent = null;
        redelivered = null;
        correlationIDSet = false;
        typeSet = false;
    }

    /** Sets the message type (1 text, 2 bytes, 3 map, 4 stream, 5 object, 6 plain, 7 file). */
    protected void setPacketType(int type)
    {
        packetType = type;
        if (pkt != null) {
            pkt.setPacketType(type);
        }
    }

    /** The body bytes as they are in the packet. */
    protected byte[] getMessageBody()
    {
        return getPacket().getMessageBody();
    }

    protected void setMessageBody(byte[] body)
    {
        getPacket().setMessageBody(body);
    }

    /** Writes the body into the packet; the message without body writes none. */
    public void setMessageBodyToPacket() throws JMSException
    {
        writeMessageBody(null);
    }

    /** Reads the body from the packet; the message without body has none. */
    public void getMessageBodyFromPacket() throws JMSException
    {
    }

    /** Puts freshly encoded body bytes into the packet (they are not compressed). */
    protected void writeMessageBody(byte[] body)
    {
        properties.remove(UNCOMPRESSED_SIZE);
        setMessageBody(body);
    }

    /** The body bytes of the packet, inflated if the sender compressed them. */
    protected byte[] readMessageBody() throws JMSException
    {
        byte[] body = getMessageBody();
        Object size = properties.remove(UNCOMPRESSED_SIZE);
        if (body == null || size == null) {
            return body;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(body);
            byte[] out = new byte[Integer.parseInt(size.toString())];
            int n = 0;
            while (n < out.length && !inflater.finished()) {
                int r = inflater.inflate(out, n, out.length - n);
                if (r == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated compressed body");
                }
                n += r;
            }
            return out;
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4015");
            return null;
        } finally {
            inflater.end();
        }
    }

    /**
     * Deflates the body already in the packet, records its original length in the properties and
     * marks the packet compressed (flag 1024). Called by the remote handler before
     * setPropertiesToPacket.
     */
    public void compress() throws JMSException
    {
        ReadWritePacket p = getPacket();
        byte[] body = p.getMessageBody();
        if (body != null && body.length > 0) {
            Deflater deflater = new Deflater();
            try {
                deflater.setInput(body);
                deflater.finish();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(body.length / 2 + 16);
                byte[] buf = new byte[4096];
                while (!deflater.finished()) {
                    bos.write(buf, 0, deflater.deflate(buf));
                }
                p.setMessageBody(bos.toByteArray());
            } finally {
                deflater.end();
            }
            properties.put(UNCOMPRESSED_SIZE, new Integer(body.length));
        }
        p.setFlag(1024, true);
    }

    /** Copies the properties into the packet's property table. */
    public void setPropertiesToPacket() throws JMSException
    {
        getPacket().setProperties(new Hashtable(properties));
    }

    /** Takes the properties of a received packet. */
    public void getPropertiesFromPacket() throws JMSException
    {
        try {
            Hashtable props = getPacket().getProperties();
            properties = (props == null) ? new Hashtable() : new Hashtable(props);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4005");
        }
    }

    public void setMessageReadMode(boolean readOnly)
    {
        messageReadMode = readOnly;
    }

    public void setPropertiesReadMode(boolean readOnly)
    {
        propertiesReadMode = readOnly;
    }

    /** Throws MessageNotWriteableException if the body is read-only. */
    protected void checkMessageAccess() throws JMSException
    {
        if (messageReadMode) {
            throw new MessageNotWriteableException(AdministeredObject.cr.getKString("C4121", "body"), "C4121");
        }
    }

    /** Throws MessageNotReadableException if the body is write-only (Bytes and Stream messages). */
    protected void checkReadAccess() throws JMSException
    {
        if (!messageReadMode) {
            throw new MessageNotReadableException(AdministeredObject.cr.getKString("C4120"), "C4120");
        }
    }

    // ------------------------------------------------------------------ bookkeeping

    public void setSession(SessionImpl session)
    {
        this.session = session;
    }

    public void setMessageID(SysMessageID id)
    {
        messageID = id;
    }

    /** Forgets the message id so that the next send gets a new one. */
    public void resetJMSMessageID()
    {
        jmsMessageID = null;
        messageID = null;
    }

    /** Sets the JMSMessageID of a received message. */
    public void setMsgId(String id)
    {
        jmsMessageID = id;
    }

    public void setFixedMessageID(String id)
    {
        fixedMessageID = id;
    }

    public String getFixedMessageID()
    {
        return fixedMessageID;
    }

    public void setInterestID(long id)
    {
        interestID = id;
    }

    /** The consumer (interest) id the message was delivered to. */
    public long getInterestID()
    {
        return interestID;
    }

    public void setSeqId(long id)
    {
        seqId = id;
    }

    /** The delivery sequence number the remote broker gave the message (its ack key). */
    public long getSeqId()
    {
        return seqId;
    }

    public void setProducerID(long id)
    {
        producerID = id;
    }

    public long getProducerID()
    {
        return producerID;
    }

    public TupleOutput getRealAckMsgInfo()
    {
        return realAckMsgInfo;
    }

    // ------------------------------------------------------------------ JMS header

    /** The message id: set by the route (received) or by the send, else the packet's. */
    public String getJMSMessageID() throws JMSException
    {
        if (jmsMessageID != null) {
            return jmsMessageID;
        }
        return getPacket().getMessageID();
    }

    public void setJMSMessageID(String id) throws JMSException
    {
        jmsMessageID = id;
    }

    public long getJMSTimestamp() throws JMSException
    {
        return (timestamp != null) ? timestamp.longValue() : getPacket().getTimestamp();
    }

    public void setJMSTimestamp(long timestamp) throws JMSException
    {
        this.timestamp = new Long(timestamp);
        getPacket().setTimestamp(timestamp);
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        String id = getJMSCorrelationID();
        if (id == null) {
            return null;
        }
        try {
            return id.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ExceptionHandler.handleException(e, "C4015");
            return null;
        }
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException
    {
        try {
            setJMSCorrelationID(correlationID == null ? null : new String(correlationID, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException
    {
        this.correlationID = correlationID;
        correlationIDSet = true;
        getPacket().setCorrelationID(correlationID);
    }

    public String getJMSCorrelationID() throws JMSException
    {
        return correlationIDSet ? correlationID : getPacket().getCorrelationID();
    }

    public Destination getJMSReplyTo() throws JMSException
    {
        if (jmsReplyTo == null) {
            String name = getPacket().getReplyTo();
            if (name != null && name.length() > 0) {
                jmsReplyTo = makeDestination(name, getPacket().getReplyToClass(), true);
            }
        }
        return jmsReplyTo;
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException
    {
        jmsReplyTo = replyTo;
    }

    public Destination getJMSDestination() throws JMSException
    {
        if (jmsDestination == null) {
            String name = getPacket().getDestination();
            if (name != null && name.length() > 0) {
                jmsDestination = makeDestination(name, getPacket().getDestinationClass(), getPacket().getIsQueue());
            }
        }
        return jmsDestination;
    }

    public void setJMSDestination(Destination destination) throws JMSException
    {
        jmsDestination = destination;
    }

    /** The destination object of a received message: its class (given a String constructor) or queue/topic. */
    private Destination makeDestination(String name, String className, boolean isQueue) throws JMSException
    {
        try {
            if (className == null || className.length() == 0) {
                className = isQueue ? "com.pelbevia.tmqi.Queue" : "com.pelbevia.tmqi.Topic";
            }
            return (Destination) Class.forName(className, false, MessageImpl.class.getClassLoader())
                    .asSubclass(Destination.class).getConstructor(new Class[] {String.class})
                    .newInstance(new Object[] {name});
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4050");
            return null;
        }
    }

    public int getJMSDeliveryMode() throws JMSException
    {
        boolean p = (persistent != null) ? persistent.booleanValue() : getPacket().getPersistent();
        return p ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException
    {
        persistent = Boolean.valueOf(deliveryMode == DeliveryMode.PERSISTENT);
        getPacket().setPersistent(persistent.booleanValue());
    }

    public boolean getJMSRedelivered() throws JMSException
    {
        return (redelivered != null) ? redelivered.booleanValue() : getPacket().getRedelivered();
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException
    {
        this.redelivered = Boolean.valueOf(redelivered);
        getPacket().setRedelivered(redelivered);
    }

    public String getJMSType() throws JMSException
    {
        return typeSet ? type : getPacket().getMessageType();
    }

    public void setJMSType(String type) throws JMSException
    {
        this.type = type;
        typeSet = true;
        getPacket().setMessageType(type);
    }

    public long getJMSExpiration() throws JMSException
    {
        return (expiration != null) ? expiration.longValue() : getPacket().getExpiration();
    }

    public void setJMSExpiration(long expiration) throws JMSException
    {
        this.expiration = new Long(expiration);
        getPacket().setExpiration(expiration);
    }

    public int getJMSPriority() throws JMSException
    {
        return (priority != null) ? priority.intValue() : getPacket().getPriority();
    }

    public void setJMSPriority(int priority) throws JMSException
    {
        this.priority = new Integer(priority);
        getPacket().setPriority(priority);
    }

    // ------------------------------------------------------------------ properties

    public void clearProperties() throws JMSException
    {
        properties.clear();
        propertiesReadMode = false;
        shouldCompress = false;
    }

    public boolean propertyExists(String name) throws JMSException
    {
        return properties.containsKey(name);
    }

    public boolean getBooleanProperty(String name) throws JMSException
    {
        return toBoolean(name, properties.get(name));
    }

    public byte getByteProperty(String name) throws JMSException
    {
        return toByte(name, properties.get(name));
    }

    public short getShortProperty(String name) throws JMSException
    {
        return toShort(name, properties.get(name));
    }

    public int getIntProperty(String name) throws JMSException
    {
        return toInt(name, properties.get(name));
    }

    public long getLongProperty(String name) throws JMSException
    {
        return toLong(name, properties.get(name));
    }

    public float getFloatProperty(String name) throws JMSException
    {
        return toFloat(name, properties.get(name));
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        return toDouble(name, properties.get(name));
    }

    public String getStringProperty(String name) throws JMSException
    {
        return toStringValue(name, properties.get(name));
    }

    public Object getObjectProperty(String name) throws JMSException
    {
        return properties.get(name);
    }

    public Enumeration getPropertyNames() throws JMSException
    {
        return properties.keys();
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        putProperty(name, Boolean.valueOf(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException
    {
        putProperty(name, new Byte(value));
    }

    public void setShortProperty(String name, short value) throws JMSException
    {
        putProperty(name, new Short(value));
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        putProperty(name, new Integer(value));
    }

    public void setLongProperty(String name, long value) throws JMSException
    {
        putProperty(name, new Long(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException
    {
        putProperty(name, new Float(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException
    {
        putProperty(name, new Double(value));
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        putProperty(name, value);
    }

    /** Only the objectified primitive types and String are allowed. */
    public void setObjectProperty(String name, Object value) throws JMSException
    {
        if (value != null && !(value instanceof Boolean || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long || value instanceof Float
                || value instanceof Double || value instanceof String)) {
            throw invalidType(value);
        }
        putProperty(name, value);
    }

    /** Stores a property (a null value removes it). */
    private void putProperty(String name, Object value) throws JMSException
    {
        checkName(name);
        if (propertiesReadMode) {
            throw new MessageNotWriteableException(AdministeredObject.cr.getKString("C4121", "properties"), "C4121");
        }
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
        if (COMPRESS_PROPERTY.equals(name)) {
            shouldCompress = value != null && Boolean.valueOf(value.toString()).booleanValue();
        }
    }

    // ------------------------------------------------------------------ body

    /** Empties the body and makes it writable. */
    public void clearBody() throws JMSException
    {
        messageReadMode = false;
    }

    public void acknowledge() throws JMSException
    {
        if (session != null) {
            session.acknowledgeFromMessage(this);
        }
    }

    public String toString()
    {
        String id = (jmsMessageID != null) ? jmsMessageID : (pkt == null ? null : pkt.getMessageID());
        Destination destination = jmsDestination;
        if (pkt != null) {
            try {
                destination = getJMSDestination();
            } catch (JMSException e) {
                // printed as far as it is known
            }
        }
        return "\nJMSMessageID:\t" + id + "\nJMSDestination:\t" + destination + "\nProperties:\t" + properties;
    }

    // ------------------------------------------------------------------ value conversions (JMS 1.1)

    /** A name of a property or map entry must not be null or empty. */
    static void checkName(String name)
    {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(AdministeredObject.cr.getKString("C4125", name));
        }
    }

    static MessageFormatException invalidType(Object value)
    {
        return new MessageFormatException(AdministeredObject.cr.getKString("C4124", value.getClass().getName()),
                "C4124");
    }

    static MessageFormatException conversionError(String name, Object value, String type)
    {
        return new MessageFormatException(AdministeredObject.cr.getKString("C4123", name,
                value.getClass().getName(), type), "C4123");
    }

    static boolean toBoolean(String name, Object v) throws JMSException
    {
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v == null || v instanceof String) {
            return Boolean.valueOf((String) v).booleanValue();
        }
        throw conversionError(name, v, "boolean");
    }

    static byte toByte(String name, Object v) throws JMSException
    {
        if (v instanceof Byte) {
            return ((Byte) v).byteValue();
        }
        if (v == null || v instanceof String) {
            return Byte.valueOf((String) v).byteValue();
        }
        throw conversionError(name, v, "byte");
    }

    static short toShort(String name, Object v) throws JMSException
    {
        if (v instanceof Byte || v instanceof Short) {
            return ((Number) v).shortValue();
        }
        if (v == null || v instanceof String) {
            return Short.valueOf((String) v).shortValue();
        }
        throw conversionError(name, v, "short");
    }

    static int toInt(String name, Object v) throws JMSException
    {
        if (v instanceof Byte || v instanceof Short || v instanceof Integer) {
            return ((Number) v).intValue();
        }
        if (v == null || v instanceof String) {
            return Integer.valueOf((String) v).intValue();
        }
        throw conversionError(name, v, "int");
    }

    static long toLong(String name, Object v) throws JMSException
    {
        if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v == null || v instanceof String) {
            return Long.valueOf((String) v).longValue();
        }
        throw conversionError(name, v, "long");
    }

    static float toFloat(String name, Object v) throws JMSException
    {
        if (v instanceof Float) {
            return ((Float) v).floatValue();
        }
        if (v == null || v instanceof String) {
            return Float.valueOf((String) v).floatValue();
        }
        throw conversionError(name, v, "float");
    }

    static double toDouble(String name, Object v) throws JMSException
    {
        if (v instanceof Float || v instanceof Double) {
            return ((Number) v).doubleValue();
        }
        if (v == null || v instanceof String) {
            return Double.valueOf((String) v).doubleValue();
        }
        throw conversionError(name, v, "double");
    }

    static char toChar(String name, Object v) throws JMSException
    {
        if (v instanceof Character) {
            return ((Character) v).charValue();
        }
        if (v == null) {
            throw new NullPointerException(name);
        }
        throw conversionError(name, v, "char");
    }

    static String toStringValue(String name, Object v) throws JMSException
    {
        if (v instanceof byte[]) {
            throw conversionError(name, v, "String");
        }
        return (v == null) ? null : v.toString();
    }

    static byte[] toBytes(String name, Object v) throws JMSException
    {
        if (v == null || v instanceof byte[]) {
            return (byte[]) v;
        }
        throw conversionError(name, v, "byte[]");
    }
}
