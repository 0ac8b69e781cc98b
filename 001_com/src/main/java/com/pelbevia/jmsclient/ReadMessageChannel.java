/*
 * Reader thread for message traffic. The constructor starts flow control and a thread that loops
 * in run, reading one packet at a time from the protocol handler and routing it by packet type.
 * Types 1 to 7 go to the consumer's session queue, or straight to a browser consumer. Type 120
 * goes to the ack queue keyed by consumer ID, 137 asks flow control to resume a consumer, and 160
 * closes the channel so the loop ends. On a read failure the loop chooses between fatal shutdown,
 * a quiet exit after goodbye or close, and a reconnect through recover2.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.jmsclient.BrowserConsumer;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.Consumer;
import com.pelbevia.tmqi.jmsclient.FlowControl;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.SessionImpl;
import com.pelbevia.tmqi.jmsclient.SessionQueue;

import java.util.logging.Level;

import javax.jms.JMSException;

public class ReadMessageChannel extends ReadChannel implements Runnable
{
	protected static final String iReadMessageChannel = "iReadMessageChannel-";
	static Logger logger = LoggerFactory.getLogger(ReadMessageChannel.class);

	/**
	 * Public so the owning read channel can compare it with a caller's thread.
	 */
	public Thread 	    readMessageChannelThread = null;

	public ReadMessageChannel(ConnectionImpl connection) {
		super(connection);
		init();
	}

	/**
	 * flowControl must exist before the thread starts, because processing each message calls it;
	 * it is also published on the connection.
	 */
	private void init()
	{
		flowControl = new FlowControl(connection);
		connection.flowControl = flowControl;
		flowControl.start();

		readMessageChannelThread = new Thread(this);
		// The reader thread follows the connection's daemon setting, so it never keeps the JVM
		// alive on its own when daemon threads are requested.
		if (connection.hasDaemonThreads())
		{
			readMessageChannelThread.setDaemon(true);
		}
		readMessageChannelThread.setName(iReadMessageChannel + connection.getLocalID());
		readMessageChannelThread.start();
	}

	/**
	 * Unknown packet types are logged only while the channel is open. checkConnectionState then
	 * closes the channel if the protocol handler has already closed.
	 */
	private void dispatch(ReadWritePacket pkt) throws JMSException
	{
		switch (pkt.getPacketType())
		{
		// JMS message packets
		case 1 :
		case 2 :
		case 3 :
		case 4 :
		case 5 :
		case 6 :
		case 7 :
			processJMSMessage(pkt);             
			break;
		case 120 :
			processStopReply(pkt);
			break;
		case 137 :
			processFlowPaused(pkt);
			break;
		// goodbye reply
		case 160 :
			// The flag is set before close so that run treats the next read failure as a normal
			// exit rather than recovering.
			receivedGoodByeReply = true;
			close();
			break;

		default:
			if (!isClosed)
			{
				String errString = AdministeredObject.cr.getKString("W2000");
				logger.warn(errString);
				pkt.dump(logger);
				checkConnectionState();
			}
			break;
		}
	}

	/**
	 * Unlike the base close, this sends a goodbye before marking the channel closed; the isClosed
	 * check keeps a second call from sending another goodbye.
	 */
	public synchronized void close()
	{
		if ( isClosed )
			return;

		connection.sayGoodbye(new Integer(0));
		isClosed = true;
		flowControl.close();       
	}

	private void processFlowPaused(ReadWritePacket pkt)
	{
		long consumerId = pkt.getConsumerID();

		Consumer consumer = (Consumer)interestTable.getConsumer(new Long(consumerId));
		if(consumer != null)
		{
			flowControl.requestResume(consumer);
		}
	}

	/**
	 * Connection-level flow is counted for every packet, and consumer-level flow only once the
	 * consumer and its session queue are found. Example: a packet for consumer 42 whose read-queue
	 * id has no session queue is counted once at connection level, then logged as warning W2001
	 * and dropped. A missing consumer or a null read-queue id is logged at FINE and the packet is
	 * dropped.
	 */
	protected void processJMSMessage(ReadWritePacket pkt) throws JMSException
	{
		SessionQueue sessionQ = null;
		Consumer consumer = null;
		
		Object sessionId = null;
		flowControl.messageReceived();
		if (pkt.getFlowPaused() == true)
		{
			flowControl.requestConnectionFlowResume();
		}
		long id = pkt.getConsumerID();
		consumer = (Consumer)interestTable.getConsumer(new Long(id));
		if(logger.isTraceEnabled())
		{
			logger.trace("++ReceivedMessage, id={}, consumer={}",new Long(id),consumer);
		}
		if (consumer != null)
		{
			sessionId = consumer.getReadQueueId();
			if (sessionId != null)
			{
				sessionQ = readQTable.get(sessionId);
				if (sessionQ != null)
				{
					flowControl.messageReceived(consumer);
					if (pkt.getConsumerFlow() == true)
					{
						flowControl.requestResume(consumer);
					}

					// Browser consumers get the message converted and delivered on this reader
					// thread; other consumers have the packet queued for their session.
					if(consumer instanceof BrowserConsumer)
					{
						deliverToBrowserConsumer((BrowserConsumer)consumer, pkt);
					}
					else
					{
						sessionQ.enqueueNotify((ReadOnlyPacket)pkt);
					}
				}
				else
				{
					String errorString = AdministeredObject.cr.getKString("W2001");
					String pktstr = (errorString + "\n" + pkt.toVerboseString());
					ConnectionImpl.connectionLogger.log(Level.WARNING, pktstr);
				}
			}
			else
			{
				if(logger.isTraceEnabled())
				{
					logger.trace("ERROR: NO session (null) for packet: ");
				}
				pkt.dump(logger);
				String msg = "No Session for pkt: \n" + pkt.toVerboseString();
				ConnectionImpl.connectionLogger.log(Level.FINE, msg);
			}
		}
		else
		{
			if(logger.isTraceEnabled())
			{
				logger.trace("ERROR: NO consumer for packet: ");
			}
			pkt.dump(logger);
			String msg = "No consumer for pkt: \n" + pkt.toVerboseString();
			ConnectionImpl.connectionLogger.log(Level.FINE, msg);
		}
	}

	/**
	 * The message is bound to the consumer's session before onMessage sees it.
	 */
	protected void deliverToBrowserConsumer(BrowserConsumer consumer, ReadOnlyPacket pkt) throws JMSException
	{
		MessageImpl message = protocolHandler.getJMSMessage(pkt);
		
		SessionImpl session = consumer.session;
		message.setSession(session);
		
		consumer.onMessage(message);
	}

	private void checkConnectionState()
	{
		try
		{
			if (protocolHandler.isClosed())
			{
				logger.warn("Fatal Error: ReadChannel closing due to protocol handler closed.");
				close();
			}
		} catch (Exception e)
		{
			logger.info("", e);
		}
	}

	public void run()
	{
		ReadWritePacket packet = null;

		while (!isClosed)
		{
			try
			{
				if(logger.isDebugEnabled())
					logger.debug("Waiting for read message...{}",new Boolean(isClosed));

				packet = protocolHandler.readPacket(1);
				dispatch(packet);
			} catch (JMSException e)
			{
				if(logger.isTraceEnabled())
				{
					logger.trace("ReadMessageChannel[connection closed={}, received goodbye-reply={}] : {}", new Object[]{new Boolean(connection.isClosed),new Boolean(receivedGoodByeReply), e.getMessage()}, e);
				}
				// A pending fatal error takes priority: fatalError shuts down with the saved error
				// and the thread ends.
				if (isFatalErrorSet)
				{
					fatalError(savedError);
					System.out.println("ReadMessageChannel exit 1...");
					return;
				}
				else if (connection.isClosed || receivedGoodByeReply)
				{
					// After close or a goodbye reply, a read failure is expected, so waiters are
					// woken and the thread ends without recovery.
					connection.connectionIsBroken = true;
					closeIOAndNotify();
					System.out.println("ReadMessageChannel exit 2...");
					return;
				}	

				// Reports E207 with no exception when the broker was flagged non-responsive, and
				// E206 with the read exception otherwise.
				if(isBrokerNonResponsive)
				{
					// Reset so the next failure is reported as E206 unless the flag is set again.
					isBrokerNonResponsive = false;
					connection.triggerConnectionClosedEvent("E207", null);
				}
				else
				{
					connection.triggerConnectionClosedEvent("E206", e);
				}
				
				// If recovery succeeds, isClosed stays false and the loop goes on reading.
				recover2(e);
			} catch (Exception ex)
			{
				logger.warn("no message!!");
				try
				{
					// Backing off one second keeps a repeating non-JMS failure from spinning the
					// loop.
					Thread.sleep(1000);
				}
				catch(Exception ee){}
			} catch (Throwable error)
			{
				fatalError(error);
			}
		}  	
		
		if(logger.isDebugEnabled())
			logger.debug("ReadMessageChannel exit 4...");
	}

	/**
	 * Replies are routed by consumer ID to the ack-queue table. A miss is traced only while the
	 * connection is not broken, reconnecting or closing.
	 */
	protected void processStopReply(ReadWritePacket pkt) throws JMSException
	{
		long ackId = pkt.getConsumerID();
		SessionQueue ackQ = (SessionQueue)ackQTable.get(new Long(ackId));
		if ( ackQ != null)
		{
			ackQ.enqueueNotify((ReadOnlyPacket)pkt);
		}
		else
		{
			if ( !(connection.connectionIsBroken ||
					connection.reconnecting ||
					connection.isCloseCalled ||
					(124 == pkt.getPacketType()) ||
					128 == pkt.getPacketType()))
			{
				String errorString = AdministeredObject.cr.getKString("W2001");
				String pktstr = (errorString + "\n" + pkt.toVerboseString());
				logger.trace("{} PacketType:{}", pktstr, new Integer(pkt.getPacketType()));
			}
		}
	}

}
