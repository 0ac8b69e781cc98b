/*
 * Sends byte-array and file messages to a cluster queue through ProducerThread objects borrowed
 * from ClusterQueueSupport. The overloads build a BytesMessageImpl or FileMessageImpl, optionally
 * set a priority, and all end in send(Message, Properties). That method loops up to a retry limit:
 * it polls for a free producer, copies String-keyed properties onto the message, sends, and hands
 * the producer back to the support in a finally block. A failure goes to the connection's
 * exception listener when one exists; otherwise its message text decides whether to retry or
 * rethrow.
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
	private static final int RETRY_TIME = 10;
	static Logger logger = LoggerFactory
			.getLogger(ClusterQueueProducer.class);

	private ClusterQueueSupport clusterQueueSupport;
	private boolean isClosed;

	protected ClusterQueueProducer(ClusterQueueSupport clusterQueueSupport)
			throws JMSException {
		this.clusterQueueSupport = clusterQueueSupport;
		// The support creates its producers as soon as this object is built, before any send.
		clusterQueueSupport.createProducers();
	}

	public Message send(byte[] bytes, Properties properties, int priority)
			throws JMSException {
		BytesMessage message = new BytesMessageImpl(2);
		message.writeBytes(bytes);
		message.setJMSPriority(priority);
		return send(message, properties);
	}

	public Message send(byte[] bytes, int priority) throws JMSException {
		return send(bytes, null, priority);
	}

	public Message sendFile(String filepath, int priority) throws JMSException {
		return sendFile(filepath, null, priority);
	}

	public Message sendFile(String filepath, Properties properties, int priority)
			throws JMSException {
		FileMessage message = new FileMessageImpl(2);
		message.setFile(filepath);
		message.setJMSPriority(priority);
		return send(message, properties);
	}

	public Message send(byte[] bytes, Properties properties)
			throws JMSException {
		BytesMessage message = new BytesMessageImpl(2);
		message.writeBytes(bytes);
		return send(message, properties);
	}

	public Message send(byte[] bytes) throws JMSException {
		return send(bytes, null);
	}

	public Message sendFile(String filepath) throws JMSException {
		FileMessage message = new FileMessageImpl(2);
		message.setFile(filepath);
		return send(message, null);
	}

	public Message sendFile(String filepath, Properties properties)
			throws JMSException {
		// Priority 4 is the JMS default priority.
		return sendFile(filepath, properties, 4);
	}

	public void closeNotWait() {

	}

	public Message send(Message msg, Properties properties)
			throws JMSException {
		try {
			int retry = 0;
			// The retry limit is the support's getProducerThreadSizeNotWork count; if that is zero
			// the loop never runs and the check after it throws at once, since retry and the limit
			// are both 0.
			int retryMaxNum = clusterQueueSupport
					.getProducerThreadSizeNotWork();
			ProducerThread producer = null;
			StringBuilder exceptionSb = new StringBuilder();
			while (retry < retryMaxNum) {
				try {
					// getProducerThread(500) is polled until it yields a producer, and isClosed is
					// checked on every poll, so the method returns the message unsent whenever
					// that flag is set.
					do {
						producer = clusterQueueSupport.getProducerThread(500);
						if (isClosed) {
							return msg;
						}
					} while (producer == null);

					if (isClosed) {
						return msg;
					}
					if (properties != null) {
						Iterator iter = properties.keySet().iterator();
						while (iter.hasNext()) {
							Object object = iter.next();
							// Keys that are not Strings are logged and skipped; values go through
							// setObjectProperty, so the message must accept their types.
							if (object instanceof String) {
								msg.setObjectProperty((String) object,
										properties.get(object));
							} else {
								logger
										.warn(
												"Property key must be String type. {}",
												object);
							}
						}
					}
					producer.sendMessageDirect(msg);
					break;
				} catch (JMSException e) {
					// With a listener, the listener gets a ClusterQueueException naming the
					// connection, the error text is kept for the final failure message, and
					// producer is cleared so the finally block does not return it to the pool.
					if (clusterQueueSupport
							.getExceptionLinstener(producer.connection) != null) {

						ClusterQueueException ex = new ClusterQueueException(
								producer.connection.toString(), e);
						ClusterQueueExceptionListener exceptionListener = clusterQueueSupport
								.getExceptionLinstener(producer.connection);
						exceptionListener.onException(ex);
						retry++;
						exceptionSb.append(e.getMessage()).append("\n");
						producer = null;
						continue;
					} else {
						retry++;
						// Text containing the queue-full code, found after the first character, is
						// retried; the producer stays set, so finally returns it to the pool, and
						// the last retry throws.
						if (e.getMessage().indexOf("errorCode:[1017]") > 0) {
							if (retry == retryMaxNum) {
								throw new JMSException(
										"The queue still full after retry for "
												+ retry + " times");
							}
							continue;
						} else if (e.getMessage().contains(
								"Cannot perform operation, session is closed")
								|| e.getMessage().contains(
										"producer is closed")) {
							// A closed session or producer is dropped rather than returned to the
							// pool, and another producer is tried.
							if (retry == retryMaxNum) {
								throw new JMSException(
										"connection close too more, after retry for "
												+ retry + " times");
							}
							producer = null;
							continue;
						} else {
							// Any other error drops the producer and is rethrown at once without
							// retrying.
							producer = null;
							throw e;
						}
					}

				} finally {
					// Reached after a successful break and after a queue-full retry, so those
					// producers go back for reuse.
					if (producer != null) {
						clusterQueueSupport.addProducer(producer);
					}
				}
			}
			// Reached when the listener path uses up the retries; for example, with a limit of 3,
			// three notified failures give retry 3 and an error listing three messages.
			if (retry == retryMaxNum) {
				throw new JMSException("message send failed, after retry for "
						+ retry + " times, errstr=[\n"
						+ exceptionSb.toString() + "]");
			}
			return msg;
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the failure is reported as a JMSException.
			e.printStackTrace();
			Thread.currentThread().interrupt();
			throw new JMSException("interrupted while waiting for a producer thread");
		}
	}
	public void close() throws InterruptedException {

	}
}
