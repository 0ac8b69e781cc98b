package com.pelbevia.tmqi.jmsclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

/**
 * The transport of a connection opened by a stream handler: the socket of the remote route or the
 * kernel link of the local route.
 */
public interface ConnectionHandler {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    int getLocalPort() throws IOException;

    void close() throws JMSException;

    String getBrokerHostName();

    String getBrokerAddress();
}
