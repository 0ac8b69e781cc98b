package com.pelbevia.jms.protocol.io;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.io.MQAddress;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.jms.JMSException;

/**
 * The TCP connection of the remote route: a socket to the server's host and port, taken from the
 * address (tlq://host:port) or, without one, from the connection's tmqiBrokerHostName and
 * tmqiBrokerHostPort.
 */
public class TlqRemoteConnectionHandler implements ConnectionHandler
{
    static Logger logger = LoggerFactory.getLogger(TlqRemoteConnectionHandler.class);

    private String host = null;
    private int port = 0;
    private Socket socket = null;

    public TlqRemoteConnectionHandler(Object conn) throws JMSException
    {
        ConnectionImpl connection = (ConnectionImpl) conn;
        host = connection.getProperty("tmqiBrokerHostName", "localhost").trim();
        String portValue = connection.getProperty("tmqiBrokerHostPort", "7676").trim();
        try
        {
            port = Integer.parseInt(portValue);
        }
        catch (NumberFormatException e)
        {
            ExceptionHandler.handleConnectException(e, host + ":" + portValue);
        }
        connect(connection);
    }

    public TlqRemoteConnectionHandler(MQAddress addr, ConnectionImpl connection) throws JMSException
    {
        host = addr.getHostName();
        port = addr.getPort();
        connect(connection);
    }

    private void connect(ConnectionImpl connection) throws JMSException
    {
        try
        {
            socket = new Socket(host, port);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleConnectException(e, getBrokerAddress());
        }
        connection.setLastContactedBrokerAddress(getBrokerAddress());
        if (logger.isTraceEnabled())
            logger.trace("connected to {} from local port {}", getBrokerAddress(), new Integer(socket.getLocalPort()));
    }

    public void setTcpNodelay(boolean on) throws IOException
    {
        socket.setTcpNoDelay(on);
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public int getLocalPort() throws IOException
    {
        return socket.getLocalPort();
    }

    public void close() throws JMSException
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            ExceptionHandler.handleException(e, "C4004");
        }
    }

    public String getBrokerHostName()
    {
        return host;
    }

    public String getBrokerAddress()
    {
        return host + ":" + port;
    }

    public String toString()
    {
        return getBrokerAddress() + "(" + socket.getLocalPort() + ")";
    }
}
