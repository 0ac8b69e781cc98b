/*
 * Remote-mode read channel that wraps a single TlqRemoteReadMessageChannel built in setConnection.
 * It forwards close, I/O close, fatal-error, broker non-responsive, thread and flow-control
 * requests to that reader. Only putHashTable and setBrokerNonResponsive tolerate a missing reader;
 * the other forwarding methods need setConnection to have run first.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.FlowControl;
import com.pelbevia.tmqi.jmsclient.UnifiedReadChannel;

import java.util.Hashtable;

import javax.jms.JMSException;

public class TlqRemoteReadChannel implements UnifiedReadChannel
{
    static Logger logger = LoggerFactory.getLogger(TlqRemoteReadChannel.class);

    public void close()
    {
        readChannel.close();
    }

    public void closeIOAndNotify()
    {
        readChannel.closeIOAndNotify();
    }

    public boolean IsCurrentThread(Thread currentThread)
    {
        return false;
    }

    /**
     * Null until setConnection runs; public so other code can reach the reader directly.
     */
    public TlqRemoteReadMessageChannel readChannel = null;

    public FlowControl getFlowControl()
    {
        return readChannel.flowControl;
    }

    public Thread getReadChannelThread()
    {
        return readChannel.readChannelThread;
    }

    /**
     * Uses the same keys as the local message reader, so diagnostics from both modes line up.
     */
    public void putHashTable(Hashtable ht)
    {
        if(readChannel != null)
        {
            ht.put("readMessageChannnelIsClosed", String.valueOf(readChannel.isClosed));
            ht.put("readMessageChannnelReceivedGoodByeReply", String.valueOf(readChannel.receivedGoodByeReply));
        }
    }

    public void savedJMSException(JMSException jmse)
    {
        if(readChannel.savedJMSException != null)
        {
            jmse.setLinkedException(readChannel.savedJMSException);
        }
    }

    public void setBrokerNonResponsive()
    {
        if (readChannel != null)
        {
            readChannel.setBrokerNonResponsive();
        }
    }

    public void setConnection(ConnectionImpl con)
    {
        readChannel = new TlqRemoteReadMessageChannel(con);
    }

    public void setFatalError(Error err)
    {
        readChannel.setFatalError(err);
    }

    /**
     * No goodbye wait is done in remote mode; the method returns at once.
     */
    public void waitGoodByeAck(BlockingQueue ackQueue)
    {

    }

}
