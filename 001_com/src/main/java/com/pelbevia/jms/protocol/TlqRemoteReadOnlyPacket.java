package com.pelbevia.jms.protocol;

import com.pelbevia.log.Logger;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.BaseMessage;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.io.SysMessageID;
import com.pelbevia.tmqi.jmsclient.TlqSysMessageID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A packet of the remote route: it wraps one OpenWire command. For a JMS message the command is a
 * remote.protocol.command.Message, and the JMS header values are read from it and from its properties
 * (JMSType, JMSExpiration, JMSReplyTo and JMS_TONG_ReplyToClass travel as properties); routing values
 * the client sets itself (consumer id, message id, packet type, flags) are kept in the packet.
 */
public class TlqRemoteReadOnlyPacket implements ReadOnlyPacket, Cloneable
{
    protected static final int HEADER_SIZE = 72;

    protected byte[] headerBuffer = new byte[HEADER_SIZE];
    protected byte[] ropBuffer = null;
    protected int ropLength = 0;
    protected int version = 301;
    protected int packetType = 0;
    protected int packetSize = 0;
    protected long expiration = 0L;
    protected int propertyOffset = 0;
    protected int propertySize = 0;
    protected int encryption = 0;
    protected long transactionID = 0L;
    protected int priority = 5;
    protected int bitFlags = 0;

    protected long consumerID = 0L;
    protected long producerID = 0L;
    protected String destination = null;
    protected String destinationClass = null;
    protected String messageID = null;
    protected String correlationID = null;
    protected String replyTo = null;
    protected String replyToClass = null;
    protected String messageType = null;

    /** Properties of the request itself (not of the message), e.g. requestMetaData. */
    protected Hashtable properties = null;

    protected Command openwireCommand = new Message();

    /** The content and properties of a message received in parts, joined here until its last part. */
    protected JMQByteArrayOutputStream msgContentBuf = null;
    protected JMQByteArrayOutputStream msgPropBuf = null;
    protected long partialMessageLastRecTimestamp = 0L;

    public Command getCommand()
    {
        return this.openwireCommand;
    }

    /** The command as a message; a ClassCastException if the packet holds another command. */
    public Message operateCommandAsMessage()
    {
        return (Message) this.openwireCommand;
    }

    public Hashtable getPacketProperties()
    {
        return this.properties;
    }

    public long getPartialMessageLastRecTimestamp()
    {
        return this.partialMessageLastRecTimestamp;
    }

    private Message message()
    {
        return (this.openwireCommand instanceof Message) ? (Message) this.openwireCommand : null;
    }

    private Object messageProperty(String name)
    {
        Message msg = message();
        return (msg == null) ? null : msg.getProperties().get(name);
    }

    private boolean getFlag(int flag)
    {
        return ((this.bitFlags & flag) == flag);
    }

    public int getPacketType()
    {
        return this.packetType;
    }

    public long getConsumerID()
    {
        return this.consumerID;
    }

    public long getTransactionID()
    {
        return this.transactionID;
    }

    public String getMessageID()
    {
        return this.messageID;
    }

    /** On this route a message keeps the id the sender gave it. */
    public String getFixedMessageID()
    {
        return this.messageID;
    }

    public SysMessageID getSysMessageID()
    {
        TlqSysMessageID id = new TlqSysMessageID(getMessageID());
        id.timestamp = getTimestamp();
        return id;
    }

    public String getDestination()
    {
        Message msg = message();
        Destination dest = (msg == null) ? null : msg.getDestination();
        return (dest == null) ? null : dest.getDestinationName();
    }

    public String getDestinationClass()
    {
        Message msg = message();
        Destination dest = (msg == null) ? null : msg.getDestination();
        return (dest == null) ? null : dest.getDestinationClass();
    }

    public boolean getIsQueue()
    {
        Message msg = message();
        Destination dest = (msg == null) ? null : msg.getDestination();
        return getFlag(1) || (dest != null && Destination.isQueue(dest.getDestinationType()));
    }

    /** Remote packets carry no source node. */
    public String getSrcNode()
    {
        return null;
    }

    /** Remote packets carry no sub queue. */
    public String getSubQueue()
    {
        return null;
    }

    public String getCorrelationID()
    {
        Message msg = message();
        return (msg == null) ? null : msg.getCorrelationId();
    }

    public String getReplyTo()
    {
        return (String) messageProperty("JMSReplyTo");
    }

    public String getReplyToClass()
    {
        return (String) messageProperty("JMS_TONG_ReplyToClass");
    }

