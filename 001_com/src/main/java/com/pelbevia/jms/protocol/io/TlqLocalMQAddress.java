/*
 * An MQAddress for the local protocol that keeps only the string it was initialized with. It
 * returns that string as both host name and URL, reports a null service name and protocol type 0.
 */
package com.pelbevia.jms.protocol.io;

import com.pelbevia.tmqi.io.MQAddress;

import java.net.MalformedURLException;

public class TlqLocalMQAddress implements MQAddress
{

    /**
     * Stays null until initialize is called, so getHostName and getURL return null before then.
     */
    String qcuName = null;

    @Override
    public void initialize(String addr) throws MalformedURLException
    {
        // The string is stored as given with no parsing, so nothing here raises
        // MalformedURLException despite the signature.
        qcuName = addr;
    }

    @Override
    public String getDefaultServiceName()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getHostName()
    {
        return qcuName;
    }

    @Override
    public boolean getIsHTTP()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getIsSSLHostTrustedSet()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getPort()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProperty(String pname)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSchemeName()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getServiceName()
    {
        return null;
    }

    @Override
    public String getURL()
    {
        return qcuName;
    }

    @Override
    public boolean isServicePortFinal()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getProtocolType()
    {
        // A fixed 0, whatever string was stored.
        return 0;
    }
}
