package com.pelbevia.jms.protocol.http;

import com.pelbevia.jms.transport.httptunnel.HttpTunnelSocket;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.io.MQAddress;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

/**
 * The transport of an HTTP route connection: an {@link HttpTunnelSocket} to the tunnel endpoint at the
 * connection's http:// address, whose streams carry the same frames as the remote route's TCP socket.
 */
public class HTTPConnectionHandler implements ConnectionHandler
{
    static Logger logger = LoggerFactory.getLogger(HTTPConnectionHandler.class);

    private MQAddress addr;
    private HttpTunnelSocket socket = null;

    HTTPConnectionHandler(MQAddress addr, ConnectionImpl connection) throws JMSException
    {
        this.addr = addr;
        try
        {
            socket = new HttpTunnelSocket(addr.getURL());
        }
        catch (IOException e)
        {
            ExceptionHandler.handleConnectException(e, addr.getURL());
        }
        connection.setLastContactedBrokerAddress(getBrokerAddress());

        if (logger.isTraceEnabled())
            logger.trace("HTTP tunnel connection to {} opened", addr.getURL());
    }

    /**
     * The tunnel's input stream. Closing it closes the tunnel without waiting for the stream's lock, which a
     * reader holds while it waits for bytes: the reader then finds the end of the stream.
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        return new FilterInputStream(socket.getInputStream())
        {
            public void close() throws IOException
            {
                socket.close();
            }
        };
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    /** A tunnel has no local socket of its own: 0. */
    @Override
    public int getLocalPort() throws IOException
    {
        return 0;
    }

    @Override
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

    @Override
    public String getBrokerHostName()
    {
        return addr.getHostName();
    }

    @Override
    public String getBrokerAddress()
    {
        return addr.getURL();
    }
}
