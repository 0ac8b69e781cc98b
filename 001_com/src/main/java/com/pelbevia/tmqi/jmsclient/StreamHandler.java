package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.io.MQAddress;

import javax.jms.JMSException;

/**
 * Opens the transport of a connection for one route (local, remote or HTTP); InjectorUtil creates it by name.
 */
public interface StreamHandler {

    /** Opens a connection to the address given by the connection's own properties. */
    ConnectionHandler openConnection(Object connection) throws JMSException;

    /** Opens a connection to the given address. */
    ConnectionHandler openConnection(MQAddress addr, ConnectionImpl connection) throws JMSException;
}
