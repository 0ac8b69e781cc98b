package com.pelbevia.remote.protocol.command;

import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A JMS message on the wire, or the first part of one (isLast false: PartialMessages follow).
 * msgSize and propSize are the totals of the whole message; content and marshalledProperties hold
 * what this frame carries. The typed message properties travel in the TLQ properties format
 * (TlqKnlMessagePropertiesUtil): beforeMarshall encodes them, getProperties decodes them on demand.
 * type and redelivered stay on this side: JMSType travels as a property, redelivery as redeliveryCounter.
 */
public class Message extends BaseMessage {

    public static final byte DATA_STRUCTURE_TYPE = 23;

    protected int msgSize;
    protected int propSize;
    protected int messageType;
    protected int propNum;
    protected TransactionId transactionId;
    protected String groupID;
    protected int groupSequence;
    protected String correlationId;
    protected boolean persistent;
    protected long expiration;
    protected byte priority;
    protected Destination replyTo;
    protected long timestamp;
    protected boolean compressed;
    protected int redeliveryCounter;
    protected byte[] usrContext;
    protected String type;
    protected boolean recievedByDFBridge;
    protected boolean redelivered;

    /** The decoded properties; null until asked for or set. */
    protected Hashtable properties;

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public boolean isMarshallAware() {
        return true;
    }

    /**
     * Encodes the properties (if they were read or set) into marshalledProperties, propSize, propNum.
     */
    public void beforeMarshall(OpenWireFormat wireFormat) {
        if (properties != null) {
            JMQByteArrayOutputStream os = new JMQByteArrayOutputStream(new byte[256]);
            TlqKnlMessagePropertiesUtil.getByte(properties, os);
            marshalledProperties = os.toByteArray();
            propSize = marshalledProperties.length;
            propNum = properties.size();
        }
    }

    /**
     * Called after each frame is written; the encoded properties stay for the next send.
     */
    public void afterMarshall(OpenWireFormat wireFormat) {
    }

    /**
     * @return the typed properties (Integer, Long, Boolean, String, ...), decoded from
     *         marshalledProperties the first time; changes to the table are sent by beforeMarshall
     */
    public Hashtable getProperties() {
        if (properties == null) {
            if (marshalledProperties == null) {
                properties = new Hashtable();
            } else {
                properties = TlqKnlMessagePropertiesUtil.getProperties(marshalledProperties, marshalledProperties.length);
            }
        }
        return properties;
    }

    public void setProperty(String name, Object value) {
        getProperties().put(name, value);
    }

    public byte[] getMarshalledProperties() {
        return marshalledProperties;
    }

    /**
     * Sets the encoded properties; getProperties decodes them anew.
     */
    public void setMarshalledProperties(byte[] marshalledProperties) {
        this.marshalledProperties = marshalledProperties;
        this.properties = null;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getMsgSize() {
        return msgSize;
    }

    public void setMsgSize(int msgSize) {
        this.msgSize = msgSize;
    }

    public int getPropSize() {
        return propSize;
    }

    public void setPropSize(int propSize) {
        this.propSize = propSize;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getPropNum() {
        return propNum;
    }

    public void setPropNum(int propNum) {
        this.propNum = propNum;
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(TransactionId transactionId) {
        this.transactionId = transactionId;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public int getGroupSequence() {
        return groupSequence;
    }

    public void setGroupSequence(int groupSequence) {
        this.groupSequence = groupSequence;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public Destination getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(Destination replyTo) {
        this.replyTo = replyTo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public int getRedeliveryCounter() {
        return redeliveryCounter;
    }

    public void setRedeliveryCounter(int redeliveryCounter) {
        this.redeliveryCounter = redeliveryCounter;
    }

    public byte[] getUsrContext() {
        return usrContext;
    }

    public void setUsrContext(byte[] usrContext) {
        this.usrContext = usrContext;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRecievedByDFBridge() {
        return recievedByDFBridge;
    }

    public void setRecievedByDFBridge(boolean recievedByDFBridge) {
        this.recievedByDFBridge = recievedByDFBridge;
    }

    public boolean isRedelivered() {
        return redelivered;
    }

    public void setRedelivered(boolean redelivered) {
        this.redelivered = redelivered;
    }

    // The chunk of a frame: [int properties length] [int content length] properties content,
    // each length present when its boolean (written by tightMarshalByteArray1) is true.

    public void tightMarshalBaseMessagePropertiesUserDef(DataStructure o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        // written with the content
    }

    public void tightMarshalBaseMessageContentUserDef(DataStructure o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        Message message = (Message) o;
        message.writeChunk(dataOut, bs.readBoolean(), bs.readBoolean());
    }

    public void looseMarshalBaseMessagePropertiesUserDef(OpenWireFormat wireFormat, DataStructure o, DataOutput dataOut)
            throws IOException {
        // written with the content
    }

    public void looseMarshalBaseMessageContentUserDef(OpenWireFormat wireFormat, DataStructure o, DataOutput dataOut)
            throws IOException {
        Message message = (Message) o;
        boolean hasProperties = message.marshalledProperties != null;
        boolean hasContent = message.content != null;
        dataOut.writeBoolean(hasProperties);
        dataOut.writeBoolean(hasContent);
        message.writeChunk(dataOut, hasProperties, hasContent);
    }

    public void tightUnMarshalBaseMessagePropertiesUserDef(DataStructure o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        // read with the content
    }

    public void tightUnMarshalBaseMessageContentUserDef(DataStructure o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        Message message = (Message) o;
        message.readChunk(dataIn, bs.readBoolean(), bs.readBoolean());
    }

    public void looseUnMarshalBaseMessagePropertiesUserDef(DataStructure o, DataInput dataIn) throws IOException {
        // read with the content
    }

    public void looseUnMarshalBaseMessageContentUserDef(DataStructure o, DataInput dataIn) throws IOException {
        Message message = (Message) o;
        boolean hasProperties = dataIn.readBoolean();
        message.readChunk(dataIn, hasProperties, dataIn.readBoolean());
    }

    private void writeChunk(DataOutput dataOut, boolean hasProperties, boolean hasContent) throws IOException {
        if (hasProperties) {
            dataOut.writeInt(marshalledProperties.length);
        }
        if (hasContent) {
            dataOut.writeInt(content.length);
        }
        if (hasProperties) {
            dataOut.write(marshalledProperties);
        }
        if (hasContent) {
            dataOut.write(content);
        }
    }

    private void readChunk(DataInput dataIn, boolean hasProperties, boolean hasContent) throws IOException {
        int propertiesLength = hasProperties ? dataIn.readInt() : 0;
        int contentLength = hasContent ? dataIn.readInt() : 0;
        byte[] bytes = null;
        if (hasProperties) {
            bytes = new byte[propertiesLength];
            dataIn.readFully(bytes);
        }
        setMarshalledProperties(bytes);
        bytes = null;
        if (hasContent) {
            bytes = new byte[contentLength];
            dataIn.readFully(bytes);
        }
        content = bytes;
    }
}
