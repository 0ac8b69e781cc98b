package com.pelbevia.tmqi.io;

import java.net.MalformedURLException;

/**
 * The parsed address of a broker or local queue control unit (tlq://host:port, tlqlocal://localhost/qcu, http://...).
 */
public interface MQAddress
{
    public void initialize(String addr) throws MalformedURLException;

    public String getDefaultServiceName();

    public String getHostName();

    public boolean getIsHTTP();

    public boolean getIsSSLHostTrustedSet();

    public int getPort();

    public String getProperty(String pname);

    public String getSchemeName();

    public String getServiceName();

    public String getURL();

    public boolean isServicePortFinal();

    public int getProtocolType();
}
