package com.pelbevia.tmqi.clusterclient;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class ClusterJMSConsumer implements MessageConsumer {
	
	private ClusterQueueConsumer consumer;
	

	protected ClusterJMSConsumer(ClusterQueueConsumer consumer) {
		this.consumer = consumer;
	}

	
	public void close() throws JMSException {
		try {
			consumer.close();
		} catch (InterruptedException e) {
		}
	}

	
	public MessageListener getMessageListener() throws JMSException {
		return consumer.getMessageListener();
		
	}

	
	public String getMessageSelector() throws JMSException {
		return consumer.getSelector();
	}

	
	public Message receive() throws JMSException {
		
		return null;
	}

	
	public Message receive(long timeout) throws JMSException {
		
		return null;
	}

	
	public Message receiveNoWait() throws JMSException {
		
		return null;
	}

	
	public void setMessageListener(MessageListener listener) throws JMSException {
		consumer.setMessageListener(listener);
		
	}

}
