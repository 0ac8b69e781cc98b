/*
 * Shared base for the client's reader threads. The constructor fetches the connection's interest,
 * read-queue, ack-queue and request tables once. The class also holds flags for the closed,
 * goodbye, fatal-error and non-responsive-broker states. Failures take one of two paths:
 * fatalError marks the connection broken and calls exitConnection, while recover2 tries a
 * reconnect through ConnectionRecover and falls back to exitConnection when reconnect is off or
 * fails. Both exitConnection and doRecover begin with closeIOAndNotify, which closes the protocol
 * handler and wakes waiters on the read and ack queues. Subclasses must assign flowControl,
 * because close and exitConnection call it without a null check.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ConnectionRecover;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;
import com.pelbevia.tmqi.jmsclient.FlowControl;
import com.pelbevia.tmqi.jmsclient.InterestTable;
import com.pelbevia.tmqi.jmsclient.ProtocolHandler;
import com.pelbevia.tmqi.jmsclient.ReadQTable;

import java.util.Hashtable;

import javax.jms.JMSException;

public abstract class ReadChannel
{
    static Logger logger = LoggerFactory.getLogger(ReadChannel.class);

    protected ConnectionImpl      connection                = null;
    protected ProtocolHandler     protocolHandler     = null;
    protected ReadQTable          readQTable          = null;
    protected ReadQTable          ackQTable           = null;
    protected InterestTable       interestTable       = null;
    protected Hashtable           requestMetaData     = null;
    protected boolean             isClosed            = false;
    protected boolean             receivedGoodByeReply = false;
    /**
     * Left null here; a subclass creates it, and close and exitConnection dereference it.
     */
    protected FlowControl         flowControl         = null;
    protected boolean  protectMode = false;
    protected boolean                 isFatalErrorSet     = false;
    protected Throwable               savedError          = null;
    protected JMSException            savedJMSException   = null;
    /**
     * Guards fatalError so its shutdown runs at most once; this is separate from isFatalErrorSet,
     * which only records that setFatalError saw an error.
     */
    protected boolean                 fatalErrorIsProcessed = false;
    /**
     * Set by setBrokerNonResponsive so the reader that sees the resulting read failure can report
     * it differently from an ordinary I/O error.
     */
    protected boolean					isBrokerNonResponsive = false;
    /**
     * Created on the first recovery attempt and reused by later attempts.
     */
    protected ConnectionRecover conrc = null;

    public static final int REQUEST_TYPE_STATUS               = 1;
    public static final int REQUEST_TYPE_CLUSTER              = 2;

    public static final int READ_ACK    = 0;
    public static final int READ_MESSAGE = 1;
    

    /**
     * The fields hold the same table objects as the connection, so every channel built on one
     * connection works on shared queues.
     */
    public ReadChannel(ConnectionImpl connection)
    {  	
        this.connection = connection;
        this.protocolHandler = connection.getProtocolHandler();

        this.interestTable = connection.interestTable;
        this.readQTable = connection.readQTable;
        this.ackQTable = connection.ackQTable;
        this.requestMetaData = connection.requestMetaData;
	 }

    /**
     * Idempotent: once isClosed is set, later calls return at once without touching flow control
     * again.
     */
    public synchronized void close()
    {
        if ( isClosed )
            return;

        isClosed = true;
        flowControl.close();
    }

    /**
     * Only the first error is kept. Closing the protocol handler makes the reader's pending read
     * fail, and the reader's loop then passes savedError to fatalError.
     */
    public synchronized void setFatalError(Throwable err)
    {     
        try
        {
            if (isFatalErrorSet)
                return;

            isFatalErrorSet = true;
            savedError = err;
            protocolHandler.close();
        } catch (Exception e)
        {
            ExceptionHandler.logCaughtException(e);
            logger.warn("", e);
        }
    }
    
    /**
     * Not synchronized; closing the stream is what ends a blocked read, and the flag tells the
     * reader why.
     */
    public void setBrokerNonResponsive()
    {     
        try
        {
        	if(logger.isTraceEnabled())
                logger.trace("*** broker is not responsive.  Closing I/O stream ...");
        	isBrokerNonResponsive = true;
            protocolHandler.close();
        } catch (Exception e)
        {
            ExceptionHandler.logCaughtException(e);
        }
    }

    /**
     * The error is logged before the once-only check, so every caller's error is logged. Only the
     * first caller marks the connection broken, closes the read queues and exits. The finally
     * block sets isClosed even on the early return.
     */
    public void fatalError(Throwable err)
    {
        try
        {
            ExceptionHandler.logError(err);

            synchronized (this)
            {
                if (fatalErrorIsProcessed)
                    return;

                fatalErrorIsProcessed = true;
            }
            connection.connectionIsBroken = true;
            readQTable.closeAll();

            JMSException jmse = new JMSException(AdministeredObject.cr.getKString("C4089", err.toString()),
                            "C4089");
            exitConnection(jmse);
            return;
        } catch (Throwable anyErr)
        {
            logger.warn("", anyErr);
        }
        finally
        {
            isClosed = true;
        }
    }
    
    /**
     * recoverInProcess is set only around the attempt. If the connection has reconnect disabled,
     * or doRecover returns false, the channel exits with the given exception.
     */
    public void recover2(JMSException e)
	{
		connection.setRecoverInProcess(true);
		boolean connectStatus = false;
		if (connection.tmqiReconnect)
		{
			connectStatus = doRecover();
		}
		connection.setRecoverInProcess(false);
		if (!connectStatus)
		{
			exitConnection(e);
		}
	}
    
    /**
     * Returns true once ConnectionRecover has been initialised. An earlier recovery is waited out
     * first, and a recover state of 7 makes this attempt give up without re-initialising. start is
     * called after the try, so an exception from it propagates rather than being logged here.
     */
    private boolean doRecover()
	{
		boolean reconnected = false;
		try
		{
			connection.setReconnecting(true);
			closeIOAndNotify();
			if (conrc == null)
			{
				conrc = new ConnectionRecover(connection);
			} 
			else 
			{
				conrc.waitUntilInactive();
				if (conrc.getRecoverState() == 7) 
				{
					return false;
				}
			}
			conrc.init();
			reconnected = true;
		} 
		catch (Exception e) 
		{
			ExceptionHandler.logCaughtException(e);
			// reconnecting is cleared only on failure; on success it stays set.
			connection.setReconnecting(false);
		}
		if (reconnected) 
		{
			conrc.start();
		}
		return reconnected;
	}

    /**
     * The exception is saved first so the read-channel wrappers can link it later. The finally
     * block makes sure the closed flag, the E206 event and the listener notification happen even
     * if closing I/O, the queues or flow control throws.
     */
    public void exitConnection(JMSException e)
    {
        connection.connectionIsBroken = true;
        savedJMSException = e;
        try
        {        	
            closeIOAndNotify();

            readQTable.closeAll();
            connection.exitConnection();
            flowControl.close();
        }
        finally
        {
        	isClosed = true;
            connection.triggerConnectionClosedEvent("E206", e);
            connection.logLifeCycle("E500");

            // Without an exception listener, the exception and its linked cause are logged only
            // when the protocol handler reports it is authenticated.
            if (connection.exceptionListener != null)
            {            	
                connection.triggerConnectionExitEvent(e);
            } else
            {
                Exception linkedE = e.getLinkedException();
                if (linkedE != null)
                {
                	if(protocolHandler.getAuthenticated())
                		logger.warn("", linkedE);
                }
                
                if(protocolHandler.getAuthenticated())
                    logger.warn("", e);
            }
        }
    }

    /**
     * Close errors are logged and swallowed so the queue notifications still run and wake threads
     * waiting on read or ack queues.
     */
    public void closeIOAndNotify()
    {
        try
        {
            protocolHandler.close();
        } catch (Exception e)
        {
            ExceptionHandler.logCaughtException(e);
            logger.warn("", e);
        }
        readQTable.notifyAllQueues();
        ackQTable.notifyAllQueues();
    }
}
