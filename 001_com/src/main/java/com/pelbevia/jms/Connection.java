package com.pelbevia.jms;

/**
 * A JMS connection of this provider, which can tell the broker it is connected to.
 */
public interface Connection extends javax.jms.Connection
{
    /** The address (host:port or queue control unit) of the broker the connection uses. */
    public String getBrokerAddress();
}
