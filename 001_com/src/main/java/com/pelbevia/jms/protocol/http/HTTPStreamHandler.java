package com.pelbevia.jms.protocol.http;

import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.PropertyOwner;
import com.pelbevia.tmqi.io.MQAddress;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.StreamHandler;

import java.net.MalformedURLException;

import javax.jms.JMSException;

/**
 * Stream handler of the HTTP route (http:// addresses): opens an {@link HTTPConnectionHandler}, which carries
 * the remote route's frames through the HTTP tunnel endpoint at the address. Without an address the
 * connection property tmqiConnectionURL names the endpoint.
 */
public class HTTPStreamHandler implements StreamHandler, PropertyOwner
{
    private static final String CONNECTION_URL = "tmqiConnectionURL";

    @Override
    public String[] getPropertyNames()
    {
        return new String[] {CONNECTION_URL};
    }

    @Override
    public String getPropertyType(String propname)
    {
        return CONNECTION_URL.equals(propname) ? "java.lang.String" : null;
    }

    @Override
    public String getPropertyLabel(String propname)
    {
        return CONNECTION_URL.equals(propname) ? "L0501" : null;
    }

    @Override
    public String getPropertyDefault(String propname)
    {
        return CONNECTION_URL.equals(propname) ? "http://localhost:7676/tunnel" : null;
    }

    @Override
    public ConnectionHandler openConnection(Object connection) throws JMSException
    {
        ConnectionImpl conn = (ConnectionImpl)connection;
        String url = conn.getProperty(CONNECTION_URL, getPropertyDefault(CONNECTION_URL));
        MQAddress addr = InjectorUtil.createMQAddress(InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP);
        try
        {
            addr.initialize(url);
        }
        catch (MalformedURLException e)
        {
            String errorString = AdministeredObject.cr.getKString("C4003", url, e.getMessage());
            throw new com.pelbevia.jms.JMSException(errorString, "C4003", e);
        }
        return new HTTPConnectionHandler(addr, conn);
    }

    @Override
    public ConnectionHandler openConnection(MQAddress addr, ConnectionImpl connection) throws JMSException
    {
        return new HTTPConnectionHandler(addr, connection);
    }
}
