/*
 * Drives a JMS client connection over a local TLQ wrapper: requests become ReadWritePackets that
 * go either onto a bounded queue drained by a writer thread (write type 0) or straight through
 * TlqWrapper (other write types). Request/reply calls stamp a fresh ack ID into the packet's
 * consumer ID, register an AckQueue under it in the connection and wait there for the reply, whose
 * JMS_TONG_Status is mapped to exceptions with 200 as success. Startup order is setConnection,
 * which starts the writer thread, then openConnection, then getConnectionResult; close() queues
 * the marker that stops the writer, which then closes the TLQ connection.
 */
package com.pelbevia.jms.protocol;

import com.pelbevia.backport.java.util.concurrent.ArrayBlockingQueue;
import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.backport.java.util.concurrent.TimeUnit;
import com.pelbevia.backport.java.util.concurrent.locks.ReentrantLock;
import com.pelbevia.jms.InvalidClientIDException;
import com.pelbevia.jms.InvalidDestinationException;
import com.pelbevia.jms.JMSSecurityException;
import com.pelbevia.jms.ResourceAllocationException;
import com.pelbevia.jms.jni.TlqException;
import com.pelbevia.jms.tlq.TlqWrapper;
import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.Destination;
import com.pelbevia.tmqi.io.PacketType;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.io.SysMessageID;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.BrowserConsumer;
import com.pelbevia.tmqi.jmsclient.BytesMessageImpl;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ConnectionResult;
import com.pelbevia.tmqi.jmsclient.Consumer;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;
import com.pelbevia.tmqi.jmsclient.FileMessageImpl;
import com.pelbevia.tmqi.jmsclient.MapMessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageConsumerImpl;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;
import com.pelbevia.tmqi.jmsclient.ObjectMessageImpl;
import com.pelbevia.tmqi.jmsclient.ProtocolHandler;
import com.pelbevia.tmqi.jmsclient.QueueReceiverImpl;
import com.pelbevia.tmqi.jmsclient.SessionImpl;
import com.pelbevia.tmqi.jmsclient.StreamMessageImpl;
import com.pelbevia.tmqi.jmsclient.TemporaryDestination;
import com.pelbevia.tmqi.jmsclient.TextMessageImpl;
import com.pelbevia.tmqi.jmsclient.TlqSysMessageID;
import com.pelbevia.tmqi.jmsclient.TopicSubscriberImpl;
import com.pelbevia.tmqi.jmsclient.Transaction;
import com.pelbevia.tmqi.util.JMQXid;
import com.pelbevia.tmqi.util.NextCounter;
import com.pelbevia.tmqi.util.StringUtil;
import com.pelbevia.tmqi.util.TongReentrantLock;
import com.pelbevia.tmqi.util.TupleInput;
import com.pelbevia.tmqi.util.UniqueID;
import com.pelbevia.tmqi.util.selector.Selector;
import com.pelbevia.tmqi.util.selector.SelectorFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The instance is also the writer thread's body: setConnection passes this to a new Thread, so
 * run() and the request methods share queue, ackQueue, checkinQueue and isClosed across two
 * threads.
 */
