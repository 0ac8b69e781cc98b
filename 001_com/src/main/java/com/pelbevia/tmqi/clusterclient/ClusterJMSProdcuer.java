/*
 * Adapts a ClusterQueueProducer to the JMS MessageProducer interface. Every send overload funnels
 * into the five-argument form. Calls without explicit values use the priority, delivery mode and
 * time-to-live held in this object, and the destination argument is always ignored. Message-ID and
 * timestamp switches are accepted but do nothing.
 */
package com.pelbevia.tmqi.clusterclient;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public class ClusterJMSProdcuer implements MessageProducer {
	private ClusterQueueProducer producer;
	private int priority = Message.DEFAULT_PRIORITY;
	private long timetolive = Message.DEFAULT_TIME_TO_LIVE;
	private int deliveryMode = Message.DEFAULT_DELIVERY_MODE;
	protected ClusterJMSProdcuer(ClusterQueueProducer producer) {
		this.producer = producer;
	}

	/**
	 * An interrupt while the producer is closing is printed to standard error instead of being
	 * thrown.
	 */
	@Override
	public void close() throws JMSException {
		if (producer != null) {
			try {
				producer.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public int getDeliveryMode() throws JMSException {
		return deliveryMode;
	}

	@Override
	public Destination getDestination() throws JMSException {
		return null;
	}

	@Override
	public boolean getDisableMessageID() throws JMSException {
		return false;
	}

	@Override
	public boolean getDisableMessageTimestamp() throws JMSException {
		return false;
	}

	@Override
	public int getPriority() throws JMSException {
		return priority;
	}

	@Override
	public long getTimeToLive() throws JMSException {
		return timetolive;
	}

	/**
	 * The single argument is the message. It goes through send(null, msg) and then picks up the
	 * stored deliveryMode, priority and timetolive.
	 */
	@Override
	public void send(Message dest) throws JMSException {
		send(null, dest);
	}

	@Override
	public void send(Destination dest, Message msg) throws JMSException {
		send(msg, deliveryMode, priority, timetolive);
	}

	@Override
	public void send(Message dest, int deliveryMode, int priority, long timetolive)
			throws JMSException {
		send(null, dest, deliveryMode, priority, timetolive);
	}

	/**
	 * A null message is ignored. Otherwise the three values are written into the message headers,
	 * with timetolive placed in JMSExpiration, before the message is handed to the cluster
	 * producer.
	 */
	@Override
	public void send(Destination dest, Message msg, int deliveryMode,
			int priority, long timetolive) throws JMSException {
		if (msg != null) {
			msg.setJMSPriority(priority);
			msg.setJMSDeliveryMode(deliveryMode);
			msg.setJMSExpiration(timetolive);
			producer.send(msg, null);
		}

	}

	@Override
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		this.deliveryMode = deliveryMode;

	}

	@Override
	public void setDisableMessageID(boolean disableMessageID)
			throws JMSException {

	}

	@Override
	public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
			throws JMSException {

	}

	@Override
	public void setPriority(int priority) throws JMSException {
		this.priority = priority;
	}

	@Override
	public void setTimeToLive(long timetolive) throws JMSException {
		this.timetolive = timetolive;
	}

	
}
