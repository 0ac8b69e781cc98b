/*
 * Local-mode read channel that pairs a message reader and an ack reader on one connection. Both
 * are created in setConnection, which must run before the other methods; only putHashTable checks
 * for null. Close, fatal-error and exception-linking calls go to both readers, while the I/O close
 * goes only to the ack reader.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.backport.java.util.concurrent.TimeUnit;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.FlowControl;
import com.pelbevia.tmqi.jmsclient.UnifiedReadChannel;

import java.util.Hashtable;

import javax.jms.JMSException;

public class TlqLocalReadChannel implements UnifiedReadChannel
{
    static Logger logger = LoggerFactory.getLogger(TlqLocalReadChannel.class);
    ReadMessageChannel readMessageChannel = null;
    ReadAckChannel readAckChannel = null;

    public FlowControl getFlowControl()
    {
        return readMessageChannel.flowControl;
    }

    public void setFatalError(Error err)
    {
        readAckChannel.setFatalError(err);
        readMessageChannel.setFatalError(err);
    }

    /**
     * Polls the queue twice for up to 60 ms each and discards what it takes, so waiting for
     * goodbye replies is bounded at about 120 ms.
     */
    public void waitGoodByeAck(BlockingQueue ackQueue)
    {
        try
        {
            ackQueue.poll(60, TimeUnit.MILLISECONDS);
            ackQueue.poll(60, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
            logger.error("",ex);
        }
    }

    /**
     * The message reader is closed first; its close is what sends the goodbye.
     */
    public void close()
    {
        readMessageChannel.close();
        readAckChannel.close();
    }

    /**
     * Diagnostics: adds each reader's closed and goodbye flags as strings, skipping readers not
     * yet created.
     */
    public void putHashTable(Hashtable ht)
    {
        if(readMessageChannel != null)
        {
            ht.put("readMessageChannnelIsClosed", String.valueOf(readMessageChannel.isClosed));
            ht.put("readMessageChannnelReceivedGoodByeReply", String.valueOf(readMessageChannel.receivedGoodByeReply));
        }

        if(readAckChannel != null)
        {
            ht.put("readAckChannelIsClosed", String.valueOf(readAckChannel.isClosed));
            ht.put("readAckChannelReceivedGoodByeReply", String.valueOf(readAckChannel.receivedGoodByeReply));
        }
    }

    public void setConnection(ConnectionImpl connection)
    {
        readMessageChannel = new ReadMessageChannel(connection);
        readAckChannel = new ReadAckChannel(connection);
    }

    public void closeIOAndNotify()
    {
        readAckChannel.closeIOAndNotify();
    }

    /**
     * If both readers saved an exception, the ack reader's is set last, so it is the one left
     * linked.
     */
    public void savedJMSException(JMSException jmse)
    {
        if (readMessageChannel.savedJMSException != null)
            jmse.setLinkedException(readMessageChannel.savedJMSException);
        if (readAckChannel.savedJMSException != null)
            jmse.setLinkedException(readAckChannel.savedJMSException);
    }

    public boolean IsCurrentThread(Thread currentThread)
    {
        return ( (currentThread != readAckChannel.readAckChannelThread) ||
                (currentThread != readMessageChannel.readMessageChannelThread));
    }

    public void setBrokerNonResponsive()
    {

    }

    public Thread getReadChannelThread()
    {
        return null;
    }

}