    /** The JMSType: set on this side in the command, received as the JMSType property. */
    public String getMessageType()
    {
        Message msg = message();
        if (msg != null && msg.getType() != null) {
            return msg.getType();
        }
        return (String) messageProperty("JMSType");
    }

    public long getTimestamp()
    {
        Message msg = message();
        return (msg == null) ? 0L : msg.getTimestamp();
    }

    /**
     * The JMSExpiration: the JMSExpiration property (absolute, in milliseconds) if the message has
     * one, else the command's expiration.
     */
    public long getExpiration()
    {
        Object value = messageProperty("JMSExpiration");
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Message msg = message();
        return (msg == null) ? 0L : msg.getExpiration();
    }

    public int getPriority()
    {
        Message msg = message();
        return (msg == null) ? this.priority : msg.getPriority();
    }

    public boolean getPersistent()
    {
        Message msg = message();
        return getFlag(4) || (msg != null && msg.isPersistent());
    }

    /** A message is redelivered when the server counted a delivery before this one. */
    public boolean getRedelivered()
    {
        Message msg = message();
        return msg != null && (msg.isRedelivered() || msg.getRedeliveryCounter() > 0);
    }

    /** The last message of a browser's batch (or the legacy last-packet flag). */
    public boolean getIsLast()
    {
        return getFlag(32) || ((this.openwireCommand instanceof BaseMessage)
                && ((BaseMessage) this.openwireCommand).isBrowseLast());
    }

    public boolean getSendAcknowledge()
    {
        return getFlag(16);
    }

    public boolean getConsumerFlow()
    {
        return getFlag(256);
    }

    public boolean getFlowPaused()
    {
        return getFlag(64);
    }

    /** The message properties of the command (typed); null if the command is no message. */
    public Hashtable getProperties()
        throws IOException, ClassNotFoundException
    {
        Message msg = message();
        return (msg == null) ? null : msg.getProperties();
    }

    /** Reads the packet's command: one OpenWire frame (tight encoding, version 3). */
    public void readPacket(InputStream is)
        throws IOException, EOFException
    {
        this.openwireCommand = (Command) wireFormat().unmarshal(new DataInputStream(is));
    }

    /** Writes the packet's command as one OpenWire frame (tight encoding, version 3). */
    public void writePacket(OutputStream os)
        throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);
        wireFormat().marshal(this.openwireCommand, dos);
        dos.flush();
    }

    private static OpenWireFormat wireFormat()
    {
        OpenWireFormat format = new OpenWireFormat();
        format.setTightEncodingEnabled(true);
        format.setVersion(3);
        return format;
    }

    /** Makes the packet a fresh one holding an empty message. */
    public synchronized void reset()
    {
        this.headerBuffer = new byte[HEADER_SIZE];
        this.ropBuffer = null;
        this.ropLength = 0;
        this.version = 301;
        this.packetType = 0;
        this.packetSize = 0;
        this.expiration = 0L;
        this.propertyOffset = 0;
        this.propertySize = 0;
        this.encryption = 0;
        this.transactionID = 0L;
        this.priority = 5;
        this.bitFlags = 0;
        this.consumerID = 0L;
        this.producerID = 0L;
        this.destination = null;
        this.destinationClass = null;
        this.messageID = null;
        this.correlationID = null;
        this.replyTo = null;
        this.replyToClass = null;
        this.messageType = null;
        this.properties = null;
        this.openwireCommand = new Message();
        this.msgContentBuf = null;
        this.msgPropBuf = null;
        this.partialMessageLastRecTimestamp = 0L;
    }

    /** A copy sharing the buffers and the command. */
    public Object cloneShallow()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** A copy with its own buffers and request properties; the command is shared. */
    public Object clone()
    {
        TlqRemoteReadOnlyPacket pkt = (TlqRemoteReadOnlyPacket) cloneShallow();
        pkt.headerBuffer = this.headerBuffer.clone();
        if (this.ropBuffer != null) {
            pkt.ropBuffer = this.ropBuffer.clone();
        }
        if (this.properties != null) {
            pkt.properties = (Hashtable) this.properties.clone();
        }
        return pkt;
    }

    public void dump(Logger logger)
    {
        logger.trace(toVerboseString());
    }

    public String toVerboseString()
    {
        return "TlqRemotePacket[type=" + this.packetType + ", consumerID=" + this.consumerID
                + ", messageID=" + this.messageID + ", transactionID=" + this.transactionID
                + ", flags=0x" + Integer.toHexString(this.bitFlags) + ", command=" + this.openwireCommand + "]";
    }
}
