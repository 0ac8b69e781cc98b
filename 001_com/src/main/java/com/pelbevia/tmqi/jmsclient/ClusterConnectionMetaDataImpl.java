/*
 * Answers JMS connection metadata queries with fixed values: JMS 1.1, provider version 4.2, and a
 * provider name taken once, at class load, from Version's product name.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.Version;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class ClusterConnectionMetaDataImpl implements ConnectionMetaData {

    /**
     * Built once per class and used only to fill JMSProviderName.
     */
    protected final static Version version = new com.pelbevia.tmqi.Version();

	protected final static String JMSVersion		   = "1.1";
	protected final static int   JMSMajorVersion	   = 1;
	protected final static int   JMSMinorVersion	   = 1;
	public final static String JMSProviderName	   = version.getProductName();
	/**
	 * Kept as text beside the numeric major and minor values below, which must change together
	 * with it.
	 */
	public final static String providerVersion	   = "4.2";
	protected final static int   providerMajorVersion  = 4;
	protected final static int   providerMinorVersion  = 2;

	/**
	 * Nothing in this class adds entries, so getJMSXPropertyNames yields an empty enumeration
	 * unless a subclass fills it.
	 */
	protected Vector supportedProperties = new Vector();

	@Override
	public int getJMSMajorVersion() throws JMSException {
		return JMSMajorVersion;
	}

	@Override
	public int getJMSMinorVersion() throws JMSException {
		return JMSMinorVersion;
	}

	@Override
	public int getProviderMajorVersion() throws JMSException {
		return providerMajorVersion;
	}

	@Override
	public int getProviderMinorVersion() throws JMSException {
		return providerMinorVersion;
	}

	@Override
	public String getJMSProviderName() throws JMSException {
		return JMSProviderName;
	}

	@Override
	public String getJMSVersion() throws JMSException {
		return JMSVersion;
	}

	@Override
	public String getProviderVersion() throws JMSException {
		return providerVersion;
	}

	@Override
	public Enumeration getJMSXPropertyNames() throws JMSException {
		return supportedProperties.elements();
	}
}
