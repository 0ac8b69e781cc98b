/*
 * Describes the four connection properties a remote handler accepts and creates remote connection
 * handlers. getPropertyNames lists the properties. getPropertyType, getPropertyLabel and
 * getPropertyDefault each map one of those names to a value by exact, case-sensitive comparison
 * and return null for any other name, including null. The two openConnection overloads pass the
 * connection, and in one case an address, to TlqRemoteConnectionHandler.
 */
package com.pelbevia.jms.protocol.io;

import com.pelbevia.tmqi.PropertyOwner;
import com.pelbevia.tmqi.io.MQAddress;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.StreamHandler;

import javax.jms.JMSException;

public class TlqRemoteStreamHandler implements StreamHandler, PropertyOwner
{

    @Override
    public String[] getPropertyNames()
    {
        // return the property names accepted by this handler
        String propnames[] = new String[4];

        // The three lookup methods below compare against these same literals, so a renamed or
        // added property has to be changed in all four places.
        propnames[0] = "tmqiBrokerHostName";
        propnames[1] = "tmqiBrokerHostPort";
        propnames[2] = "tmqiBrokerServicePort";
        propnames[3] = "tmqiBrokerServiceName";

        return propnames;
    }

    @Override
    public String getPropertyType(String propname)
    {
        // return the type of the requested property, or null if unknown
        String rc = null;

        // Calling equals on the literal means a null propname gives false and so a null result
        // rather than a NullPointerException.
        if ("tmqiBrokerHostName".equals(propname)
                || "tmqiBrokerServiceName".equals(propname))
        {
            rc = "java.lang.String";
        }
        else if ("tmqiBrokerHostPort".equals(propname)
                || "tmqiBrokerServicePort".equals(propname))
        {
            // Both port properties report Integer as their type, while getPropertyDefault still
            // returns their defaults as strings.
            rc = "java.lang.Integer";
        }
        return rc;
    }

    @Override
    public String getPropertyLabel(String propname)
    {
        // return the label of the requested property, or null if unknown
        String rc = null;

        if ("tmqiBrokerHostName".equals(propname))
        {
            // Labels are returned as opaque codes, not display text.
            rc = "L0502";
        }
        else if ("tmqiBrokerHostPort".equals(propname))
        {
            rc = "L0503";
        }
        else if ("tmqiBrokerServicePort".equals(propname))
        {
            rc = "L0529";
        }
        else if ("tmqiBrokerServiceName".equals(propname))
        {
            rc = "L0528";
        }

        return rc;
    }

    @Override
    public String getPropertyDefault(String propname)
    {
        // return the default value of the requested property, or null if unknown
        String rc = null;

        if ("tmqiBrokerHostName".equals(propname))
        {
            rc = "localhost";
        }
        else if ("tmqiBrokerHostPort".equals(propname))
        {
            // Defaults are returned as strings even for the properties typed as Integer.
            rc = "7676";
        }
        else if ("tmqiBrokerServicePort".equals(propname))
        {
            rc = "0";
        }
        else if ("tmqiBrokerServiceName".equals(propname))
        {
            rc = "";
        }

        return rc;
    }

    @Override
    public ConnectionHandler openConnection(Object connection) throws JMSException
    {
        // No address is passed here, unlike the overload below.
        return new TlqRemoteConnectionHandler(connection);
    }

    @Override
    public ConnectionHandler openConnection(MQAddress addr, ConnectionImpl connection) throws JMSException
    {
        // The caller-supplied address and the connection are both handed to the remote handler.
        return new TlqRemoteConnectionHandler(addr, connection);
    }

}
