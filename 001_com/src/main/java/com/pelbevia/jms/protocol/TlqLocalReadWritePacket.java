package com.pelbevia.jms.protocol;

import com.pelbevia.log.Logger;
import com.pelbevia.tmqi.io.PacketType;
import com.pelbevia.tmqi.io.ReadWritePacket;

import java.util.Hashtable;

/**
 * A packet of the local route: built field by field, by the protocol handler and the message classes for a
 * request, by com.pelbevia.jms.tlq.TlqWrapper for what the kernel returns. Its header values, property table
 * and body are kept as they are set; nothing is serialised here (TlqWrapper maps the packet to a kernel message).
 */
public class TlqLocalReadWritePacket extends TlqLocalReadOnlyPacket
    implements ReadWritePacket
{
    protected byte[] messageBody = null;
    protected long timeToLive = 0L;

    public TlqLocalReadWritePacket()
    {
        super();
    }

    public byte[] getMessageBody()
    {
        return messageBody;
    }

    public void setMessageBody(byte[] body)
    {
        messageBody = body;
    }

    public long getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive)
    {
        this.timeToLive = timeToLive;
    }

    public void setPacketType(int type)
    {
        packetType = type;
    }

    public void setConsumerID(long id)
    {
        consumerID = id;
    }

    public void setProducerID(long id)
    {
        producerID = id;
    }

    public void setTransactionID(long id)
    {
        transactionID = id;
    }

    public void setMessageID(String id)
    {
        messageID = id;
    }

    public void setFixedMessageID(String id)
    {
        fixedMessageID = id;
    }

    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    public void setDestinationClass(String destinationClass)
    {
        this.destinationClass = destinationClass;
    }

    public void setSubQueue(String subQueue)
    {
        this.subQueue = subQueue;
    }

    public void setPubQueue(String pubQueue)
    {
        this.pubQueue = pubQueue;
    }

    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }

    public void setReplyToClass(String replyToClass)
    {
        this.replyToClass = replyToClass;
    }

    public void setCorrelationID(String correlationID)
    {
        this.correlationID = correlationID;
    }

    public void setMessageType(String type)
    {
        messageType = type;
    }

    public void setTimestamp(long timestamp)
    {
        sysMessageID.timestamp = timestamp;
    }

    public void setExpiration(long expiration)
    {
        this.expiration = expiration;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setIsQueue(boolean isQueue)
    {
        setFlag(1, isQueue);
    }

    public void setRedelivered(boolean redelivered)
    {
        setFlag(2, redelivered);
    }

    public void setPersistent(boolean persistent)
    {
        setFlag(4, persistent);
    }

    public void setSendAcknowledge(boolean sendAcknowledge)
    {
        setFlag(16, sendAcknowledge);
    }

    public void setIndempotent(boolean indempotent)
    {
        setFlag(2048, indempotent);
    }

    public void setFlag(int flag, boolean on)
    {
        if (on) bitFlags |= flag;
        else    bitFlags &= ~flag;
    }

    /** Keeps the table itself: the handler adds to and removes from it after setting it. */
    public void setProperties(Hashtable properties)
    {
        this.properties = properties;
    }

    public String toVerboseString()
    {
        return "TlqLocalReadWritePacket[" + PacketType.getString(packetType)
            + ", consumerID=" + consumerID + ", producerID=" + producerID
            + ", transactionID=" + transactionID + ", messageID=" + messageID
            + ", destination=" + destination + ", flags=0x" + Integer.toHexString(bitFlags)
            + ", properties=" + properties
            + ", body=" + (messageBody == null ? "null" : messageBody.length + " bytes") + "]";
    }

    public void dump(Logger logger)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(toVerboseString());
        }
    }
}
