package com.pelbevia.tmqi.io;

import java.util.Hashtable;

/**
 * A packet built to be written to a route; the JMS message classes keep their header values and
 * body in it.
 */
public interface ReadWritePacket extends ReadOnlyPacket
{
    public byte[] getMessageBody();

    public long getTimeToLive();

    public void setPacketType(int type);

    public void setConsumerID(long id);

    public void setProducerID(long id);

    public void setTransactionID(long id);

    public void setMessageID(String id);

    public void setFixedMessageID(String id);

    public void setDestination(String destination);

    public void setDestinationClass(String destinationClass);

    public void setIsQueue(boolean isQueue);

    public void setSrcNode(String srcNode);

    public void setSubQueue(String subQueue);

    public void setPubQueue(String pubQueue);

    public void setReplyTo(String replyTo);

    public void setReplyToClass(String replyToClass);

    public void setCorrelationID(String correlationID);

    /** Sets the JMSType of the message. */
    public void setMessageType(String type);

    public void setTimestamp(long timestamp);

    public void setExpiration(long expiration);

    public void setTimeToLive(long timeToLive);

    public void setPriority(int priority);

    public void setPersistent(boolean persistent);

    public void setRedelivered(boolean redelivered);

    public void setSendAcknowledge(boolean sendAcknowledge);

    public void setIndempotent(boolean indempotent);

    /** Sets or clears a bit of the packet flags (1 queue, 4 persistent, 16 send ack, 32 last, 1024 compress ...). */
    public void setFlag(int flag, boolean on);

    public void setProperties(Hashtable properties);

    public void setMessageBody(byte[] body);
}
