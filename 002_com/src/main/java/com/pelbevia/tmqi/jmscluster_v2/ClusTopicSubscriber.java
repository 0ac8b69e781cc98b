/*
 * Wraps ClusMessageConsumer as a JMS TopicSubscriber: it keeps the topic given at construction and
 * reports the parent's no-local flag; ClusSession builds these for durable and non-durable
 * subscriptions.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class ClusTopicSubscriber extends ClusMessageConsumer implements
		TopicSubscriber{
	private Topic topic = null;

	/**
	 * @param clusSession
	 * @param destination
	 * @param selector
	 * @param clusterConsumerID
	 * @throws JMSException
	 */
	public ClusTopicSubscriber(ClusSession clusSession, Topic destination,
			String selector, int clusterConsumerID) throws JMSException {
		super(clusSession, destination, selector, clusterConsumerID);
		this.topic = destination;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSubscriber#getNoLocal()
	 */
	public boolean getNoLocal() throws JMSException {
		// Reports the flag ClusSession sets through setNoLocal in createSubscriber(topic,
		// selector, local).
		return super.isNoLocal();
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSubscriber#getTopic()
	 */
	public Topic getTopic() throws JMSException {
		return this.topic;
	}

}
