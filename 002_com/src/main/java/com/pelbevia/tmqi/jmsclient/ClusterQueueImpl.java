/*
 * Queue named either by a cluster queue record's node queue name, with the record kept, or by a
 * plain name, which leaves the record null.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.Queue;

import javax.jms.JMSException;

import pelbevia.jms.jndi.TlqClusterQueueRecord;

public class ClusterQueueImpl extends Queue
{
	//与此队列名称有关的队列记录，在创建Queue时指定该参数
	private TlqClusterQueueRecord clusterQueue ;
	
	public ClusterQueueImpl(TlqClusterQueueRecord queueRecord) throws JMSException{
		super(queueRecord.getNodeQueueName());
		clusterQueue = queueRecord ;
	}
	
	public ClusterQueueImpl(String queueName) throws JMSException{
		super(queueName);
	}
}
