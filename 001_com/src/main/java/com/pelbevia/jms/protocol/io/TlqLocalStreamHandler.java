/*
 * Creates local connection handlers for a connection. One overload builds the address from the
 * connection's protocol type through InjectorUtil; the other takes an address from the caller.
 * Both build a TlqLocalConnectionHandler, which opens the connection in its constructor.
 */
package com.pelbevia.jms.protocol.io;

import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.tmqi.PropertyOwner;
import com.pelbevia.tmqi.io.MQAddress;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.StreamHandler;

import javax.jms.JMSException;

public class TlqLocalStreamHandler implements StreamHandler, PropertyOwner
{

    @Override
    public ConnectionHandler openConnection(Object connectionProperties) throws JMSException
    {
        // The untyped argument has to be a ConnectionImpl; anything else makes the cast throw
        // ClassCastException.
        ConnectionImpl conn = (ConnectionImpl)connectionProperties;
        // The address is created from the connection's protocol type as it stands now, before the
        // new handler sets that type to the local protocol.
        MQAddress addr = InjectorUtil.createMQAddress(conn.getProtocolType());
        return new TlqLocalConnectionHandler(conn, addr);
    }

    @Override
    public ConnectionHandler openConnection(MQAddress addr, ConnectionImpl conn) throws JMSException
    {       
        // Here the caller chooses the address instead of it being derived from the connection.
        return new TlqLocalConnectionHandler(conn, addr);
    }

    @Override
    public String[] getPropertyNames()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPropertyType(String propname)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPropertyLabel(String propname)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPropertyDefault(String propname)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
