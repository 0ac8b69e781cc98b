package com.pelbevia.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.SessionQueue;

import javax.jms.JMSException;

/**
 * The reply reader of the local route: a thread reading the kernel's replies (protocolHandler.readPacket(0))
 * and handing each to the ack queue registered under its consumerID (the request's ack id). The goodbye
 * reply (160) ends it. It shares the flow control of the connection's ReadMessageChannel, which is made first.
 */
public class ReadAckChannel extends ReadChannel implements Runnable
{
    protected static final String iReadAckChannel = "iReadAckChannel-";
    static Logger logger = LoggerFactory.getLogger(ReadAckChannel.class);

    public Thread readAckChannelThread = null;

    public ReadAckChannel(ConnectionImpl connection)
    {
        super(connection);
        flowControl = connection.flowControl;

        readAckChannelThread = new Thread(this);
        if (connection.hasDaemonThreads())
        {
            readAckChannelThread.setDaemon(true);
        }
        readAckChannelThread.setName(iReadAckChannel + connection.getLocalID());
        readAckChannelThread.start();
    }

    private void dispatch(ReadWritePacket pkt)
    {
        long ackId = pkt.getConsumerID();
        SessionQueue ackQ = ackQTable.get(new Long(ackId));
        if (ackQ != null)
        {
            ackQ.enqueueNotify(pkt);
        }
        else if (!(connection.connectionIsBroken || connection.reconnecting || connection.isCloseCalled))
        {
            logger.warn("{} {}", AdministeredObject.cr.getKString("W2001"), pkt.toVerboseString());
        }

        // goodbye reply
        if (pkt.getPacketType() == 160)
        {
            receivedGoodByeReply = true;
            close();
        }
    }

    public synchronized void close()
    {
        if ( isClosed )
            return;

        connection.sayGoodbye(new Integer(1));
        isClosed = true;
        flowControl.close();
    }

    public void run()
    {
        while (!isClosed)
        {
            try
            {
                dispatch(protocolHandler.readPacket(READ_ACK));
            } catch (JMSException e)
            {
                if (isFatalErrorSet)
                {
                    fatalError(savedError);
                    return;
                }
                if (!(connection.isClosed || receivedGoodByeReply))
                {
                    logger.warn("ReadAckChannel: reading a reply failed", e);
                }
                // the writers waiting for a reply see the broken connection and give up
                connection.connectionIsBroken = true;
                closeIOAndNotify();
                return;
            } catch (Exception e)
            {
                logger.warn("ReadAckChannel: reply not handed over", e);
            } catch (Throwable error)
            {
                fatalError(error);
            }
        }

        if (logger.isDebugEnabled())
            logger.debug("ReadAckChannel exit...");
    }
}
