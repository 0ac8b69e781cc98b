package com.pelbevia.tmqi.clusterclient;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public class ClusterJMSProdcuer implements MessageProducer {

	private ClusterQueueProducer producer;
	
	private int priority = 4;
	private long timetolive = 0;
	private int deliveryMode = DeliveryMode.PERSISTENT;
	
	
	protected ClusterJMSProdcuer(ClusterQueueProducer producer) {
		
		this.producer = producer;
	}

	
	public void close() throws JMSException {
		if (this.producer != null) {
			try {
				this.producer.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	
	public int getDeliveryMode() throws JMSException {
		
		return deliveryMode;
	}

	
	public Destination getDestination() throws JMSException {
		
		return null;
	}

	
	public boolean getDisableMessageID() throws JMSException {
		
		return false;
	}

	
	public boolean getDisableMessageTimestamp() throws JMSException {
		
		return false;
	}

	
	public int getPriority() throws JMSException {
		return priority;
	}

	
	public long getTimeToLive() throws JMSException {
		
		return this.timetolive;
	}

	
	public void send(Message msg) throws JMSException {
		
		send(null, msg);
	}

	
	public void send(Destination dest, Message msg) throws JMSException {
		send(msg, deliveryMode, priority, timetolive);
	}

	
	public void send(Message msg, int deliveryMode, int priority, long timetolive)
			throws JMSException {
		
		send(null, msg, deliveryMode, priority, timetolive);
	}

	
	public void send(Destination dest, Message msg, int deliveryMode,
			int priority, long timetolive) throws JMSException {
		if (msg != null) {
			msg.setJMSPriority(priority);
			msg.setJMSDeliveryMode(deliveryMode);
			msg.setJMSExpiration(timetolive);
			producer.send(msg, null);
		}
	}

	
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		
		this.deliveryMode = deliveryMode;
	}

	
	public void setDisableMessageID(boolean disableMessageID) throws JMSException {
		
		
	}

	
	public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
			throws JMSException {
		
		
	}

	
	public void setPriority(int priority) throws JMSException {
		this.priority = priority;
	}

	
	public void setTimeToLive(long timetolive) throws JMSException {
		this.timetolive = timetolive;
	}

}
