package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.Version;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * The meta data of a connection (javax.jms.ConnectionMetaData), with the JMSX properties the
 * connection sets on the messages it sends and receives (connection properties tmqiSetJMSXAppID,
 * tmqiSetJMSXUserID, tmqiSetJMSXRcvTimestamp; the protocol handlers read the public flags).
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData {

    private static final Version version = new Version();

    public boolean setJMSXAppID;
    public boolean setJMSXUserID;
    public boolean setJMSXRcvTimestamp;

    private Vector supportedProperties = new Vector();

    public ConnectionMetaDataImpl(ConnectionImpl connection) {
        setJMSXAppID = Boolean.valueOf(connection.getTrimmedProperty("tmqiSetJMSXAppID")).booleanValue();
        setJMSXUserID = Boolean.valueOf(connection.getTrimmedProperty("tmqiSetJMSXUserID")).booleanValue();
        setJMSXRcvTimestamp = Boolean.valueOf(connection.getTrimmedProperty("tmqiSetJMSXRcvTimestamp")).booleanValue();

        supportedProperties.add("JMSXGroupID");
        supportedProperties.add("JMSXGroupSeq");
        if (setJMSXAppID) {
            supportedProperties.add("JMSXAppID");
        }
        if (setJMSXUserID) {
            supportedProperties.add("JMSXUserID");
        }
        if (setJMSXRcvTimestamp) {
            supportedProperties.add("JMSXRcvTimestamp");
        }
    }

    public String getJMSVersion() throws JMSException {
        return "1.1";
    }

    public int getJMSMajorVersion() throws JMSException {
        return 1;
    }

    public int getJMSMinorVersion() throws JMSException {
        return 1;
    }

    public String getJMSProviderName() throws JMSException {
        return version.getProductName();
    }

    public String getProviderVersion() throws JMSException {
        return version.getProductVersion();
    }

    public int getProviderMajorVersion() throws JMSException {
        return versionPart(0);
    }

    public int getProviderMinorVersion() throws JMSException {
        return versionPart(1);
    }

    public Enumeration getJMSXPropertyNames() throws JMSException {
        return supportedProperties.elements();
    }

    private int versionPart(int index) {
        String[] parts = version.getProductVersion().split("\\.");
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
