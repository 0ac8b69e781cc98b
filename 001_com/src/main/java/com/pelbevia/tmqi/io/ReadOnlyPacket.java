package com.pelbevia.tmqi.io;

import com.pelbevia.log.Logger;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A packet read from a route (local kernel or remote broker): its routing fields, the JMS header
 * values of the message it carries and its typed property table.
 */
public interface ReadOnlyPacket
{
    public int getPacketType();

    /** The consumer (interest) id of a message, or the ack id of a reply. */
    public long getConsumerID();

    public long getTransactionID();

    public String getMessageID();

    public String getFixedMessageID();

    public SysMessageID getSysMessageID();

    public String getDestination();

    public String getDestinationClass();

    public boolean getIsQueue();

    public String getSrcNode();

    public String getSubQueue();

    public String getCorrelationID();

    public String getReplyTo();

    public String getReplyToClass();

    /** The JMSType of the message. */
    public String getMessageType();

    public long getTimestamp();

    public long getExpiration();

    public int getPriority();

    public boolean getPersistent();

    public boolean getRedelivered();

    /** True on the last message of a browser batch. */
    public boolean getIsLast();

    public boolean getSendAcknowledge();

    public boolean getConsumerFlow();

    public boolean getFlowPaused();

    /** The typed property table (values Boolean, Byte, Short, Integer, Long, Float, Double, String). */
    public Hashtable getProperties() throws IOException, ClassNotFoundException;

    public String toVerboseString();

    public void dump(Logger logger);
}
