/*
 * Copies six client settings from a TlqFactoryRecord into string properties of the connection
 * factory.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.ConnectionFactory;

import javax.jms.JMSException;

import pelbevia.jms.jndi.TlqFactoryRecord;

public class ClusterUtils { 
	// 将工厂记录中的簇客户端配置写入连接工厂属性
	public static void setFactoryProperties(ConnectionFactory factory, TlqFactoryRecord factoryRecord)
			throws JMSException {
		// Numeric settings become strings through concatenation with an empty string; the receive
		// directory on the last line is passed unchanged.
		factory.setProperty("tmqiPingInterval", "" + factoryRecord.getPingInterval());
		factory.setProperty("tmqiAckTimeout", "" + factoryRecord.getResponseTimeout());
		factory.setProperty("tmqiConsumerFlowLimit", "" + factoryRecord.getConsumerFlowlimit());
		factory.setProperty("tmqiConsumerFlowThreshold", "" + factoryRecord.getConsumerFlowThreshold());
		factory.setProperty("tmqiProducerFlowBytesLimit", "" + factoryRecord.getProducerFlowBytesLimit());
		factory.setProperty("tmqiFileRcvDir", factoryRecord.getFileReceiveDirectory());
	}
}
