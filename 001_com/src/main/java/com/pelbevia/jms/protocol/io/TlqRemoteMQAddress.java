package com.pelbevia.jms.protocol.io;

import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.tmqi.io.MQAddress;

import java.net.MalformedURLException;

/**
 * A broker address of the form scheme://host[:port][/service]: tlq://host:port (remote route, port
 * 7676 if none is given), tlqlocal://localhost/qcu (local route, the service is the QCU) and
 * http(s)://host[:port]/path (the HTTP tunnel).
 */
public class TlqRemoteMQAddress implements MQAddress
{
    private static final int DEFAULT_PORT = 7676;

    private String url = null;
    private String scheme = null;
    private String host = null;
    private int port = DEFAULT_PORT;
    private String serviceName = null;

    public void initialize(String addr) throws MalformedURLException
    {
        String address = (addr == null) ? "" : addr.trim();
        int schemeEnd = address.indexOf("://");
        if (schemeEnd <= 0)
        {
            throw new MalformedURLException("no scheme in address: " + addr);
        }
        String rest = address.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String hostPort = (slash < 0) ? rest : rest.substring(0, slash);
        String service = (slash < 0) ? "" : rest.substring(slash + 1);
        int colon = hostPort.indexOf(':');
        String hostName = (colon < 0) ? hostPort : hostPort.substring(0, colon);
        if (hostName.length() == 0)
        {
            throw new MalformedURLException("no host in address: " + addr);
        }

        scheme = address.substring(0, schemeEnd).toLowerCase();
        host = hostName;
        if (colon < 0)
        {
            port = getIsHTTP() ? ("https".equals(scheme) ? 443 : 80) : DEFAULT_PORT;
        }
        else
        {
            try
            {
                port = Integer.parseInt(hostPort.substring(colon + 1));
            }
            catch (NumberFormatException e)
            {
                throw new MalformedURLException("bad port in address: " + addr);
            }
        }
        serviceName = (service.length() == 0) ? null : service;
        url = address;
    }

    public String getDefaultServiceName()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getHostName()
    {
        return host;
    }

    public boolean getIsHTTP()
    {
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** This route has no SSL. */
    public boolean getIsSSLHostTrustedSet()
    {
        return false;
    }

    public int getPort()
    {
        return port;
    }

    public String getProperty(String pname)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getSchemeName()
    {
        return scheme;
    }

    /** The part after host[:port]/: the QCU of a tlqlocal address; null if there is none. */
    public String getServiceName()
    {
        return serviceName;
    }

    public String getURL()
    {
        return url;
    }

    /** The port of the address is the service's own (there is no port mapper). */
    public boolean isServicePortFinal()
    {
        return true;
    }

    public int getProtocolType()
    {
        if ("tlqlocal".equals(scheme))
        {
            return InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL;
        }
        return getIsHTTP() ? InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP : InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE;
    }
}