public class TlqLocalProtocolHandler implements Runnable,
		ProtocolHandler,
		TlqLocalProtocolHandlerMBean {

	static Logger logger = LoggerFactory.getLogger(TlqLocalProtocolHandler.class);

	public static final String SEPARATOR = "/";
	/**
	 * Separator between message IDs in packet bodies: browse splits the reply body on it and
	 * deliver joins the IDs it reads with it.
	 */
	public static final char MSGID_SEPARATOR = '|';
	public static final String DEFAULT_TOPIC_NAME = "default";

	/**
	 * Bounded to 100 packets by the constructor; writePacketNoAck with write type 0 blocks in put
	 * once 100 packets are waiting, and run() is the only place that takes from it.
	 */
	private BlockingQueue queue;
	private ConnectionImpl connection = null;

	/**
	 * Set by close() and fatalError and cleared by init; run() leaves its write loop once it sees
	 * it, and readPacket uses it to report a read failure as a closed handler.
	 */
	private boolean isClosed = false;
	/**
	 * Producer acknowledgement choice from enableWriteAcknowledge; writeJMSMessage consults it
	 * only once ackEnabledFlag is true.
	 */
	private boolean ackEnabled = true;
	private boolean ackAck = true;

	/**
	 * Class-wide random prefix for locally generated producer IDs; nextInt(Short.MAX_VALUE) yields
	 * 0 to 32766, so the cast to short cannot wrap. Every handler in the JVM shares the same
	 * prefix.
	 */
	protected static short prefix = (short) new Random().nextInt(Short.MAX_VALUE);
	private boolean setJMSXAppID;
	private boolean setJMSXUserID;
	private boolean setJMSXRcvTimestamp;
	private String jmsxAppID;
	private String jmsxUserID;

	private ConnectionHandler connectionHandler;

	private boolean debugInboundPkt;
	private boolean debugOutboundPkt;
	private String pktFilter;

	/**
	 * Wait passed to each AckQueue.dequeueWait; setTimeout replaces the constructor's 0 with
	 * tmqiAckTimeout when that property is present.
	 */
	public int timeout;
	public int stoppedCount;

	private Object incObj;

	private static long nextAckID = 0;
	private Thread recoverThread;
	/**
	 * Taken from the connection by setConnection; addMetaData stores the requesting consumer in
	 * it, keyed by the request's ack ID.
	 */
	public Hashtable requestMetaData;
	/**
	 * Boolean.getBoolean makes this true only when the system property tmqi.zip.enable equals
	 * "true" ignoring case; when true, every outgoing JMS message is flagged for compression.
	 */
	private boolean enableZip;

	protected boolean twoPhaseCommitFlag;
	private static java.util.logging.Logger inpktLogger = null;
	private static java.util.logging.Logger outpktLogger = null;

	/**
	 * Becomes true on the first enableWriteAcknowledge call and stays true, after which
	 * writeJMSMessage no longer decides from the delivery mode.
	 */
	private boolean ackEnabledFlag;
	private boolean produceAck;

	private TlqWrapper tlqWrapper;
	private Thread writeChannelThread;
	protected static final String iWriteChannel = "iWriteChannel-";
	/**
	 * False while readPacket is blocked inside a TlqWrapper read and true once a read returns;
	 * getReadStatus exposes it.
	 */
	private boolean readStatus;

	private boolean fatalErrorIsProcessed;
	/**
	 * Capacity 1: carries the single TlqException that run() posts after trying to open the TLQ
	 * connection, which openConnection waits for.
	 */
	private BlockingQueue ackQueue;
	/**
	 * Capacity 1: carries the single ConnectionResult that run() posts after its checkin, which
	 * getConnectionResult waits for.
	 */
	private BlockingQueue checkinQueue;
	/**
	 * Volatile because setClientID writes it while isClientIDsent may be called from another
	 * thread.
	 */
	private volatile boolean sentSetClientID;

	/**
	 * Static, so one list serves every handler in the JVM; closeConnection removes this
	 * connection's client ID from it.
	 */
	static List lst = new ArrayList();

	@Override
	public BlockingQueue getCheckinQueue() {
		return checkinQueue;
	}

	/**
	 * Called by run() once the write loop ends. Any failure, including one from the wrapper, is
	 * rethrown as a plain JMSException whose message is the original exception's toString.
	 */
	public void closeConnection() throws JMSException {
		try {
			if (logger.isTraceEnabled()) {
				logger.trace("TlqLocalProtocolHandler: disConnection...");
			}

			if (lst.contains(connection.getCliID()))
				lst.remove(connection.getCliID());
			tlqWrapper.closeConnection();
		} catch (Exception ex) {
			throw new JMSException(ex.toString());
		}
			
	}

	@Override
	public boolean getAuthenticated() {
		return false;
	}

	@Override
	public boolean getTimeToPing() {
		return false;
	}

	@Override
	public boolean isClientIDsent() {
		return sentSetClientID;
	}

	/**
	 * Handshake with the writer thread: run() takes this packet first and exits unless it is type
	 * 300, then opens the TLQ connection and posts a TlqException with errno 0 on success or -1 on
	 * failure. No answer within 60 seconds gives a timeout error. The outer catch also rewraps the
	 * JMSExceptions raised inside the try, so the caller sees their toString as the message.
	 */
	public void openConnection() throws JMSException {
		if (logger.isTraceEnabled())
			logger.trace("TlqLocalProtocolHandler : open connection");

		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(300);
		TlqException ack = null;
		try {
			queue.put(pkt);
			ack = (TlqException) ackQueue.poll(60, TimeUnit.SECONDS);
                        if (ack == null) {
                        	throw new JMSException("connection timeout!");
                        }

			if (ack.getTlqErrno() != 0) {
				throw new JMSException(ack.getErrorCause());
			}

			if (logger.isTraceEnabled()) {
				logger.trace("TlqLocalProtocolHandler : end of open connection");
			} 
		} catch (Exception ex) {
			throw new JMSException(ex.toString());
		}
	}

	/**
	 * Only allocates queues and defaults; no TLQ resources exist until setConnection creates the
	 * wrapper and starts the writer thread.
	 */
	public TlqLocalProtocolHandler() {

		queue = new ArrayBlockingQueue(100);
		connection = null;
		isClosed = false;
		ackEnabled = true;
		ackAck = true;

		setJMSXAppID = false;
		setJMSXUserID = false;
		setJMSXRcvTimestamp = false;
		jmsxAppID = null;
		jmsxUserID = null;
		connectionHandler = null;

		debugInboundPkt = false;
		debugOutboundPkt = false;
		pktFilter = null;
		timeout = 0;
		stoppedCount = 0;

		incObj = new Object();
		recoverThread = null;
		requestMetaData = null;
		enableZip = Boolean.getBoolean("tmqi.zip.enable");
		twoPhaseCommitFlag = false;

		ackEnabledFlag = false;
		produceAck = false;

		tlqWrapper = null;
		writeChannelThread = null;
		fatalErrorIsProcessed = false;

		ackQueue = new ArrayBlockingQueue(1);
		checkinQueue = new ArrayBlockingQueue(1);
		sentSetClientID = false;
}

	@Override
	public void setRecoverThread(Thread thread) {
	
	}

	@Override
	public void setTimeToPing(boolean b) {
	}

	@Override
	public void setTwoPhaseCommitFlag(boolean b) {
	}

	@Override
	public void abort() {

	}

	/**
	 * The message body holds repeated records, each a long consumer ID, message ID, isQueue flag,
	 * destination, source node and sub-queue name, read in that order with TupleInput. Each record
	 * becomes its own type 24 packet carrying the transaction ID of msg. Reading past the last
	 * record raises IndexOutOfBoundsException, which is how the loop ends; any other exception is
	 * logged and the remaining records are dropped without an exception reaching the caller.
	 */
	@Override
	public void acknowledge(ReadWritePacket msg) throws JMSException {
	        if (logger.isDebugEnabled()) {
		        logger.debug("TlqLocalProtocolHandler: acknowledge");
		}

		long consumerId;
		TupleInput is = new TupleInput(msg.getMessageBody());
		if (logger.isDebugEnabled()) {
			logger.debug("after TupleInput , acknowledge");
		}
		while (true) {
			try {
				consumerId = is.readLong();
				if (logger.isDebugEnabled()) {
					logger.debug("after is.readLong , acknowledge");
				}
				ReadWritePacket sendPacket = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
				if (logger.isDebugEnabled()) {
					logger.debug("after createReadWritePacket , acknowledge");
				}
				sendPacket.setConsumerID(consumerId);
				sendPacket.setPacketType(24);
				sendPacket.setMessageID(is.readString());
				sendPacket.setIsQueue(is.readBoolean());
				sendPacket.setDestination(is.readString());
				sendPacket.setSrcNode(is.readString());
				
				// The sub-queue name is always read so the next record starts at the right place,
				// but it is applied only to topic records and only when non-empty.
				String subQueue = is.readString();
				if(sendPacket.getIsQueue() == false && subQueue != null && !subQueue.equals("")){
					sendPacket.setSubQueue(subQueue);
				}

				sendPacket.setTransactionID(msg.getTransactionID());
				if (logger.isDebugEnabled()) {
					logger.debug(
						"msg.getSendAcknowledge()={}, ackAck={}, destination {}, txid {}",
						new Object[] {
						new Boolean(msg.getSendAcknowledge()),
						new Boolean(ackAck),
						sendPacket.getDestination(),
						new Long(msg.getTransactionID())});
				}
                                
				logger.info(
					"msg.getIsQueue()={}, srcNode={}, MessageID {}}",
					new Object[] {
					new Boolean(sendPacket.getIsQueue()),
					sendPacket.getSrcNode(),
					sendPacket.getMessageID()});
				ackAck = false;

				

				if (msg.getSendAcknowledge() && ackAck) {
					if (logger.isTraceEnabled()) {
						logger.trace("need ack back ....");
					}
					ReadOnlyPacket ack = writePacketWithReply(
						sendPacket,
						125,
						0);

					if (logger.isDebugEnabled()) {
						logger.debug("acknowledge send ackId:{}", new Long(sendPacket.getConsumerID()));
					}

					int statusCode = getReplyStatus(ack);

					if (statusCode != 200) {
						checkRemoteFailedStatus(statusCode, ack);
						throwServerErrorException(ack);
							return;
					}


					continue;

				}

				if (logger.isDebugEnabled()) {
					logger.debug("acknowledge write ack ID:{}", sendPacket.getMessageID());
				}

				// The packet is queued for the writer thread with sendAcknowledge cleared, so this
				// path does not wait for a reply.
				sendPacket.setSendAcknowledge(false);
                                writePacketNoAck(sendPacket, 0);
			} catch (IndexOutOfBoundsException e) {
				break;
			} catch (Exception e) {
				logger.error("", e);
				return;
			}	                                

			if (logger.isDebugEnabled()) {
			        logger.debug("TlqLocalProtocolHandler: end of acknowledge");
			}
		}	
	}

	@Override
	public void acknowledgeUndeliverable(ReadWritePacket pkt, boolean sendToDMQ) throws JMSException {
	}

	/**
	 * Run by the writer thread itself from run(), which is why it uses write type 1: the packet is
	 * written straight through the wrapper, because a type 0 packet would sit in the queue that
	 * only this same thread drains while it waits for the type 117 reply. A status other than 200
	 * becomes a server error exception, which run() reports on checkinQueue.
	 */
	public void checkin() throws JMSException {
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:start checkin");
		}

		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(117);

		ReadOnlyPacket ack = writePacketWithReply(
			pkt,
			117,
			1);

		if (logger.isTraceEnabled()) {
			logger.trace("checkin send ackId:{}", pkt.getConsumerID());
		}

		int statusCode = getReplyStatus(ack);
                if (logger.isTraceEnabled()) {
			logger.trace("checkin, after call writePacketWithReply {}\uffc41\ufffd7OK={}", new Integer(statusCode), new Integer(200));
	        }
		
		if (statusCode != 200) {
			throwServerErrorException(ack);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:end of checkin.");
		}
	}
	
	/**
	 * Registers one consumer before its interest is added: the consumer ID travels in the producer
	 * ID field and the broker session ID in JMS_TONG_SessionID. addInterest passes -1 as the
	 * session ID for consumers that are not MessageConsumerImpl. Unlike checkin(), this goes
	 * through the writer queue and needs a type 117 reply with status 200.
	 */
	public void checkin(long id, long brokerSessionID) throws JMSException {
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:start consumer checkin consumer {} ", id);
		}
        ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
        pkt.setPacketType(200);
        pkt.setProducerID(id);	
        
        Hashtable ht = new Hashtable();
        ht.put("JMS_TONG_SessionID", new Long(brokerSessionID));
        pkt.setProperties(ht);

        ReadOnlyPacket ack = writePacketWithReply(pkt, 117, 0);
        if (logger.isTraceEnabled()) {
        	logger.trace("consumer checkin send ackId:{}", pkt.getConsumerID());
        }

        int statusCode = getReplyStatus(ack);
		if (logger.isTraceEnabled()) {
			logger.trace("consumer checkin, after call writePacketWithReply {}\uffc41\ufffd7OK={}", new Integer(statusCode), new Integer(200));
	    }

        if (statusCode != 200) {
        	throwServerErrorException(ack);
        }
       

        if (logger.isTraceEnabled()) {
        	logger.trace("TlqLocalProtocolHandler:end of consumer checkin {}", id);
        }
	}

	/**
	 * Type 118 request through the writer queue; the reply must also be type 118 with status 200.
	 */
	@Override
	public void checkout() throws JMSException {
		if(logger.isTraceEnabled()){
			logger.trace("TlqLocalProtocolHandler:checkout.");
		}
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
                pkt.setPacketType(118);
                ReadOnlyPacket ack = writePacketWithReply(pkt, 118, 0);
                if (logger.isTraceEnabled()) {
                        logger.trace("checkout send ackId:{}", pkt.getConsumerID());
                }

                int statusCode = getReplyStatus(ack);

                if (statusCode != 200) {
                        throwServerErrorException(ack);
                }
                if(logger.isTraceEnabled()){
			logger.trace("TlqLocalProtocolHandler:end of checkout.");
		}
	}

	/**
	 * Topic subscription step of addInterest: sends type 210 naming the destination plus, for a
	 * durable consumer, its durable name, client ID and the shared-client-ID setting, otherwise
	 * the shared-subscription setting. The reply must be type 210 with status 200, and its fixed
	 * message ID is returned for addInterest to use as the subscriber ID.
	 */
	public String subMessage(Consumer consumer) throws JMSException {
		if (logger.isTraceEnabled()) {
				logger.trace("TlqLocalProtocolHandlersubMessage consumerId:{}", consumer.getInterestId());
		}

		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		Destination dest = (Destination)consumer.getDestination();
		pkt.setPacketType(210);
		pkt.setDestination(dest.getName());
		pkt.setIsQueue(dest.isQueue());

		Hashtable props = new Hashtable();
		if(consumer.getDurable()) {
                	props.put("JMS_TONG_DurableName", consumer.getDurableName());
                	props.put("JMS_TONG_Share",connection.tmqiEnableSharedClientID);
                	props.put("JMS_TONG_ClientID", connection.getClientID());
        	} else {
                	props.put("JMS_TONG_Share",connection.tmqiEnableSharedSubscriptions);
        	}

        	props.put("JMS_TONG_ConsumerID", consumer.getInterestId());		

		pkt.setProperties(props);
		
		// tmqiTopicSubQueueName, when set and non-empty, selects the sub-queue; addInterest and
		// writeJMSMessage read the same destination property.
		String subQueue = dest.getProperty("tmqiTopicSubQueueName");
		if(subQueue != null && !subQueue.equals("")){
			pkt.setSubQueue(subQueue);
		}
		ReadOnlyPacket ack = writePacketWithReply(
			pkt,
			210,
			0);

		if (logger.isTraceEnabled()) {
			logger.trace("subMessage send ackId:{}", pkt.getConsumerID());
		}

		int statusCode = getReplyStatus(ack);
		if (statusCode != 200) {
			throwServerErrorException(ack);
			
		}
		return ack.getFixedMessageID();
		
	}
		
	/**
	 * Registers the consumer locally: in the connection's interest table and flow control, then
	 * with its session. Packet type 14 marks a consumer request, where topic subscribers and queue
	 * receivers are added as message consumers; any other packet type, as sent by browse, treats
	 * the consumer as a BrowserConsumer. Exceptions are logged through ExceptionHandler rather
	 * than rethrown.
	 */
	private void addConsumerToInterest(ReadWritePacket pkt, Consumer consumer) throws JMSException {

    	try {

			connection.interestTable.addInterest(consumer);

        	// Setup client flow control entry
			int prefectchMax = consumer.getPrefetchMaxMsgCount();

			connection.flowControl.addConsumerFlowControl(consumer);

			if (logger.isTraceEnabled()) {
				logger.trace("add consumer to interest, interid: {}, consumer:{}, prefetchMax: {}",
							new Object[] {consumer.getInterestId(), consumer, new Integer(prefectchMax)});
			}

			SessionImpl session = null;
			if (pkt.getPacketType() == 14) {
				if (consumer instanceof TopicSubscriberImpl) {
					TopicSubscriberImpl ts = (TopicSubscriberImpl)consumer;
					session = ts.getSession();
					session.addMessageConsumer((MessageConsumerImpl)consumer);
					if (logger.isTraceEnabled()) {
						logger.trace("add consumer to interest, TopicSubscriberImpl");
					}
				} else if (consumer instanceof QueueReceiverImpl){
					QueueReceiverImpl qr = (QueueReceiverImpl)consumer;
					session = qr.getSession();
                    // For a queue receiver the broker session ID joins the request's properties,
                    // creating a table when the packet has none; addInterest attaches its own
                    // properties first so this entry is added to them.
                    Hashtable ht = null;
                    if (pkt.getProperties() == null) {
                        ht = new Hashtable();
                        pkt.setProperties(ht);
                    } else {
                        ht = pkt.getProperties();
                    }
                    ht.put("JMS_TONG_SessionID", new Long(session.getBrokerSessionID()));

					session.addMessageConsumer((MessageConsumerImpl)consumer);
					if (logger.isTraceEnabled()) {
						logger.trace("add consumer to interest, QueueReceiverImpl");
					}
				}
			} else {
				BrowserConsumer bc = (BrowserConsumer)consumer;
				session = bc.getSession();
				session.addBrowserConsumer(bc);
				if (logger.isTraceEnabled()) {
					logger.trace("add consumer to interest, BrowserConsumer");
				}
			}

    	} catch (Exception e) {
    		ExceptionHandler.logCaughtException(e);
    	}
			
	}

	/**
	 * Reverses addConsumerToInterest after a failed request, using the same packet-type test to
	 * choose message-consumer or browser removal. Failures are logged, not rethrown, so the
	 * caller's own status handling still runs.
	 */
	private void clearConsumerToInterest(ReadWritePacket pkt, Consumer consumer) throws JMSException {
    	try {

	    	connection.interestTable.removeInterest(consumer);
			connection.flowControl.removeConsumerFlowControl(consumer);
                        
                        logger.warn(
			"+++addInterest not ok, remove consumer from interest, interid: {}, consumer:{}",
			new Object[] {
                                consumer.getInterestId(), consumer});

			SessionImpl session = null;
			if (pkt.getPacketType() == 14) {
				if (consumer instanceof TopicSubscriberImpl) {
					TopicSubscriberImpl ts = (TopicSubscriberImpl)consumer;
					session = ts.getSession();
					session.removeMessageConsumer((MessageConsumerImpl)consumer);
					if (logger.isTraceEnabled()) {
						logger.trace("remove consumer to interest, TopicSubscriberImpl");
					}
				} else if (consumer instanceof QueueReceiverImpl){
					QueueReceiverImpl qr = (QueueReceiverImpl)consumer;
					session = qr.getSession();

					session.removeMessageConsumer((MessageConsumerImpl)consumer);
					if (logger.isTraceEnabled()) {
						logger.trace("remove consumer to interest, QueueReceiverImpl");
					}
				}
			} else {
				BrowserConsumer bc = (BrowserConsumer)consumer;
				session = bc.getSession();
				session.removeBrowserConsumer(bc);
				if (logger.isTraceEnabled()) {
					logger.trace("remove consumer to interest, BrowserConsumer");
				}
			}

    	} catch (Exception e) {
    		ExceptionHandler.logCaughtException(e);
    	}
	}
				

	/**
	 * Order matters: the selector is compiled locally, a temporary destination may end the call
	 * early when checkSendCreateDest returns false, a fresh interest ID is drawn, the consumer is
	 * checked in, topics are subscribed, and the consumer is registered locally before the type 14
	 * request is sent with a type 15 reply expected. A non-200 reply removes the local
	 * registration before any exception is thrown.
	 */
	@Override
	public void addInterest(Consumer consumer) throws JMSException,InvalidSelectorException {


		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:addInterest.consumerId:{}", consumer.getInterestId());
		}


        // check selector at client side
        String messageSelector = consumer.getMessageSelector();

        try {
            // Rejects a malformed selector before any packet is sent, as
            // javax.jms.InvalidSelectorException.
            Selector.compile(messageSelector);
        } catch (SelectorFormatException e) {
            throw new InvalidSelectorException(
                    messageSelector + "compile fail, because " + e.getMessage());
        }

        Destination dest = (Destination)consumer.getDestination();
		if(dest.isTemporary()) {
			TemporaryDestination tmpDest = (TemporaryDestination)dest;
            if (!tmpDest.checkSendCreateDest(dest, connection)) {
				return;
            }
		}

		Hashtable props = new Hashtable();

		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(14);
		pkt.setDestination(dest.getName());
		pkt.setIsQueue(dest.isQueue());

		if (consumer.getMessageSelector() != null) {
			props.put("JMS_TONG_Selector", consumer.getMessageSelector());
		}

		props.put("JMS_TONG_NoLocal", consumer.getNoLocal());
		props.put("JMS_TONG_Reconnect", Boolean.FALSE);


		if (consumer.acknowledgeMode > 0) {
			props.put("JMS_TONG_AckMode", new Integer(consumer.acknowledgeMode));				
		}


		// The consumer object stays in the properties only until addMetaData moves it into
		// requestMetaData under this request's ack ID.
		props.put("requestMetaData", consumer);

		props.put("JMS_TONG_Size", new Integer(consumer.getPrefetchMaxMsgCount()));
		// Interest IDs come from the same NextCounter as request ack IDs, and the ID is fixed here
		// before checkin and the add-interest request use it.
		consumer.setInterestId(getNextAckID());

		if (consumer.getInterestId() != null) {
			props.put("JMS_TONG_ConsumerID", consumer.getInterestId());
		}

		long tlqSessionId = -1L;
		if ( consumer instanceof MessageConsumerImpl ) { 
			tlqSessionId = ((MessageConsumerImpl)consumer).getSession().getBrokerSessionID();
		}

		// -1 is passed as the session ID when the consumer is not a MessageConsumerImpl.
		checkin(consumer.getInterestId().longValue(), tlqSessionId);
		
		// Topics need a subscriber ID from subMessage, requested one second after checkin and
		// carried as the fixed message ID of the add-interest packet. If the pause is interrupted,
		// the interrupt is only traced and subMessage is not called.
		if(!dest.isQueue()) {
			try { 
				Thread.sleep(1000);
				String subScriberId = subMessage(consumer);
    			if (logger.isTraceEnabled()) {
					logger.trace("add Interest,subScriberId:{}", subScriberId);    
    			}
				pkt.setFixedMessageID(subScriberId); 
				String subQueue = dest.getProperty("tmqiTopicSubQueueName");
				if(subQueue != null && !subQueue.equals("")){
					pkt.setSubQueue(subQueue);
				} 
			} catch(InterruptedException ex) {
    			if (logger.isTraceEnabled()) {
					logger.trace("TlqLocalProtocolHandlersubMessage error!", ex);    
    			}
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace(
				"TlqLocalProtocolHandleradd consumer consumer :{} ,session :{},Destination:{}",
			     	new Object[] {
				        consumer,
				        consumer.getSession(),
				        pkt.getDestination()});
		}
		pkt.setProperties(props);

        	addConsumerToInterest(pkt, consumer);

		ReadOnlyPacket reply = writePacketWithReply(
			pkt,
			15,
			0);

		if (logger.isTraceEnabled()) {
			logger.trace("addInterest send ackId:{}", pkt.getConsumerID());
		}

        // Starts at -1, so if reading the reply properties fails without throwing, the value lands
        // in the generic server error branch rather than passing as success.
        int statusCode = -1;
        try {
            Hashtable replyProps = reply.getProperties();
            statusCode = ((Integer)replyProps.get("JMS_TONG_Status")).intValue();
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4000", true) ;
        } catch (ClassNotFoundException e) {
            ExceptionHandler.handleException(e, "C4000", true) ;
        }
        // Status mapping: 400 with a selector becomes InvalidSelectorException, 404
        // InvalidDestinationException, 403 JMSSecurityException, 405 a JMSException with C4020,
        // 409 a ResourceAllocationException naming queue or topic, and any other non-200 code,
        // such as 400 without a selector, a generic server error.
        if (statusCode != 200) {
        	clearConsumerToInterest(pkt, consumer);
        }

        if (statusCode == 400 && consumer.getMessageSelector() != null) {
            String errorString =  AdministeredObject.cr.getKString("C4022", consumer.getMessageSelector()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.InvalidSelectorException(errorString, "C4022"));
        }

        if (statusCode == 404) {
            String errorString =  AdministeredObject.cr.getKString("C4019", dest.getName()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4019"));
        }

        if (statusCode == 403) {
            String errorString =  AdministeredObject.cr.getKString("C4079", dest.getName()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new JMSSecurityException(errorString, "C4079"));
        }

        if (statusCode == 405) {
                String errorString =  AdministeredObject.cr.getKString("C4020", dest.getName()) + getUserBrokerInfo();
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4020"));
        }

        if (statusCode == 409) {
                String destString = AdministeredObject.cr.getString(dest.isQueue() ? "L0950" : "L0951");
                String errorString =  AdministeredObject.cr.getKString("C4073", destString, dest.getName()) + getUserBrokerInfo();
                ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4073"));
        }

		if (statusCode != 200) {
			throwServerErrorException(reply);	
		}

        if (logger.isTraceEnabled()) {
        	logger.trace("TlqLocalProtocolHandler:end of added interest, consumerID: {}", consumer.getInterestId());
        }
	}

    @Override
    public void checkRemoteFailedStatus(int statusCode, ReadOnlyPacket ack) throws JMSException {
    	
    }

    /**
     * Idempotent through isClosed. The type 1000 packet is the writer thread's stop marker, and
     * putting it on the queue wakes run() if it is blocked in take; run() then closes the TLQ
     * connection. Setting isClosed first also makes run() leave its loop at its next check.
     */
    @Override
	public void close() throws JMSException {
		
		if (isClosed) {
			return;
		}

		try
		{
		    isClosed = true;
		    if (logger.isTraceEnabled()) {
		        logger.trace("TlqLocalProtocolHandler :start put WriteClose!");
		    }
		    ReadWritePacket pkt = new TlqLocalReadWritePacket();
		    pkt.setPacketType(1000);
		    queue.put(pkt);
		    if (logger.isTraceEnabled()) {
		        logger.trace("TlqLocalProtocolHandler :end of put WriteClose!!");
		    }
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e, "C4004", true);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("ConnectionHandler closed ...");
		}
	}

	@Override
	public void commit(long transactionID, int xaflags, JMQXid xid) throws JMSException {
		commit(transactionID, xaflags, xid, false);

	}

	/**
	 * A negative transaction ID is rejected before anything is sent. The ID travels both in
	 * JMS_TONG_TransactionID and in the packet header; for XA the flags go in the properties and
	 * the serialized xid in the body. The reply must be type 127; 400 and 503 become C4027 errors
	 * naming the transaction, and other non-200 codes a server error.
	 */
	@Override
	public void commit(long transactionID, int xaflags, JMQXid xid, boolean onePhasePropRequired)
			throws JMSException {
		if (logger.isDebugEnabled()) {
			logger.debug("TlqLocalProtocolHandler:commit Transaction transactionID:{}", new Long(transactionID));
		}
		if(transactionID < 0) {
			throw new JMSException("txid error: " + transactionID);
		}
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		ByteArrayOutputStream byteArrayOutputStream = null;
        	DataOutputStream dos = null;
        	byte[] xidBody = null;
		pkt.setPacketType(46);
		Hashtable ht = new Hashtable(1);
		ht.put("JMS_TONG_TransactionID", new Long(transactionID));
		pkt.setTransactionID(transactionID);
		
		if (onePhasePropRequired) {
			ht.put("JMS_TONG_XAOnePhase", Boolean.TRUE);
		}
		
        	if (xid != null) { 
                	ht.put("JMS_TONG_XAFlags", new Integer(xaflags));

			try {
                		byteArrayOutputStream = new ByteArrayOutputStream();
                		dos = new DataOutputStream(byteArrayOutputStream);
                		xid.write(dos);
                		dos.flush();
                		xidBody= byteArrayOutputStream.toByteArray();
                		dos.close();
                		byteArrayOutputStream.close();
				pkt.setMessageBody(xidBody);
            		} catch (IOException ioe) {
				ExceptionHandler.handleException(ioe, "C4038");
			}
                }

		pkt.setProperties(ht);
		ReadOnlyPacket ack = writePacketWithReply(
			pkt,
			127,
			0);
		if (logger.isDebugEnabled()) {
			logger.debug("commit send ackId:{}", new Long(pkt.getConsumerID()));
		}

		int statusCode = getReplyStatus(ack);
		if (statusCode == 200) {
			return;
		}
		if (statusCode == 400 
				|| statusCode == 503) {
			String errorString =  AdministeredObject.cr.getKString("C4027", new Long(transactionID)) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4027"));
		}
                 


                checkRemoteFailedStatus(statusCode, ack);
		throwServerErrorException(ack);


		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:end of commit Transaction transactionID:{}", transactionID);
		}
		
		
	}

	@Override
	public void commitHATransaction(long transactionID) throws JMSException {
		
		
	}

	@Override
	public void createMessageProducer(MessageProducerImpl producer)
			throws JMSException {
		Destination dest = (Destination) producer.getDestination();
        	createMessageProducer(producer, dest);
	
	}
        /**
         * No request is sent: the producer ID is generated locally from UniqueID with the
         * class-wide prefix and bound to the destination on the producer.
         */
        @Override
        public void createMessageProducer(MessageProducerImpl producer, javax.jms.Destination destination) throws JMSException {
                if (logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler:create producer");
                }
                Destination dest = (Destination) destination;
                long producerId = UniqueID.generateID(prefix);//generate local producer id
                producer.setProducerID(dest, producerId);
                if (logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler:end of create producer");
                }
        }

	/**
	 * Also local: the session ID comes from SessionImpl.genSessionId and later travels as
	 * JMS_TONG_SessionID in consumer checkin, startTransaction and rollbackSession.
	 */
	@Override
	public void createSession(SessionImpl session)
			throws JMSException {
		
		long sessionID = -1;
		
		sessionID = SessionImpl.genSessionId();
		  
		session.setBrokerSessionID(sessionID);
		  
		  
		if (logger.isTraceEnabled()) {
		        logger.trace( "Added session, JMQSessionID: " + session.getBrokerSessionID());
		}
		
	}

	@Override
	public void decStoppedCount() {
		
	}

        public void deleteMessageProducer(MessageProducerImpl impl, long producerID) throws JMSException {
                if (logger.isTraceEnabled()) {
                        logger.trace("got delete producer reply ...");
                }
        }
	@Override
	public void deleteSession(SessionImpl session)
			throws JMSException {
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(70);

		Hashtable props = new Hashtable(1);

		props.put("JMQSessionID", new Long(session.getBrokerSessionID()));
		pkt.setProperties(props);

		int statueCode = 200;

	}

	/**
	 * Once called, writeJMSMessage waits for a reply exactly when state was true, whatever the
	 * message's delivery mode.
	 */
	@Override
	public void enableWriteAcknowledge(boolean state) {

		ackEnabled = state;
		ackEnabledFlag = true;

		if (logger.isTraceEnabled()) {
		    logger.trace("Producer ack required: " + ackEnabled);
		}
		
	}

	@Override
	public void endHATransaction(long txid) throws JMSException {
		
		
	}

	@Override
	public void endTransaction(long transactionID, int xaflags, JMQXid xid)
			throws JMSException {
		if (logger.isDebugEnabled()) {
			logger.debug("start call endTranscation. {} {}",
				     new Long(transactionID), new Integer(xaflags));
		}
		
	}

	@Override
	public long generateUID() throws JMSException {
		return UniqueID.generateID();
	}

	@Override
	public boolean getAckAck() {
		return ackAck;
	}

	@Override
	public boolean getAckEnabled() {
		return ackEnabled;
	}

	@Override
	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	/**
	 * Queue is 1 and topic 2, with bit 0x10 added for a temporary destination, so a temporary
	 * queue is 0x11 (17) and a temporary topic 0x12 (18). browse and deleteDestination send this
	 * as JMS_TONG_DestType.
	 */
	@Override
	public Integer getDestinationType(Destination destination) {
		int type = 0;
		
		if ( destination.isQueue()) {
			type = 1;
		} else {
			type = 2;
		}

		if (destination.isTemporary()) {
			type |= 0x10;
		}

		return new Integer(type);
	}

	@Override
	public byte[] getIPAddress() {
		return null;
	}

	@Override
	public long getInterestId(ReadWritePacket pkt) {
		return 0;
	}

	/**
	 * Packet types 1 to 7 choose the message class built around the received packet; any other
	 * type throws. The packet must really be a ReadWritePacket, since it is cast and its
	 * transaction ID reset to -1 before the message adopts it.
	 */
	@Override
	public MessageImpl getJMSMessage(ReadOnlyPacket pkt) throws JMSException {
		MessageImpl message = null;

		int packetType = pkt.getPacketType();

		switch (packetType) {
			case 1 :
				message = new TextMessageImpl(1);
				break;
			case 2 :
				message = new BytesMessageImpl(1);
				break;
			case 3 :
				message = new MapMessageImpl(1);
				break;
			case 4 :
				message = new StreamMessageImpl(1);
				break;
			case 5 :
				message = new ObjectMessageImpl(1);
				break;
			case 6 :
				message = new MessageImpl(1);
				break;
			case 7 :
				message = new FileMessageImpl(1);
				break;
			default :
				throw new com.pelbevia.jms.JMSException("not implemented.");
		}

		( (ReadWritePacket)pkt ).setTransactionID(-1L);
		
		// Body and properties are decoded from the packet before the read-only modes are switched
		// on, which is what lets the optional JMSXRcvTimestamp property still be added.
		message.setPacket((ReadWritePacket)pkt);
		message.getPropertiesFromPacket();
		message.getMessageBodyFromPacket();
	
		if (setJMSXRcvTimestamp) {
			message.setStringProperty("JMSXRcvTimestamp", String.valueOf(System.currentTimeMillis()));
		}

		message.setMessageReadMode(true);
		message.setPropertiesReadMode(true);
		message.setMessageID(pkt.getSysMessageID());
		message.setInterestID(pkt.getConsumerID());
		message.setMsgId(pkt.getMessageID());
		message.setFixedMessageID(pkt.getFixedMessageID());

		return message;
	

	}

	@Override
	public Hashtable getLicense() throws JMSException {
		return null;
	}

	@Override
	public int getLocalPort() {
		return 0;
	}

	@Override
	public byte[] getMacAddress() {
		return null;
	}

	@Override
	public int getStoppedCount() {
		return 0;
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	/**
	 * Written with write type 1, straight through the wrapper on the calling thread rather than
	 * via the writer queue. With reply true the caller waits for a type 160 reply with status 200;
	 * otherwise the packet is sent without waiting. Failures go to ExceptionHandler with C4001.
	 */
	@Override
	public void goodBye(boolean reply) throws JMSException {
		if(logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler:goodbye");
                }

		try {
		        ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		        pkt.setPacketType(28);
			Hashtable props = new Hashtable();

			if (reply) {
			    writePacketWithAck(pkt, 160, 1);

			    if (logger.isTraceEnabled()) {
				logger.trace("goodbye send ackId:{}", pkt.getConsumerID());
			    }
			} else {
			    writePacketNoAck(pkt, 1);
			}

		} catch (Exception e) {
			ExceptionHandler.handleException(e, "C4001", true);
		}
  				
		if(logger.isTraceEnabled()) {
                	logger.trace("TlqLocalProtocolHandler:end of goodbye");
        	}
		
	}
	@Override
	public void hello(String name, String password) throws JMSException {
		
		

		
	}

	@Override
	public void hello(String name, String password, String connectionID)
		throws JMSException {
		
	}

	@Override
	public void incStoppedCount() {
		
		
	}

	@Override
	public boolean isClosed() {
		
		return isClosed;
	}

	@Override
	public void ping() throws JMSException {

		
	}

	@Override
	public void pingReply(ReadOnlyPacket ping) throws JMSException {
		
		
	}

	@Override
	public void prepare(long transactionID, JMQXid xid) throws JMSException {
		
		
	}

	@Override
	public void prepare(long transactionID, JMQXid xid, boolean onePhase)
			throws JMSException {
	}

	@Override
	public void prepareHATransaction(long txid) throws JMSException {
		

		
	}

	/**
	 * Read type 0 reads through jmsAckRead and any other value through jmsMessageRead, with
	 * readStatus false for the duration of the blocking read. A failure after close() is reported
	 * as a closed handler; otherwise it goes to ExceptionHandler with C4002.
	 */
	@Override
	public ReadWritePacket readPacket(int readType) throws JMSException {

                ReadWritePacket pkt = null;

                try {
                
                        readStatus = false;
                        if(readType == 0) {
                                pkt = tlqWrapper.jmsAckRead();
                        } else {
                                pkt = tlqWrapper.jmsMessageRead(); 
                        }
                        readStatus = true;

                        pkt.dump(logger);
                } catch (Exception e) {
			if (isClosed) {
				throw new JMSException("ProtocolHandler is closed");
			} else {
				ExceptionHandler.handleException(e, "C4002", true);
		    	} 
		}
		return pkt;
	}

	@Override
	public JMQXid[] recover(int xaflags) throws JMSException {
		
		return null;
	}

	/**
	 * Uses the same record layout as acknowledge, but each record becomes a type 32 packet with
	 * JMS_TONG_SetRedelivered set to flag, and the caller's packet type is also changed to 32.
	 * Packets are queued for the writer thread without waiting for replies; reading past the last
	 * record ends the loop, and any other failure is logged and drops the remaining records.
	 */
	@Override
	public void redeliver(ReadWritePacket msg, boolean flag, boolean isTransacted) throws JMSException {
	        if (logger.isTraceEnabled()) {
		        logger.trace("TlqLocalProtocolHandler:redeliver");
		}
		msg.setPacketType(32);

		long consumerId;
		TupleInput is = new TupleInput(msg.getMessageBody());
		if (logger.isDebugEnabled()) {
			logger.debug("after TupleInput , acknowledge");
		}

		while (true) {
			try {
				consumerId = is.readLong();
				if (logger.isDebugEnabled()) {
					logger.debug("after is.readLong , acknowledge");
				}
				ReadWritePacket sendPacket = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
				if (logger.isDebugEnabled()) {
					logger.debug("after createReadWritePacket , acknowledge");
				}
                                sendPacket.setConsumerID(consumerId);
                                sendPacket.setPacketType(32);
                                sendPacket.setMessageID(is.readString());
				sendPacket.setIsQueue(is.readBoolean());
				sendPacket.setDestination(is.readString());
                                sendPacket.setSrcNode(is.readString());
				
				String subQueue = is.readString();
				if(sendPacket.getIsQueue() == false && subQueue != null && !subQueue.equals("")){
					sendPacket.setSubQueue(subQueue);
				}

                                sendPacket.setTransactionID(msg.getTransactionID());
                                if (logger.isDebugEnabled()) {
                                        logger.debug("msg.getSendAcknowledge()={}, ackAck={}, destination {}, txid {}",
                                                new Object[] {
                                                new Boolean(msg.getSendAcknowledge()),
                                                new Boolean(ackAck),
                                                sendPacket.getDestination(),
                                                new Long(msg.getTransactionID())});

                                        logger.debug("msg.getIsQueue()={}, srcNode={}, MessageID {}}",
                                                new Object[] {
                                                new Boolean(sendPacket.getIsQueue()),
                                                sendPacket.getSrcNode(),
                                                sendPacket.getMessageID()});
                                }

				Hashtable prop = new Hashtable(1);

				prop.put("JMS_TONG_SetRedelivered",flag);
				sendPacket.setProperties(prop);

				writePacketNoAck(sendPacket, 0);
			} catch (IndexOutOfBoundsException e) {
				break;
			} catch (Exception e) {
				logger.error("", e);
				return;
			}

			if (logger.isDebugEnabled()) {
			        logger.debug("TlqLocalProtocolHandler: end of redeliver");
			}
		}

		
	}

	@Override
	public void redirect(String url) throws JMSException {
		
	}

	/**
	 * Sends type 16 with the consumer's interest ID and JMS_TONG_Block; message consumers also get
	 * JMS_TONG_BodyType 0 and JMS_TONG_RedeliverAll true. The reply must be type 118. 403, 404
	 * and, for durable consumers, 409 raise specific exceptions; any other non-200 code is a
	 * server error.
	 */
	@Override
	public void removeInterest(Consumer consumer) throws JMSException {

		
		if (logger.isTraceEnabled()) {
		    logger.trace("TlqLocalProtocolHandler:removeInterest,consumerId:{}", consumer.getInterestId());
		}

		Hashtable props = new Hashtable();
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(16);

		props.put("JMS_TONG_ConsumerID", consumer.getInterestId());
		props.put("JMS_TONG_Block", Boolean.TRUE);
		if (consumer instanceof MessageConsumerImpl) {
			props.put("JMS_TONG_BodyType", new Integer(0));
			props.put("JMS_TONG_RedeliverAll", Boolean.TRUE);
		}

		pkt.setProperties(props);

		ReadOnlyPacket ack = writePacketWithReply(pkt, 118, 0);

		if (logger.isTraceEnabled()) {
			logger.trace("removeInterest send ackId:{}", pkt.getConsumerID());
		}

		int statusCode = getReplyStatus(ack);

		if (statusCode == 403) {
			String errorString = AdministeredObject.cr.getKString("C4080", consumer.getInterestId()) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new JMSSecurityException(errorString, "C4080"));
		}

		if (statusCode == 404) {
			String cid = consumer.getInterestId().toString();
			String errorString = AdministeredObject.cr.getKString("C4085", cid) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4085"));
		}

		if (statusCode == 409
			&& consumer.getDurable() == true) {
			String errorString = AdministeredObject.cr.getKString("C4007", consumer.getDurableName()) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4007"));
                }

                if (statusCode != 200) {
                	throwServerErrorException(ack);
                }
        	if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:end of interest removed: {}", consumer.getInterestId());
        	}
		
	}

	@Override
	public void resend(ReadWritePacket pkt) throws JMSException {
	}

	@Override
	public void resetClientID() throws JMSException {
	}

	/**
	 * Transaction IDs of sessions between rollbackStart and rollbackEnd, mapped to the session.
	 * Long keys compare by value, so separately created Long objects find the same entry.
	 */
	Hashtable sessionStopTable = new Hashtable();

	/**
	 * Queues a type 65 packet with the consumer's interest ID, destination and maxMessages as
	 * JMS_TONG_Size, without waiting for a reply. Nothing is sent while the session's transaction
	 * ID is listed in sessionStopTable.
	 */
	@Override
	public void resumeConsumerFlow(Consumer consumer, int maxMessages) throws JMSException {
		
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:send resumer,ConsumerId:{},Size:{}",consumer.getInterestId(),new Integer(maxMessages));
		}
		if ( null == consumer.getSession() ) {
			logger.error("consumer's session is null ");
		}

		if ( null != consumer.getSession().getTransaction() ) {
			Long txId = new Long(consumer.getSession().getTransaction().getTransactionID() );	
			
			if(null != sessionStopTable.get(txId) ) {
				 if (logger.isTraceEnabled()) {
					logger.trace("this session ( txid {}) in sessionStopTable ,so not need resumeFlow",txId);
				} 
				return;
			}

		}

		Hashtable props = new Hashtable();
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(65);
		Destination dest = (Destination)consumer.getDestination();
		
		pkt.setConsumerID(consumer.getInterestId().intValue());
		pkt.setDestination(dest.getName());
		pkt.setIsQueue(dest.isQueue());
		props.put("JMS_TONG_Size", new Integer(maxMessages));
		pkt.setProperties(props);
		writePacketNoAck(pkt, 0);
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:end of send resumer,ConsumerId:{},Size:{}",consumer.getInterestId(),new Integer(maxMessages));
		}
		
		
	}

	@Override
	public void resumeFlow(int maxMessages) throws JMSException {
		
		
	}

	@Override
	public void resumeMessageDelivery() throws JMSException {
		
		
	}

	@Override
	public void resumeSession(SessionImpl session) throws JMSException {
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(20);

		Hashtable props = new Hashtable(1);

		props.put("JMQSessionID", new Long(session.getBrokerSessionID()));
		pkt.setProperties(props);
	}

	@Override
	public void rollback(long transactionID, JMQXid xid) throws JMSException {
		_rollbackXA(transactionID, xid, false, false);
	}

	@Override
	public void rollback(long transactionID, JMQXid xid, boolean redeliver)
			throws JMSException {
		_rollbackXA(transactionID, xid, redeliver, false);
	}

	@Override
	public void rollback(long transactionID, JMQXid xid,
					     boolean redeliver, boolean setIBit) throws JMSException {
		_rollbackXA(transactionID, xid, redeliver, setIBit);
	}

	/**
	 * The property table exists only when there is something to put in it: transaction ID 0
	 * without redeliver sends no properties, while ID 42 with redeliver true gives a table of
	 * capacity 2 holding JMS_TONG_TransactionID and JMS_TONG_Redeliver. setIBit marks the packet
	 * idempotent and an xid is serialized into the body. The reply must be type 128; 400 becomes a
	 * C4027 error and any other non-200 a server error.
	 */
	private void _rollbackXA(long transactionID, JMQXid xid, boolean setJMQRedeliver, boolean setIBit)
			throws JMSException {
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);


        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dos = null;
        byte[] xidBody = null;
        Hashtable ht = null;

		pkt.setPacketType(48);
		
		if (setIBit) {
			pkt.setIndempotent(true);
		}

		if (transactionID != 0 || setJMQRedeliver) {
			ht = new Hashtable((transactionID != 0 && setJMQRedeliver) ? 2 : 1);	
			if (transactionID != 0) {
				ht.put("JMS_TONG_TransactionID", new Long(transactionID));
			}
			if (setJMQRedeliver) {
				ht.put("JMS_TONG_Redeliver", setJMQRedeliver);

			}
			pkt.setProperties(ht);
		}

                if (xid != null) {
                        try {
                                byteArrayOutputStream = new ByteArrayOutputStream();
                                dos = new DataOutputStream(byteArrayOutputStream);
                                xid.write(dos);
                                dos.flush();
                                xidBody= byteArrayOutputStream.toByteArray();
                                dos.close();
                                byteArrayOutputStream.close();
                                pkt.setMessageBody(xidBody);
                        } catch (IOException ioe) {
                                ExceptionHandler.handleException(ioe, "C4038");
                        }
                }

		pkt.setTransactionID(transactionID);
		ReadOnlyPacket ack = writePacketWithReply(
			pkt,
			128,
			0);
		if (logger.isTraceEnabled()) {
			logger.trace("_rollbackXA send ackId:{}", pkt.getConsumerID());
		}

					
		int statusCode = getReplyStatus(ack);

		if (statusCode == 400) {
			String errorString =  AdministeredObject.cr.getKString("C4027", new Long(transactionID)) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4027"));
		}

		if (statusCode != 200) {
			throwServerErrorException(ack);
		}

		
	}

	/**
	 * Non-XA form: always sends the transaction ID, needs a type 128 reply and raises a server
	 * error for any non-200 status.
	 */
	@Override
	public void rollback(long transactionID) throws JMSException {
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:rollback");
		}
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(48);
		Hashtable ht = new Hashtable(1);
		ht.put("JMS_TONG_TransactionID", new Long(transactionID));
		pkt.setTransactionID(transactionID);
		pkt.setProperties(ht);
		ReadOnlyPacket ack = writePacketWithReply(
			pkt,
			128,
			0);
		if (logger.isDebugEnabled()) {
			logger.debug("rollback send ackId:{}", new Long(pkt.getConsumerID()));
		}
		if (getReplyStatus(ack) != 200) {
			throwServerErrorException(ack);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:end of rollback");
		}
		
		
	}

	@Override
	public void setAckAck(boolean state) {
		
		
	}

	public int checkClientID(String clientID) {
	   return 200;
	}

	/**
	 * The status comes from checkClientID rather than from a reply to the type 50 packet built
	 * here. 409 and 400 become InvalidClientIDException with different codes, and sentSetClientID
	 * is set only when neither is thrown.
	 */
	@Override
	public void setClientID(String clientID) throws JMSException {
		Hashtable props = new Hashtable();
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(50);

		props.put("JMQClientID", clientID);

		if (connection.useNamespace()) {
			props.put("JMQNamespace", connection.getRANamespaceUID());
		}

		props.put("JMQShare", new Boolean(connection.tmqiEnableSharedClientID));
		pkt.setProperties(props);

        if (logger.isTraceEnabled()) {
        	logger.trace("before checkClientID id is " + clientID);
        }

        int statusCode = checkClientID(clientID);

        if (logger.isTraceEnabled()) {
            logger.trace("IN tlqlocalproticalhandler setclientID get statusCode  id ==" + statusCode);
        }
		
		if (statusCode != 200) {
			if (statusCode == 409) {
				String errorString = AdministeredObject.cr.getKString("C4052", clientID) + getUserBrokerInfo();
				ExceptionHandler.throwJMSException(new InvalidClientIDException(errorString, "C4052"));
			} else if (statusCode == 400) {
				String errorString = AdministeredObject.cr.getKString("C4087", clientID) + getUserBrokerInfo();
				ExceptionHandler.throwJMSException(new InvalidClientIDException(errorString, "C4087"));
			}
		}
		sentSetClientID = true;
		
	}

	@Override
	public void setDebugInboundPkt(boolean flag) {
	}

	@Override
	public void setDebugOutboundPkt(boolean flag) {
		
		
	}

	@Override
	public void setPktFilter(String filterSpec) {
		
		
	}

	ReentrantLock startLock = new ReentrantLock();

	/**
	 * Serialized by startLock; the type 20 packet is queued for the writer thread only while
	 * stoppedCount is 0, and no reply is awaited. The unlock sits in finally so a failure passed
	 * to ExceptionHandler does not leave the lock held.
	 */
	@Override
	public void start() throws JMSException {
                if (logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler:start");
                }
                try {

		    startLock.lock();
			if (stoppedCount == 0) {
				ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
				pkt.setPacketType(20);
				writePacketNoAck(pkt, 0);

				if (logger.isTraceEnabled()) {
					logger.trace("start send ackId:{}", pkt.getConsumerID());
				}
			}
		} catch (Exception e) {

			ExceptionHandler.handleException(e, "C4001", true);
		} finally {
			startLock.unlock();	
		}
                if (logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler:end of start");
                }   
	}

	@Override
	public long startTransaction(long transactionID, int xaflags, JMQXid xid)
			throws JMSException {
		return startTransaction(transactionID, xaflags, xid, false, 0);
	}

        @Override
	public long startTransaction(long transactionID, int xaflags, JMQXid xid,
			long brokerSessionID) throws JMSException {
        	return startTransaction(transactionID, xaflags, xid, true, brokerSessionID);
	}

	/**
	 * The 3-argument form sends no session ID and the 4-argument form always sends one; xaflags of
	 * -1 means no XA flags and no xid body. The request is resent until the type 126 reply carries
	 * a non-negative transaction ID, for at most 2000 attempts: a negative ID pauses 100 ms first,
	 * while a failed attempt is logged and retried at once. Each attempt gets a fresh ack ID from
	 * writePacketWithAck. The ID from the last reply is returned.
	 */
	@Override
	public long startTransaction(long transactionID, int xaflags, JMQXid xid,
			boolean setSessionID, long brokerSessionID) throws JMSException {
		 if (logger.isDebugEnabled()) {
                        logger.debug("TlqLocalProtocolHandler:start Transaction.transactionID:{}", new Long(transactionID));
		}

		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);

                ByteArrayOutputStream byteArrayOutputStream = null;
                DataOutputStream dos = null;
                byte[] xidBody = null;
		
              	pkt.setPacketType(44);
                Hashtable ht = new Hashtable(1);

		if (setSessionID) {
			ht.put("JMS_TONG_SessionID", new Long(brokerSessionID));
		}

		if (twoPhaseCommitFlag) {
                  	ht.put("JMS_TONG_AutoRollback", new Integer(2));
                }

		if (xaflags != -1) {
                        ht.put("JMS_TONG_XAFlags", new Integer(xaflags));
			if (xid != null) {
                        	try {
                                	byteArrayOutputStream = new ByteArrayOutputStream();
                                	dos = new DataOutputStream(byteArrayOutputStream);
                                	xid.write(dos);
                                	dos.flush();
                                	xidBody= byteArrayOutputStream.toByteArray();
                                	dos.close();
                                	byteArrayOutputStream.close();
                                	pkt.setMessageBody(xidBody);
                        	} catch (IOException ioe) {
					ExceptionHandler.handleException(ioe, "C4038");
				}	
                        }
                }
                pkt.setProperties(ht);
                ReadOnlyPacket replypkt = null;
		int statusCode = -1;
		int count = 0;
	        while(count < 2000) {
			count++;
			if (logger.isDebugEnabled()) {
				logger.debug("send startTransaction.{}", new Integer(count));
			}
	             	try {	
		                replypkt = writePacketWithReply(pkt,
					     	126,
					     	0);
		                
				Hashtable replyProps = replypkt.getProperties();
				Integer value1 = (Integer)replyProps.get("JMS_TONG_Status");
				statusCode = value1.intValue();
		                
				// A reply without JMS_TONG_TransactionID leaves the caller's ID in place, so a
				// caller passing -1 keeps resending until the server supplies an ID or the
				// attempts run out.
				Long lvalue = (Long)replyProps.get("JMS_TONG_TransactionID");
				if (lvalue != null) { 
					transactionID = lvalue;			
		                }
		                if (logger.isDebugEnabled()) {
					logger.debug("Start Transaction send ackId:{} transactionID：{}",
						 	new Long(pkt.getConsumerID()), lvalue);
		                }
	             		if ( transactionID < 0) {
					Thread.sleep(100);
					continue;
	             		}
	             		break;
	             	}
	             	catch (Exception e) {
	             		logger.error("startTransaction exception", e);
	             	}
	        }
				
		// 409 from the last reply gets its own C4028 error; any other non-200 is a server error.
		if (statusCode == 409) {
			 String errorString = AdministeredObject.cr.getKString("C4028", new Long(transactionID)) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4028"));
		}

		if (statusCode != 200) {
			throwServerErrorException(replypkt);
		}

		if (logger.isDebugEnabled()) {
                        logger.debug("TlqLocalProtocolHandler:end of  Transaction.transactionID:{}", new Long(transactionID));
                }
		return transactionID;	
	}
	

        @Override
	public void stop() throws JMSException {
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:stop");
		}

		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(22);

		writePacketWithAck(pkt, 120);

		if (logger.isTraceEnabled()) {
			logger.trace("stop send ackId:{}", pkt.getConsumerID());
		}

		if (logger.isTraceEnabled()) {
				logger.trace("TlqLocalProtocolHandler:end of stop");
		}
	}


	@Override
	public void stopSession(SessionImpl session) throws JMSException {
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(22);

		Hashtable props = new Hashtable(1);
                props.put("JMQSessionID", new Long(session.getBrokerSessionID()));
		pkt.setProperties(props);
	}

	@Override
	public void suspendMessageDelivery() throws JMSException {
		
		
	}

	/**
	 * Always ends by throwing a C4036 JMSException. When the reply has JMS_TONG_Error, the text
	 * becomes "[name] <C4036 text> :[status] reason" with the reply's packet type name, and user
	 * and broker info is appended; if reading the reply fails partway, the text built so far is
	 * thrown after a warning.
	 */
	@Override
	public void throwServerErrorException(ReadOnlyPacket ack) throws JMSException {
		String errorString = AdministeredObject.cr.getKString("C4036");
		 try {
                        Hashtable properties = getReplyProperties(ack);
			String reason = (String)properties.get("JMS_TONG_Error");
			Integer statusCode = (Integer)properties.get("JMS_TONG_Status");
			 if (reason != null) {
                                int type = ack.getPacketType();
                                String pktName = PacketType.getString(type);
                                errorString="[" + pktName + "] " + errorString + " :[" +statusCode+"] " + reason;
                                logger.error(errorString);
                        }

                	errorString += getUserBrokerInfo();
                } catch (Exception e) {
                	logger.warn("", e);
                }
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4036"));
	}

	@Override
	public void unsetClientID() throws JMSException {
	}

	/**
	 * Type 211 naming the durable subscription and the connection's client ID; needs a type 8
	 * reply, maps 404 to InvalidDestinationException and any other non-200 to a server error.
	 */
	@Override
	public void unsubscribe(String durableName) throws JMSException {
		Hashtable props = new Hashtable();
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(211);

		props.put("JMS_TONG_DurableName", durableName);
		props.put("JMS_TONG_ClientID", connection.getClientID());
		pkt.setProperties(props);

		ReadOnlyPacket ack = writePacketWithReply(pkt, 8, 0);
		
		int statusCode = getReplyStatus(ack);
		
		if (statusCode == 404) {
                    String errorString = AdministeredObject.cr.getKString("C4086",durableName) + getUserBrokerInfo();
		    ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4086"));
		}
		if (statusCode != 200) {
			throwServerErrorException(ack);
		}
		
		
	}

	@Override
	public int verifyHATransaction(long txid, int tstate) throws JMSException {
		
		return 0;
	}

	@Override
	public int verifyHATransaction(long txid, int tstate, JMQXid xid)
			throws JMSException {
		
		return 0;
	}


	/**
	 * Prepares the message's packet (body, compression flag, properties, producer, destination,
	 * reply-to) and then either waits for a type 0 reply and maps its status, or queues the packet
	 * for the writer thread without waiting.
	 */
	@Override
	public void writeJMSMessage(Message message) throws JMSException {

                if (logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler:writeMessage {}" , message);
                }

                ReadWritePacket pkt = null;
                MessageImpl messageImpl = null;

                int statusCode;

		messageImpl = (MessageImpl)message;

                // On entry JMSExpiration holds a time-to-live rather than a deadline: a non-zero
                // value becomes an absolute time and the original is sent as the packet's
                // time-to-live. Example: 5000 at clock 1,000,000 gives JMSExpiration 1,005,000 and
                // time-to-live 5000; 0 stays 0, meaning no expiry.
                long jmsExpiration = message.getJMSExpiration();

		// set jmsTime to live here
                long timetolive = jmsExpiration;

		if (jmsExpiration != 0) {
			jmsExpiration += System.currentTimeMillis();
			message.setJMSExpiration(jmsExpiration);
		}

		if (setJMSXAppID) {
                        message.setStringProperty("JMSXAppID", jmsxAppID);

        	}        
		if (setJMSXUserID) {
			message.setStringProperty("JMSXUserID", jmsxUserID);
        	}

		messageImpl.setMessageBodyToPacket();

		// flag 1024: compress the packet
		if(enableZip) {
			messageImpl.getPacket().setFlag(1024, true);
		}
		else if(messageImpl.shouldCompress) {
			messageImpl.getPacket().setFlag(1024, true);
		}
		else {
			messageImpl.getPacket().setFlag(1024, false);
		}

		messageImpl.setPropertiesToPacket();
                messageImpl.resetJMSMessageID();	

		pkt = messageImpl.getPacket();
                // The message ID is cleared before sending; when a reply is awaited, the ID from
                // the reply is stored back on the packet.
                pkt.setMessageID(null);
                pkt.setProducerID(messageImpl.getProducerID());
                pkt.setTimeToLive(timetolive);

                Destination dest = (Destination)messageImpl.getJMSDestination();

                pkt.setDestination(dest.getName());
                pkt.setDestinationClass(((Object) dest).getClass().getName());
                pkt.setIsQueue(dest.isQueue());

		// Topic messages carry both the publish and the subscribe queue names from the
		// destination's properties.
		if(!dest.isQueue()) {
			pkt.setPubQueue(dest.getProperty("tmqiTopicPubQueueName"));
			pkt.setSubQueue(dest.getProperty("tmqiTopicSubQueueName"));
		}

                if (message.getJMSReplyTo() != null) {
                        Destination replyTo = (Destination)message.getJMSReplyTo();
                        pkt.setReplyTo(replyTo.getName());
                        pkt.setReplyToClass(((Object) replyTo).getClass().getName());
                }

		try {
			message.setJMSTimestamp(System.currentTimeMillis());
		} catch (Exception e) {
			logger.warn("set JMSTimestamp error !", e);
		}

                // After enableWriteAcknowledge the chosen state is used; otherwise persistent
                // messages wait for a reply and non-persistent ones are queued without waiting.
                if (ackEnabledFlag) {
                        produceAck = ackEnabled;
                } else {
                        if (message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) {
                                produceAck = true;
                        } else {
                                produceAck = false;
                        }
                }

                if (produceAck) {

			ReadOnlyPacket ack = null;
			statusCode = -1;
			// Status 414 maps to ResourceAllocationException, 403 to JMSSecurityException, 404 and
			// 423 to JMSExceptions with their own codes, and any other non-200 is logged and
			// turned into a server error.
			ack = writePacketWithReply(pkt, 0, 0);

			if (ack != null) {
				pkt.setMessageID(ack.getMessageID());
			}

			statusCode = getReplyStatus(ack);

			if (ack != null) {
				pkt.setMessageID(ack.getMessageID());
			}

			if (statusCode != 200) {
				if (statusCode == 414) {
					logger.warn("queue {} full, retry...", dest.getName());

					String errorString = AdministeredObject.cr.getKString("C4096", dest.getName()) + getUserBrokerInfo();						
                                        ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4096"));
				} else if (statusCode == 403) {
					String errorString = AdministeredObject.cr.getKString("C4078", dest.getName()) + getUserBrokerInfo();
					ExceptionHandler.throwJMSException(new JMSSecurityException(errorString, "C4078"));
				} else if (statusCode == 404) {
					String errorString = AdministeredObject.cr.getKString("C4094", dest.getName()) + getUserBrokerInfo();
					ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4094"));
                                } else if (statusCode == 423) {
				 	String errorString = AdministeredObject.cr.getKString("C4095", dest.getName()) + getUserBrokerInfo();
                                        ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4095"));
				} else {
					logger.error("error statusCode:[" + statusCode + "]");
                        		throwServerErrorException(ack);
				}
                         	
			}
		} else {
			pkt.setSendAcknowledge(false);
                        writePacketNoAck(pkt, 0);
                }


                if (logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler:end of writeJMSMessage");
                }


	}


	/**
	 * Appended to error messages. A null user name prints as null and an empty one as empty/blank,
	 * and with no connection handler the broker is unavailable, giving " user=null,
	 * broker=unavailable".
	 */
	public String getUserBrokerInfo() {
		String lname = connection.getUserName();
                if (lname == null) {
                        lname = "null";
                } else if (lname.length() == 0) {
                        lname = "empty/blank";
                }
		String info = null;
		if (connectionHandler == null) {
			info="unavailable";
		} else {
			info = connectionHandler.getBrokerAddress();
		}

		return " user=" + lname + ", broker=" + info;
	}

	/**
	 * Must run before openConnection: it builds the TlqWrapper for the initiator's service name
	 * and starts the writer thread, which immediately blocks waiting for the open packet. It then
	 * calls init(false) to create the connection handler and JMSX settings.
	 */
	public void setConnection(ConnectionImpl connection) throws JMSException {
		this.connection = connection;
		requestMetaData = connection.requestMetaData;

		tlqWrapper = new TlqWrapper(connection.initiator.getMqAddress().getServiceName());

		inpktLogger = java.util.logging.Logger.getLogger("com.pelbevia.jms.pkt.in");
		outpktLogger = java.util.logging.Logger.getLogger("com.pelbevia.jms.pkt.out");

		writeChannelThread = new Thread(this);
                writeChannelThread.setName(iWriteChannel + connection.getLocalID());
                writeChannelThread.start();

                if (logger.isTraceEnabled()) {
                        logger.trace("TlqLocalProtocolHandler" + "writeChannel is begin!");
                }

		init(false);
	}

	/**
	 * isReconnect chooses between reconnect and createConnection on the initiator. When enabled,
	 * JMSXAppID becomes the local host address, a dash and the current time in milliseconds, and
	 * JMSXUserID the connection's user name. JMSExceptions pass through unchanged; any other
	 * failure, including an unparsable tmqiAckTimeout, goes to ExceptionHandler with C4038.
	 */
	public void init(boolean isReconnect) throws JMSException {
		isClosed = false;
		try {
			setTimeout();

			if (isReconnect) {
				connectionHandler = connection.initiator.reconnect();
			} else {
				connectionHandler = connection.initiator.createConnection();
			}

			setJMSXAppID = connection.connectionMetaData.setJMSXAppID;
			if (setJMSXAppID) {
				jmsxAppID = InetAddress.getLocalHost().getHostAddress() + "-" + System.currentTimeMillis();
			}

			setJMSXUserID = connection.connectionMetaData.setJMSXUserID;
			if (setJMSXUserID) {
				jmsxUserID = connection.getUserName();
			}

			setJMSXRcvTimestamp = connection.connectionMetaData.setJMSXRcvTimestamp;

			if ( logger.isTraceEnabled() ) logger.trace("*** Connected to Tlq: {}", getUserBrokerInfo());

		} catch (JMSException jmse) {
			throw jmse;
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "C4038", true);
		}
	}

	/**
	 * Throws javax.jms.InvalidSelectorException for a selector that Selector.compile rejects; no
	 * packet is sent.
	 */
	@Override
	public void verifyDestination(javax.jms.Destination destination, 
    				             String selector, 
    				             boolean browser) 
                                              throws JMSException {
		//verify selector 

	        try {
                	Selector.compile(selector);
        	} catch (SelectorFormatException e) {
                	throw new InvalidSelectorException (selector + "compile fail, because " + e.getMessage());
        	}

		//destination will be checked at add interest
	}

	/**
	 * As in addInterest, a fresh interest ID is assigned and the consumer registered locally, here
	 * as a browser because the packet type is not 14, before the type 26 request; the reply must
	 * be type 123. A 404 whose reply sets JMQCanCreate true returns an empty result.
	 */
	@Override
	public SysMessageID[] browse(Consumer consumer)
			throws JMSException {
		
		Destination dest = (Destination) consumer.getDestination();
		String selector = consumer.getMessageSelector();

		ReadWritePacket pktsend = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pktsend.setPacketType(26);
		
		Hashtable props = new Hashtable(2);

		props.put("JMS_TONG_Destination", dest.getName());
		props.put("JMS_TONG_DestType", getDestinationType(dest));

		if (selector != null) {
			props.put("JMS_TONG_Selector", selector);
		}

		consumer.setInterestId(getNextAckID());

		if (consumer.getInterestId() != null) {
		    props.put("JMS_TONG_ConsumerID", consumer.getInterestId());
		}

        props.put("requestMetaData", consumer);

		pktsend.setProperties(props);
		
		//add consumer to interest is must !!!
		addConsumerToInterest(pktsend, consumer);

		ReadOnlyPacket pktrev = writePacketWithReply(pktsend, 123, 0);

		int statusCode = -1;
		try {
			Hashtable propsrev = pktrev.getProperties();
			statusCode = ((Integer)propsrev.get("JMS_TONG_Status")).intValue();
			if (statusCode == 404) {
				Boolean autoCreate = (Boolean)propsrev.get("JMQCanCreate");
                        	if (autoCreate != null && autoCreate == true) {
					return new SysMessageID[0];
				}
			} 
                } catch (IOException e) {
                        ExceptionHandler.handleException(e, "C4000", true) ;
                } catch (ClassNotFoundException e) {
                        ExceptionHandler.handleException(e, "C4000", true) ;
                }

		if (statusCode == 400 && selector != null) {
			String errorString =  AdministeredObject.cr.getKString("C4022", selector) + getUserBrokerInfo();
	                ExceptionHandler.throwJMSException(new com.pelbevia.jms.InvalidSelectorException(errorString, "C4022"));
		}

		if (statusCode == 404) {
                	String errorString =  AdministeredObject.cr.getKString("C4019", dest.getName()) + getUserBrokerInfo();
                	ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4019"));
        	}
		
		if (statusCode == 403) {
			String errorString =  AdministeredObject.cr.getKString("C4083", dest.getName()) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new JMSSecurityException(errorString, "C4083"));
		}

		if (statusCode != 200) {
			clearConsumerToInterest(pktsend, consumer);
			throwServerErrorException(pktrev);
		}

		// The reply body lists message IDs separated by '|', decoded with the platform default
		// charset: "a|b|c" gives three TlqSysMessageIDs, while a null or empty body gives an empty
		// array.
		SysMessageID[] ids;
		byte[] data = ((ReadWritePacket)pktrev).getMessageBody();

		if (data == null || data.length == 0) {
			ids = new SysMessageID[0];
		} else {

			String[] msgids = StringUtil.split(new String(data), MSGID_SEPARATOR);
			int numItems = msgids.length;

            ids = new TlqSysMessageID[numItems];

			for (int i = 0; i < numItems; ++i) {
				ids[i] = new TlqSysMessageID(msgids[i]);
			}
		}

		return ids;
	}

	/**
	 * bos must hold only strings written with writeUTF; they are read until end of stream and
	 * joined with '|' into the body of a type 42 request, so IDs id1 and id2 give "id1|id2".
	 * Another IOException prints its stack trace and sends the IDs read so far. The reply must be
	 * type 168; 200 returns true, 404 false, and any other status throws.
	 */
	@Override
	public boolean deliver(ByteArrayOutputStream bos, Consumer consumer)
			throws JMSException {
		
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(42);
		Destination dest = (Destination) consumer.getDestination();

		Hashtable props = new Hashtable(2);
		props.put("JMS_TONG_ConsumerID", consumer.getInterestId());
		props.put("JMS_TONG_Destination", dest.getName());
		pkt.setProperties(props);

		String messageBody = null;

		DataInputStream is = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
		ArrayList msgIds = new ArrayList();
		
		try {
			while (true) { 	
				String id = is.readUTF();
				msgIds.add(id);
			}
		}
		catch(EOFException e){
			
		}
		catch(IOException e1) {
			e1.printStackTrace();
		}
		messageBody = StringUtil.join(msgIds.toArray(),MSGID_SEPARATOR);
		pkt.setMessageBody(messageBody.getBytes());
		ReadOnlyPacket ack = writePacketWithReply(pkt, 168, 0);

		int statusCode = getReplyStatus(ack);
		if (statusCode == 404) {
			return false;
		} else if (statusCode == 200) {
			return true;
		} else {
			throwServerErrorException(ack);
			return false;
		}	

	}

	/**
	 * Sends type 36 with the destination name and type code and needs a type 37 reply; 404 is
	 * accepted like 200, so only other non-200 codes throw.
	 */
	@Override
	public void deleteDestination(javax.jms.Destination dest)
			throws JMSException {
		Destination destination = (Destination)dest;
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(36);

		Hashtable ht = new Hashtable(2);
		ht.put("JMS_TONG_Destination",destination.getName());
		Integer destinationType = getDestinationType(destination);
        	ht.put("JMS_TONG_DestType", destinationType);
		pkt.setIsQueue(destination.isQueue());
		pkt.setDestination(destination.getName());
		pkt.setProperties(ht);
		ReadOnlyPacket ack = writePacketWithReply(pkt, 37, 0);

		int statusCode = getReplyStatus(ack);
		if (statusCode != 200 && statusCode != 404) {
			throwServerErrorException(ack);
		}

                logger.trace("got delete destination reply ...");

	}
	/**
	 * A temporary destination may end the call early when checkSendCreateDest returns false. The
	 * reply must be type 157; 404 and 403 raise specific exceptions and 409 is accepted like 200.
	 */
	@Override
	public void createDestination(javax.jms.Destination dest) throws JMSException {
		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:create destination");
		}
		Destination destination = (Destination) dest;

		getDestinationType(destination);

		if (destination.isTemporary()) {
			TemporaryDestination tmpDest = (TemporaryDestination)destination;
          		if (!tmpDest.checkSendCreateDest(destination, connection)) {
				return;
			}	
		}
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(34);
		
		Hashtable ht = new Hashtable(2);

		ht.put("JMS_TONG_ISTempDestination", new Boolean(destination.isTemporary()));
		
		pkt.setProperties(ht);
		pkt.setDestination(destination.getName());
	    pkt.setIsQueue(destination.isQueue());

		ReadOnlyPacket ack = writePacketWithReply(pkt,
                        157,
                        0);
		
		if (logger.isTraceEnabled()) {
		        logger.trace("create destination send ackId:{},destination:{}", new Long(pkt.getConsumerID()), destination);
		}

		int statusCode = getReplyStatus(ack);

		if (logger.isTraceEnabled()) {
		    logger.trace(
			    "createDestination packetType.CREATE_DESTINATION_REPLY:{},statusCode:{}",
			    new Integer(157),
			    new Integer(statusCode));
		}

		if (statusCode == 404) {
			String errorString =  AdministeredObject.cr.getKString("C4019", destination.getName()) + getUserBrokerInfo();
                        ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4019"));
				
		}
		
        if (statusCode == 403) {
        	String errorString =  AdministeredObject.cr.getKString("C4077", destination.getName()) + getUserBrokerInfo();
        	ExceptionHandler.throwJMSException(new JMSSecurityException(errorString, "C4077"));
        }

        if (statusCode != 200 && statusCode != 409) {
			throwServerErrorException(ack);	
		}

		if (logger.isTraceEnabled()) {
				logger.trace("TlqLocalProtocolHandler:end of create destination");
		}
		
	}

	TongReentrantLock writePacketNoAckLock = new TongReentrantLock();
	/**
	 * Every write in this class ends here. checkConnectionState runs first. Write type 0 puts the
	 * packet on the writer queue, blocking while 100 packets are pending; any other type writes on
	 * the caller's thread, which the writer thread itself must use. Failures go to
	 * ExceptionHandler with C4001.
	 */
	private void writePacketNoAck(ReadWritePacket pkt, int writeType) throws JMSException {
    		long writeStartTime = 0;
    		checkConnectionState(pkt);

    		try {
			writeStartTime = System.currentTimeMillis();
    			// type 0 goes through the write thread, anything else is written directly
    			if(writeType == 0) {
    			    queue.put(pkt);
    			} else { 			
    			    tlqWrapper.jmsWrite(pkt);
    			}   
    		} catch (Exception e) {
    			ExceptionHandler.handleException(e, "C4001", true);
    		}
	}

	/**
	 * Calls writePacket then waits for the reply packet specified.
	 * The reply packet returned is checked for correctness
	 * and otherwise use of the packet is ignored.
	 */
	private ReadOnlyPacket writePacketWithReply(ReadWritePacket pkt,
					int expectedReplyType, int writeType) throws JMSException {

		// The reply type must equal expectedReplyType exactly; checkReplyType logs both ack IDs
		// and throws C4093 otherwise.
		ReadOnlyPacket ack = writePacketWithAck(pkt, writeType);
    		checkReplyType(ack, expectedReplyType, pkt);
	       	return ack;
	}

	/**
	 * Calls writePacket then waits for the reply packet specified.
	 * The reply packet returned is checked for correctness
	 * and otherwise use of the packet is ignored.
	 */
	private ReadOnlyPacket writePacketWithReply(ReadWritePacket pkt,
		int expectedReplyType, int altExpectedReplyType, int writeType) throws JMSException {

		// Accepts either of two reply types and throws C4000 for any other.
		ReadOnlyPacket ack = writePacketWithAck(pkt, writeType);
		int packetType = ack.getPacketType();
        if (packetType != expectedReplyType && packetType != altExpectedReplyType) {
			if (logger.isTraceEnabled()) {
				logger.trace(
                    "expected pkt type: {}, alt expected pkt type: {}, pkt type: {}",
					    new Object[] {
                            new Integer(expectedReplyType),
					        new Integer(altExpectedReplyType),
					        new Integer(packetType)});
		    	}
			String errorString =  AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
		}

		return ack;
	}


	/**
	 * Waits in two-reply mode: writePacketWithAck checks the first reply against
	 * expectedReplyType1 and its status, then returns the second reply, whose type must be
	 * expectedReplyType2.
	 */
	private ReadOnlyPacket writePacketWithReply2(ReadWritePacket pkt,
			int expectedReplyType1, int expectedReplyType2, int writeType) throws JMSException {
                ReadOnlyPacket ack = writePacketWithAck(pkt, true, expectedReplyType1, writeType);
                if (ack.getPacketType() != expectedReplyType2) {
                        if (logger.isTraceEnabled()) {
				logger.trace("expected pkt type: {}" + expectedReplyType2);
                        	logger.trace("pkt type: {}" + ack.getPacketType());
			}

			String errorString =  AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
                        ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
                }
                return ack;
        }

	/**
	 * Calls writePacket then waits for the reply packet specified.
	 * The reply packet returned is checked for correctness
	 * and otherwise use of the packet is ignored.
	 * Checks the status return code, if not OK, throws the exception.
	 */
	private void writePacketWithAck(ReadWritePacket pkt,
		int expectedAckType, int writeType) throws JMSException {

		ReadOnlyPacket ack = writePacketWithReply(pkt, expectedAckType, writeType);

		int statusCode = getReplyStatus(ack);

		if (statusCode != 200) {
                        throwServerErrorException(ack);
		}	
	}

	/**
	 * Registers an ack queue with the connection and calls writePacket.
	 * Gets returned packet on ack queue.
	 * If no reply is received, an exception is thrown.
	 */
	private ReadOnlyPacket writePacketWithAck(ReadWritePacket pkt, int writeType) throws JMSException {
                return writePacketWithAck(pkt, false, -1, writeType);
        }


	/**
	 * Core request/reply path. A fresh ack ID replaces any consumer ID already on the packet, so
	 * requests that must name a consumer carry it in properties instead. The AckQueue is
	 * registered before the write so a fast reply has somewhere to land; it holds two replies in
	 * reply2 mode and one otherwise, and is removed from the table before a missing reply is
	 * reported.
	 */
	private ReadOnlyPacket writePacketWithAck(ReadWritePacket pkt,
					boolean reply2, int expectedAckType1, int writeType)
                                                throws JMSException {
		
		ReadOnlyPacket ack = null;
    		Long ackId = getNextAckID();

       		pkt.setConsumerID(ackId);
		pkt.setSendAcknowledge(true);
	        AckQueue tmpQ = null;
		if (reply2) {
                	tmpQ = new AckQueue(true, 2);
		} else {
                	tmpQ = new AckQueue(true, 1);
		}

		connection.addToAckQTable(ackId, tmpQ);
				
		addMetaData(pkt);
		
		if (logger.isTraceEnabled()) {
			logger.trace("before writePacketNoAck, ackId: {}, PacketType: {}",
					new Long(pkt.getConsumerID()),
					PacketType.getString(pkt.getPacketType()));
		}
		
		writePacketNoAck(pkt, writeType);
			
		// By Java precedence this reads (not broken and not recovering) or reply already queued: a
		// broken or recovering connection skips the wait unless a reply has arrived, and the null
		// ack is then reported as C4000 below.
		if (!connection.connectionIsBroken && !connection.recoverInProcess || !tmpQ.isEmpty()) {
			ack = (ReadOnlyPacket)tmpQ.dequeueWait(connection, pkt, timeout);
			if (ack != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("writePacketWithAck, reply ok. ackId:{} packetType:{}",
							new Long(ack.getConsumerID()),
							PacketType.getString(ack.getPacketType()));
				}
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("tmpQ.isEmpty!");
			}
			ack = null;
		}
		
		// In reply2 mode the first reply must be of expectedAckType1 with status 200; for packet
		// type 11, statuses 503, 408 and 301 map to ResourceAllocationException codes. The second
		// reply then replaces ack under the same wait rule.
		if (reply2 == true && ack != null) {
	       		try {	
			        int statusCode = ((Integer)ack.getProperties().get("JMS_TONG_Status")).intValue();
	       			int packetType = ack.getPacketType();
                        	if (packetType != expectedAckType1) {
					String errorString = AdministeredObject.cr.getKString("C4000")+getUserBrokerInfo();
					ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
				}	

                        	if (packetType == 11) {
                                	if (statusCode == 503) {
                                        	String errorString = AdministeredObject.cr.getKString("C4037") + getUserBrokerInfo();
                                                ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4037"));
                                	} else if (statusCode == 408) {
						String errorString = AdministeredObject.cr.getKString("C4099") + getUserBrokerInfo();
                                                ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4099"));
					} else if (statusCode == 301) {
						String errorString = AdministeredObject.cr.getKString("C4100") + getUserBrokerInfo();
                                        	ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4100"));
					} 

                        	}

                        	if (statusCode != 200 ) {
                                	throwServerErrorException(ack);
                        	}

				if (!connection.connectionIsBroken && !connection.recoverInProcess || !tmpQ.isEmpty()) {
					logger.error("why here???");
					ack = (ReadOnlyPacket)tmpQ.dequeueWait(connection, pkt, timeout);
				} else {
					ack = null;
				}
	       		} catch (IOException e) {
            			ExceptionHandler.handleException(e, "C4000", true) ;
       			} catch (ClassNotFoundException e) {
            			ExceptionHandler.handleException(e, "C4000", true) ;
       			}
       		}
				
		connection.removeFromAckQTable(ackId);
									
		if (ack == null) {
                        logger.error("*++*NOT RECEIVED REPLY, PacketType:" + PacketType.getString(pkt.getPacketType()) + ", ansId:" + pkt.getConsumerID());
			String errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
		}

		return ack;
	}


	/**
	 * Only when automatic reconnect is enabled, a reconnect is under way, and the current thread
	 * is the read channel's thread but not the recover thread does the packet go through
	 * connection.checkReconnecting; otherwise nothing happens.
	 */
	private void checkConnectionState(ReadWritePacket pkt)
		throws JMSException {
		
		if (connection.tmqiReconnect && connection.reconnecting
			&& Thread.currentThread() != recoverThread 
			&& connection.readChannel.IsCurrentThread(Thread.currentThread()) ) {
				connection.checkReconnecting(pkt);
		}
	}


	private void checkReplyType(ReadOnlyPacket ack, int expectedType,
									ReadWritePacket pkt) throws JMSException {		
		
		int receivedType = ack.getPacketType();
		if (receivedType != expectedType) {

			logger.error(
				"receive unexpectedType ,expacted:{} received:{} send ackId:{} received ackId:{}",
				new Object[] {
				new Integer(expectedType),
				new Integer(ack.getPacketType()),
				new Long(pkt.getConsumerID()),
				new Long(ack.getConsumerID())});

			String errorString = AdministeredObject.cr.getKString("C4093",
						PacketType.getString(expectedType),
						PacketType.getString(receivedType)) + getUserBrokerInfo();
	    		ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4093"));
		}
	}

	/**
	 * Reads JMS_TONG_Status as an Integer; a reply without it fails with NullPointerException on
	 * unboxing, and a null ack fails inside getReplyProperties.
	 */
	protected static int getReplyStatus(ReadOnlyPacket ack) throws JMSException {
		int statusCode = -1;
    		Hashtable ackProperties = getReplyProperties(ack);
    		Integer value = (Integer)ackProperties.get("JMS_TONG_Status");
    		statusCode = value.intValue();

    		return statusCode;
	}

	protected static Hashtable getReplyProperties(ReadOnlyPacket ack) throws JMSException {
		Hashtable ackProperties = null;
		try {
       		
			ackProperties = ack.getProperties();	
		} catch (IOException e) {
        		ExceptionHandler.handleException(e, "C4005", true) ;
    		} catch (ClassNotFoundException e) {
        		ExceptionHandler.handleException(e, "C4005", true) ;;
    		}

		return ackProperties;
	}

	/**
	 * tmqiAckTimeout is parsed as a decimal int; when absent the timeout keeps its current value,
	 * and a non-numeric value throws NumberFormatException, which init reports through
	 * ExceptionHandler.
	 */
	protected void setTimeout() {
		
		String prop = connection.getTrimmedProperty("tmqiAckTimeout");
		if (prop != null) {
			timeout = Integer.parseInt(prop);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Ack timeout: " + timeout);
		}
	}

    	/**
    	 * Process-wide counter shared by request ack IDs and consumer interest IDs.
    	 */
    	private Long getNextAckID() {
    		return NextCounter.getInstance().getNextAckID();    	
	}

	/**
	 * For packet types 14, 18 and 26 the consumer stored under requestMetaData is taken out of the
	 * packet's properties and put in the connection's requestMetaData table, keyed by the ack ID
	 * writePacketWithAck has just stamped on the packet; that caller runs this before writing.
	 */
	protected void addMetaData(ReadWritePacket pkt) throws JMSException {
    		int pktType = pkt.getPacketType();

    		if (pktType == 14
        		|| pktType == 26
        		|| pktType == 18) {
        		try {
            			Hashtable props = pkt.getProperties();
            			Object consumer = props.get("requestMetaData");
           	 		props.remove("requestMetaData");
				 Long ackID = new Long(pkt.getConsumerID());
				if (logger.isTraceEnabled()) {
					logger.trace("addMetaData ackid: {}, consumer: {}", ackID, consumer);
				}
            			requestMetaData.put(ackID, consumer);
        		} catch (IOException e) {
            			ExceptionHandler.handleException(e, "C4000", true) ;
        		} catch (ClassNotFoundException e) {
            			ExceptionHandler.handleException(e, "C4000", true) ;
        		}
    		}
        }

	public boolean getReadStatus() {
		return readStatus;
	}

	/**
	 * Queues a type 137 packet naming the consumer's interest ID, without waiting for a reply.
	 */
	public void sendConsumerPause(Consumer consumer) throws JMSException {
		Hashtable props = new Hashtable();
		ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
		pkt.setPacketType(137);

		props.put("JMS_TONG_ConsumerID", consumer.getInterestId());
		pkt.setProperties(props);

		if (logger.isTraceEnabled()) {
			logger.trace("send flow control.");
		}

		writePacketNoAck(pkt, 0);

	}


	/**
	 * Writer thread body in three phases: it waits for the type 300 open packet and opens the TLQ
	 * connection, reporting on ackQueue; it checks in and reports on checkinQueue; then it writes
	 * queued packets until isClosed is set or the type 1000 marker arrives, and closes the TLQ
	 * connection. Failing either early phase ends the thread before the write loop.
	 */
	@Override
	public void run() {

		if (logger.isTraceEnabled()) {
			logger.trace("TlqLocalProtocolHandler:start write thread.");
		}
		ReadWritePacket pkt = null;
		TlqException tlqException = new TlqException("connection success");
		try {
	      	pkt = (ReadWritePacket)queue.take(); 

			// A first packet of any other type ends the thread without posting to ackQueue, so
			// openConnection then times out after 60 seconds.
			if (pkt.getPacketType() != 300) {
				logger.error("start write thread, error.");
				return;
			}

			if (logger.isTraceEnabled()) {
				logger.trace("start call openconnection.");
			}
			tlqWrapper.openConnection();
			if (logger.isTraceEnabled()) {
				logger.trace("end of openconnection.");
			}

			tlqException.setTlqErrno(0);
             		ackQueue.put(tlqException);
			 
			
			
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			try {
				TlqException tlqEx = new TlqException(ex.getMessage());
				tlqEx.setTlqErrno(-1);
				ackQueue.put(tlqEx);
			} catch(InterruptedException ex1) {
				logger.error("put ackQueue failed!", ex); 
			}

			return;
		}

		try {
			if (logger.isTraceEnabled()) {
				logger.trace("WriteThread checkin.");
			}
		 	checkin();
			ConnectionResult t = new ConnectionResult("success.",0);
         		checkinQueue.put(t); 
			if (logger.isTraceEnabled()) {
				logger.trace("after WriteThread checkin.");
			}
		} catch (Exception ex) {
			logger.error("check in failed!", ex);
			ConnectionResult t = new ConnectionResult(ex.getMessage(), -1);
      			try {
         			checkinQueue.put(t); 
			} catch (InterruptedException ex1) {
				logger.error("why???", ex1);
			}

			return;
		}	

		while(!isClosed) {
			try {
				if (logger.isTraceEnabled()) {
					logger.trace("writeChannel Waiting for read ReadWritePacket...");
				}
				pkt = (ReadWritePacket)queue.take();   
				if (pkt.getPacketType() == 1000) {
					if (logger.isDebugEnabled()) {
						logger.debug("writeChanel closed!");
					}
					break;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("queue.take PakcetType={}",new Integer(pkt.getPacketType()));
				}
		
				tlqWrapper.jmsWrite(pkt);
				pkt = null;
                	} catch (Exception ex) {
                        	logger.error(ex.toString(), ex);
				// handleWriteException posts a synthetic reply, so the caller waiting on this
				// packet's ack ID wakes with an error status instead of waiting for the ack
				// timeout.
				handleWriteException(pkt, ex);
			} catch (Throwable error) {
				error.printStackTrace();
				// Errors, unlike exceptions, go to fatalError, which marks the connection broken
				// and sets isClosed, ending this loop.
				fatalError(error);
			}
		}	


		try {
			closeConnection();
		} catch (JMSException ex) {
			logger.error("close Connection failed!", ex);
		}

		if (logger.isDebugEnabled()) {	
			logger.debug("WriteChannel exit 4...");
		}
	}

	/**
	 * A failed type 14 request gets a type 15 reply, the type addInterest expects, with status 404
	 * when the error text contains "GetMsg QueName is error!" and 400 otherwise; addInterest turns
	 * 404 into InvalidDestinationException. Any other packet gets its matching reply type with
	 * status 503. The ack queue is removed from the connection's table as the reply is posted.
	 */
	public void handleWriteException(ReadWritePacket pkt, Exception e) {
		if (pkt.getPacketType() == 14) {

			long ackid = pkt.getConsumerID();
			AckQueue ackQueue = (AckQueue)connection.getAndRemoveFromAckQTable(new Long(ackid));
			ReadWritePacket ackPkt = new TlqLocalReadWritePacket();
			ackPkt.setPacketType(15);
			Hashtable properties = new Hashtable();

			if(e.toString().indexOf("GetMsg QueName is error!") >= 0) {
				if (logger.isTraceEnabled()) {
					logger.trace("TlqLocalProtocolHandler:write error, send NOT_FOUND to caller.");
				}

				properties.put("JMS_TONG_Status", new Integer(404));
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("TlqLocalProtocolHandler:write error, send BAD_REQUEST to caller.");
				}
				properties.put("JMS_TONG_Status", new Integer(400));
			}

			ackPkt.setProperties(properties);
			ackQueue.enqueueNotify(ackPkt);
		} else { 
			logger.info("write error, send UNAVAILABLE to caller.");
			long ackid = pkt.getConsumerID();
			AckQueue ackQueue = (AckQueue)connection.getAndRemoveFromAckQTable(new Long(ackid));

                	ReadWritePacket ackPkt = new TlqLocalReadWritePacket();		
			int replyType = PacketType.getReplyType(pkt.getPacketType());
			ackPkt.setPacketType(replyType);	

			Hashtable properties = new Hashtable();
			properties.put("JMS_TONG_Status", new Integer(503));

			ackPkt.setProperties(properties);
			if (ackQueue != null) {
				ackQueue.enqueueNotify(ackPkt);
			}

		}
	}

	ReentrantLock fatalLock = new ReentrantLock();
	/**
	 * Its body runs once: the first call marks the connection broken, after which
	 * writePacketWithAck stops waiting for replies unless one is already queued. isClosed is set
	 * in finally, so every call, including later ones that return early, stops the write loop.
	 */
	protected void fatalError(Throwable error) {

		try {
			fatalLock.lock();
			if (fatalErrorIsProcessed) {
				return;
			}     

			fatalErrorIsProcessed = true;
			connection.connectionIsBroken = true;

 
			String errorString = AdministeredObject.cr.getKString("C4089", error.toString());
	        JMSException je = new JMSException(errorString, "C4089");
        
		} catch (Throwable err) {
                        	logger.warn("", err);
                        	return;
		} finally {
			isClosed = true;
			fatalLock.unlock();
		}
	}

	/**
	 * Type 202 carrying the transaction ID in the producer ID field; the reply must be type 118
	 * with status 200.
	 */
	@Override
	public void checkout(Transaction transcation) throws JMSException {
        if (logger.isTraceEnabled()) {
            logger.trace("TlqLocalProtocolHandler:session checkout  .");
        }

        ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
        pkt.setPacketType(202);
        pkt.setProducerID(transcation.getTransactionID());
        
        ReadOnlyPacket ack = writePacketWithReply( pkt, 118, 0);

        int statusCode  = getReplyStatus(ack);

        if (statusCode != 200) {
             throwServerErrorException(ack);
        } 
        if(logger.isTraceEnabled()){
            logger.trace("TlqLocalProtocolHandler:end of session checkout .");
        }
        
  	}	
	/**
	 * Waits up to 60 seconds for the checkin result that run() posts after opening and returns
	 * null if none arrives in time; checkinQueue holds one result, so only one caller receives it.
	 */
	@Override
	public ConnectionResult getConnectionResult() throws Exception {
		return (ConnectionResult)getCheckinQueue().poll(60,TimeUnit.SECONDS);
	}

	@Override
	public String getConnectinId() throws JMSException {
                if(null != connection) {
			return String.valueOf(connection.connectionID);
		}
		return null;
        }
	

	/* 说明：连接发送消息总数，暂时不需要。返回0.	  */
	@Override
	public long getConnectionTotalSendCount() {
		return 0;
	}

	/* 说明：连接消费消息总数，暂时不需要。返回0.	  */
	@Override
	public long getConnectionTotalRecCount() {
		return 0;
	}

	@Override
	public void forgetTransaction(long transactionID, JMQXid xid) {
		
	}

	@Override
	public void sendServerControl(byte type) throws JMSException {
		
	}

	/**
	 * Sends type 22 with the session's transaction and broker session IDs through the writer queue
	 * and requires a type 120 reply; only the reply type is checked.
	 */
	@Override
	public void rollbackSession(SessionImpl sessionImpl) throws JMSException {
		if (logger.isTraceEnabled()) { 
        	    logger.trace("TlqLocalProtocolHandler:rollbackSession");    
        	}
        	ReadWritePacket pkt = InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL);
        	pkt.setPacketType(22);
        	Hashtable ht = new Hashtable(1);
        	ht.put("JMS_TONG_TransactionID", new Long(sessionImpl.getTransaction().getTransactionID()));
        	ht.put("JMS_TONG_SessionID", new Long(sessionImpl.getBrokerSessionID()));
        	pkt.setTransactionID(sessionImpl.getTransaction().getTransactionID());
        	pkt.setProperties(ht);
        	writePacketWithReply(pkt, 120, 0);
        	if (logger.isDebugEnabled()) {   
        	   logger.debug("rollbackSession send ackId:{}", new Long(pkt.getConsumerID()));
        	}
        	if (logger.isTraceEnabled()) { 
        	   logger.trace("TlqLocalProtocolHandler:end of rollbackSession");  
        	}
	}

	@Override
	public void removeProducer(MessageProducerImpl producer, long producerid)
			throws JMSException {
				
	}


	/**
	 * Ends the window opened by rollbackStart, so resumeConsumerFlow sends flow packets for that
	 * transaction's sessions again.
	 */
	@Override
	public void rollbackEnd(Long lTxid) {
		if (logger.isTraceEnabled()) {
        	logger.trace("remove sessionStopTable {} ",lTxid); 
        }		
        sessionStopTable.remove(lTxid);	 	

	}	

	/**
	 * Must be paired with rollbackEnd for the same transaction ID; until then resumeConsumerFlow
	 * sends nothing for consumers of a session in that transaction.
	 */
	@Override
	public void rollbackStart(SessionImpl session) {
		if (logger.isTraceEnabled()) {
			logger.trace("put sessionStopTable {} ",
				session.getTransaction().getTransactionID());
		}
		sessionStopTable.put(new Long(session.getTransaction().getTransactionID()),session);
	}
	
}
