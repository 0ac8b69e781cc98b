/*
 * Opens a local-protocol connection for a JMS connection object. The constructor records the
 * address, marks the connection as using the local protocol type, and then asks the connection's
 * protocol handler to open the connection. On success it numbers the connection from a class-wide
 * counter. Closing goes through the same protocol handler, and the broker address reported is the
 * address's host name.
 */
package com.pelbevia.jms.protocol.io;

import com.pelbevia.jms.protocol.TlqLocalProtocolHandler;
import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.io.MQAddress;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

public class TlqLocalConnectionHandler implements ConnectionHandler {

    static Logger logger = LoggerFactory.getLogger(ConnectionHandler.class);
    private MQAddress addr = null;
    /**
     * Shared by all instances and raised only after a successful open, so each instance's counter
     * holds its 1-based place among opened connections; for example, the third successful open
     * gets 3.
     */
    private static int connectionCount = 0;
    private int counter = 0;

    TlqLocalProtocolHandler protocolHandler = null;

    TlqLocalConnectionHandler(Object conn, MQAddress tlqAddr) throws JMSException
    {
        addr = tlqAddr;
        ConnectionImpl connection = (ConnectionImpl)conn;

        // getBrokerAddress reads addr, so addr has to be assigned before this call.
        connection.setLastContactedBrokerAddress(getBrokerAddress());
        connection.setProtocolType(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
        try
        {
            // The cast needs the connection's protocol handler to be a TlqLocalProtocolHandler;
            // any other type throws ClassCastException, which the catch below takes.
            protocolHandler = (TlqLocalProtocolHandler)connection.getProtocolHandler();
            protocolHandler.openConnection();
            // If openConnection throws, this line is skipped, the counters stay as they were, and
            // the failure goes to handleConnectException with the address URL.
            counter = ++connectionCount;
        }
        catch(Exception e)
        {
            connection.getExceptionHandler();
            ExceptionHandler.handleConnectException(e, addr.getURL());
        }

        if (logger.isTraceEnabled())
            logger.trace("openConnection success!");
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getLocalPort() throws IOException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() throws JMSException
    {
        protocolHandler.closeConnection();
    }

    @Override
    public String getBrokerHostName()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getBrokerAddress()
    {
        // For a local address this is the plain string the address was initialized with.
        return addr.getHostName();
    }

}
