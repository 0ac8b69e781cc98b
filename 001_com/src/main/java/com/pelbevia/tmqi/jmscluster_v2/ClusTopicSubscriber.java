/*
 * Topic subscriber that relies on the cluster consumer superclass for all receiving and keeps only
 * the topic itself, so getTopic can return it.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class ClusTopicSubscriber extends ClusMessageConsumer implements TopicSubscriber {
	private Topic topic = null;

	public ClusTopicSubscriber(ClusSession session,
			Topic topic, String selector,int clusterConsumerID) throws JMSException {
		super(session, topic, selector,clusterConsumerID);
		this.topic = topic;
	}

	/**
	 * nolocal messages should not be delivered.
	 * @throws JMSException
	 */
	public boolean getNoLocal() throws JMSException {
		// Reads the flag kept by the superclass instead of keeping its own copy.
		return super.isNoLocal();
	}

	public Topic getTopic() throws JMSException {
		return topic;
	}
}
