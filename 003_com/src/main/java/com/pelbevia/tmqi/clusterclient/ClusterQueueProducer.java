/*
 * Sends bytes or files to a cluster queue by borrowing a ProducerThread from the shared
 * ClusterQueueSupport pool, sending through it and returning it. The convenience overloads build a
 * bytes or file message, optionally set its priority, and all reach send(Message, Properties).
 * That method copies the properties onto the message and retries failed sends up to RETRY_TIME
 * times.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.jms.FileMessage;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.jmsclient.BytesMessageImpl;
import com.pelbevia.tmqi.jmsclient.FileMessageImpl;

import java.util.Iterator;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

public class ClusterQueueProducer {
	/**
	 * Upper bound on send attempts per message.
	 */
	private static final int RETRY_TIME = 10;
	
	static Logger logger = LoggerFactory.getLogger(ClusterQueueProducer.class);
	protected  ClusterQueueProducer(ClusterQueueSupport clusterQueueSupport) throws JMSException {
		super();
		this.clusterQueueSupport = clusterQueueSupport;
		// The support creates its producers here, before any send.
		clusterQueueSupport.createProducers();
	}

	private ClusterQueueSupport clusterQueueSupport;
	private boolean isClosed;

	
	
	public Message send(byte[] bytes, Properties props, int priority) throws JMSException {
		BytesMessage m = new BytesMessageImpl(2);
		m.writeBytes(bytes);
		m.setJMSPriority(priority);
		return send(m, props);
	}
	
	public Message send(byte[] bytes, int priority) throws JMSException {
		return send(bytes, null,priority);
	}
	

	public Message sendFile(String FilePath,int priority) throws JMSException {
		return sendFile(FilePath, null,priority);
	}
	
	public Message sendFile(String FilePath, Properties props,int priority) throws JMSException {
		FileMessage m = new FileMessageImpl(2);
		
		m.setFile(FilePath);		
		m.setJMSPriority(priority);
		return send(m, props);
	}
	
	public Message send(byte[] bytes, Properties props) throws JMSException {
		BytesMessage m = new BytesMessageImpl(2);
		m.writeBytes(bytes);
		return send(m, props);
	}
	
	public Message send(byte[] bytes) throws JMSException {
		return send(bytes, null);
	}
	

	public Message sendFile(String FilePath) throws JMSException {
		FileMessage m = new FileMessageImpl(2);
		
		m.setFile(FilePath);		
		
		return send(m, null);
	}
	
	/**
	 * Uses the JMS default priority.
	 */
	public Message sendFile(String FilePath,Properties props) throws JMSException {
		return sendFile(FilePath,props,javax.jms.Message.DEFAULT_PRIORITY);
	}
	
	public void closeNotWait(){
	}

	public void close() throws InterruptedException {
		
	}
  
	/**
	 * Polls the pool in 500 ms steps until a producer is free, copies String-keyed properties onto
	 * the message (other keys are logged and skipped), then sends. The finally block returns the
	 * borrowed producer to the pool after each attempt unless the reference was cleared below.
	 */
	public Message send(Message msg, Properties props) throws JMSException {
		try {
			int i = 0;
			ProducerThread producer = null;
			while (i < RETRY_TIME) {
				try {
					while (true) {
						producer = clusterQueueSupport.getProducerThread(500);
						if (isClosed)
							return msg;
						if (producer != null) {
							break;
						}
					}// while
					
					if (isClosed)
						return msg;	
					if (props != null) {
						Iterator iter = props.keySet().iterator();
						while (iter.hasNext()) {
							Object object = iter.next();
							if (object instanceof String) {
								msg.setObjectProperty((String) object, props
										.get(object));
							} else {
								logger.warn("Property key must be String type. {}", object);
							}

						}
					}
		            producer.sendMessageDirect(msg);
					break;
				} catch (JMSException e) {
					// With an exception listener registered, every send failure is reported to it
					// and counted. After RETRY_TIME failures the loop ends and the unsent message
					// is returned without an exception.
					if (clusterQueueSupport.getExceptionLinstener() != null) {
						
						ClusterQueueException clusterEx = new ClusterQueueException(producer.connection.toString(),e);
						clusterQueueSupport.getExceptionLinstener().onException(clusterEx);
						i++;
					} else {

						// Without a listener, only two failures are retried: a message containing
						// the errorCode:[1017] marker, and a closed session or producer. The tenth
						// failure of either kind throws; any other error is rethrown at once.
						if (e.getMessage().indexOf("errorCode:[1017]") > 0) {
							i++;

							if (i == RETRY_TIME)
								throw new JMSException(
										"The queue still full after retry for 10 times");
							continue;

						}
						else if (e.getMessage().contains(
								"Cannot perform operation, session is closed")
								|| e.getMessage().contains("producer is closed")) {
							i++;

							if (i == RETRY_TIME)
								throw new JMSException(
										"connection close too more, after retry for 10 times");
							// Clearing the reference keeps finally from putting a producer with a
							// closed session back into the pool.
							producer = null;
							continue;
						} else {
							producer = null;
							throw e;
						}

					}
				} finally {
					if (producer != null)
						clusterQueueSupport.addProducer(producer);
				}
			}// while
		} catch (InterruptedException e) {
			// An interrupt while waiting for a producer is printed, and the message is returned
			// unsent.
			e.printStackTrace();
		}
		return msg;
	}



	
	
}
