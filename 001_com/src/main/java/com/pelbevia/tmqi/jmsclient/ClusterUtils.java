/*
 * Copies six connection-factory settings from a JNDI factory record onto a ConnectionFactory as
 * string properties under keys prefixed with tmqi.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.ConnectionFactory;

import javax.jms.JMSException;

import pelbevia.jms.jndi.TlqFactoryRecord;

public class ClusterUtils {
	/**
	 * The first five values become text through string concatenation, so even a null turns into
	 * the text null, while the receive directory is passed on unchanged. A failing setProperty
	 * stops the copy partway through.
	 */
	public static void setFactoryProperties(ConnectionFactory fac, TlqFactoryRecord record) throws JMSException{
		fac.setProperty("tmqiPingInterval", "" + record.getPingInterval());
		fac.setProperty("tmqiAckTimeout", "" + record.getResponseTimeout());
		fac.setProperty("tmqiConsumerFlowLimit", "" + record.getConsumerFlowlimit());
		fac.setProperty("tmqiConsumerFlowThreshold", "" + record.getConsumerFlowThreshold());
		fac.setProperty("tmqiProducerFlowBytesLimit", "" + record.getProducerFlowBytesLimit());
		fac.setProperty("tmqiFileRcvDir", record.getFileReceiveDirectory());
	}
}
