/*
 * Takes packets from a queue and writes them through TlqWrapper on its own thread. The first
 * packet must be type 300, which opens the connection. The outcome goes on ackQueue for the
 * waiting caller: errno 0 on success, the TlqException itself, or errno -1 for any other error.
 * After a successful checkin, the thread writes each packet until it takes a type 1000 packet or
 * isClosed is set. A failed write becomes an error-status reply sent to the caller's AckQueue, and
 * any other Throwable marks the connection broken and stops the loop.
 */
package com.pelbevia.jms.protocol;

import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.backport.java.util.concurrent.locks.ReentrantLock;
import com.pelbevia.jms.jni.TlqException;
import com.pelbevia.jms.tlq.TlqWrapper;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.io.PacketType;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;

import java.util.Hashtable;

import javax.jms.JMSException;

public class TlqWriteThread implements Runnable {
    static Logger logger = LoggerFactory.getLogger(TlqWriteThread.class);

    private BlockingQueue queue = null;
    private TlqWrapper tlqWrapper = null;
    BlockingQueue ackQueue = null;
    boolean isClosed = false;
    ConnectionImpl connection = null;

    private boolean fatalErrorIsProcessed = false;
    TlqLocalProtocolHandler handler = null;

    public TlqWriteThread(BlockingQueue q,TlqWrapper t,
                          BlockingQueue ackQueue,
                          ConnectionImpl connection,
                          TlqLocalProtocolHandler handler) {
        queue = q;
        tlqWrapper = t;
        this.ackQueue = ackQueue;
        this.connection = connection;
        this.handler = handler;
    }

    public void run() {
        ReadWritePacket pkt = null;
        TlqException tlqException = new TlqException("connection success");
        try {
            pkt = (ReadWritePacket)queue.take();
            // Any other first packet ends the thread without opening the connection or putting
            // anything on ackQueue.
            if(pkt.getPacketType() != 300)
                return;
            tlqWrapper.openConnection();
            // The same exception object serves as the success reply, carrying errno 0.
            tlqException.setTlqErrno(0);
            ackQueue.put(tlqException);
        }
        catch(TlqException e) {
            if(logger.isTraceEnabled())
                logger.trace("connection error!",e);
            try {
                ackQueue.put(e);
            }
            catch(InterruptedException ex) {
                if(logger.isTraceEnabled())
                    logger.trace("put ackQueue failed!");
            }
            return;
        }
        catch(Exception ex) {
            if(logger.isTraceEnabled())
                logger.trace("writeChanel closed!");
            try {
                // Other failures, including an interrupted take, are reported with errno -1 so the
                // waiting caller still wakes.
                tlqException.setTlqErrno(-1);
                ackQueue.put(tlqException);
            }
            catch(InterruptedException ex1) {
                if(logger.isTraceEnabled())
                    logger.trace("put ackQueue failed!");
            }
            return;
        }

        try {
            // If checkin fails, the thread ends without taking any more packets.
            handler.checkin();
        }
        catch(JMSException ex) {
            if(logger.isTraceEnabled())
                logger.trace("check in failed!");
            return;
        }


        long start;
        long end;
        // isClosed is checked only between packets, so a close set by fatalError takes effect
        // after the current iteration.
        while(!isClosed) {
             try {
                if(logger.isTraceEnabled())
                    logger.trace("+++writeChannel Waiting for read ReadWritePacket...");
                 start = System.currentTimeMillis();
                pkt = (ReadWritePacket) queue.take();
                 end = System.currentTimeMillis();
                if(logger.isTraceEnabled()){
                    logger.trace("writeChannel take time is:"+(end-start)+"end time is:"+end);
                }
                // packet type 1000 tells the writer to stop
                if(pkt.getPacketType() == 1000) {
                    if(logger.isTraceEnabled())
                        logger.trace("writeChanel closed!");
                    break;
                }
                if(logger.isTraceEnabled())
                    logger.trace("++++++++++writeChannel  packetType :"+pkt.getPacketType()+
                     "isClosed:"+isClosed);
                
                if(logger.isTraceEnabled())
                    logger.trace("writePacketNoAck+++++++++++++++++"+"packetType:"+pkt.getPacketType());
                tlqWrapper.jmsWrite(pkt);
                pkt = null;
            }
            catch(Exception ex) {
                logger.warn("write message error!!", ex);
                
                // The caller gets an error reply and the loop goes on with the next packet.
                handleWriteException(pkt,ex);
            }
            catch(Throwable error) {
            	fatalError(error);
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("WriteChannel exit 4...");
    }

    public void handleWriteException(ReadWritePacket pkt,Exception e) {
        // Type 14 is answered with type 15 and status 400. Every other type gets its reply type
        // from PacketType.getReplyType and status 503.
        if(pkt.getPacketType() == 14) {
            if(logger.isTraceEnabled())
                logger.trace("write error, send BAD_REQUEST to caller.");
            long ackid = pkt.getConsumerID();
            // The packet's consumer ID is the key of the caller's AckQueue, which is removed from
            // the connection's table as it is answered.
            AckQueue ackQueue = (AckQueue)connection.getAndRemoveFromAckQTable(new Long(ackid));
            ReadWritePacket ackPkt = new TlqLocalReadWritePacket();
            ackPkt.setPacketType(15);
            Hashtable properties = new Hashtable();
            properties.put("JMS_TONG_Status",new Integer(400));
            ackPkt.setProperties(properties);
            ackQueue.enqueueNotify(ackPkt);
        }
        else {
            logger.info("write error, send UNAVAILABLE to caller.");
            long ackid = pkt.getConsumerID();
            AckQueue ackQueue = (AckQueue)connection.getAndRemoveFromAckQTable(new Long(ackid));
            ReadWritePacket ackPkt = new TlqLocalReadWritePacket();
            int replyType = PacketType.getReplyType(pkt.getPacketType());
            ackPkt.setPacketType(replyType);
            Hashtable properties = new Hashtable();
            properties.put("JMS_TONG_Status",new Integer(503));
            ackPkt.setProperties(properties);
            ackQueue.enqueueNotify(ackPkt);
        }
    }

	/**
	 * Guards fatalErrorIsProcessed so only the first fatal error marks the connection broken.
	 * isClosed is set in finally, so every call, repeats included, ends the write loop.
	 */
	ReentrantLock fatalLock = new ReentrantLock();
    protected void fatalError(Throwable error) {
        try {
        	fatalLock.lock();
            if (fatalErrorIsProcessed)
               return;
            fatalErrorIsProcessed = true;
            connection.connectionIsBroken = true;
        }
        catch (Throwable err) {
            logger.warn("", err);
        } 
        finally {
            isClosed = true;
            fatalLock.unlock();
        }
    }
}
