/*
 * Holds one JMS session and producer for a cluster connection. sendMessageDirect copies the
 * message's priority, delivery mode and expiration onto the producer before each send, and close
 * closes the producer, then the session, logging any failure.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Random;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class ProducerThread {

	private static final int RETRY_TIMES = 1000;
	static Logger logger = LoggerFactory.getLogger(ProducerThread.class);
	private MessageProducer producer;
	protected ClusterConnection connection;
	private javax.jms.Session session;
	Message message = null;
	private ClusterQueueSupport support;
	private boolean isClosed;

	public ProducerThread(ClusterConnection clusterConnection,	MessageProducer producer, javax.jms.Session session,	ClusterQueueSupport support) {
		super();
		this.producer = producer;
		this.connection = clusterConnection;
		this.session = session;
		this.support = support;
		
	}
	protected synchronized void close() {
		isClosed = true;
		try {
			producer.close();
			session.close();
		} catch (JMSException e) {
			logger.trace("exception:", e);
		}
	}

	public void setMessage(Message message) {
		this.message = message;
	}
	
	/**
	 * nextInt(range-1) gives 0 to range-2, so adding 1 yields 1 to range-1; range 10 gives 1 to 9.
	 * range must be at least 2, because nextInt rejects a bound that is not positive.
	 */
	public static long genRandomTime(long range) {
		Random random = new Random();
		long num = random.nextInt((int)range-1);
		return num+1;
	}
	
	protected  void sendMessageDirect(Message msg) throws JMSException {
		// The producer settings are overwritten on every send, so each message is sent with its
		// own values.
		producer.setPriority(msg.getJMSPriority());
		producer.setDeliveryMode(msg.getJMSDeliveryMode());
		producer.setTimeToLive(msg.getJMSExpiration());
        producer.send(msg);
    }
}
