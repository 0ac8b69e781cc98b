/*
 * Browses a queue over a set of message ids that the session supplies at init, taking the messages
 * in batches from a ReceiveQueue. hasMoreElements answers from waitCounter. nextElement receives
 * with browseTimeout, and when it gets the last message of a batch it decrements waitCounter and
 * calls moreMessage. A null receive ends browsing with NoSuchElementException, and the consumer is
 * closed unless the receive queue had already closed.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;

import java.util.List;
import java.util.NoSuchElementException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public class LocalBrowserConsumer extends BrowserConsumer
{
	static Logger logger = LoggerFactory.getLogger(LocalBrowserConsumer.class);
	
	private List messageIDList;
	
	public LocalBrowserConsumer(QueueBrowserImpl browser, Destination dest, String messageSelector)
    throws  JMSException
    {
    	super(browser, dest, messageSelector);
    }
    
    protected void init() throws JMSException
    {
    	receiveQueue = new ReceiveQueue();
    	messageIDs = session.getMessageIdSet(this);
    	// For five ids the cursor runs from 0 to 4, and an empty set gives cursorEnd -1.
    	cursorEnd = messageIDs.length-1;
    	cursor = 0;	    	
    	addInterest();
    	waitCounter = 0;
    	moreMessage();
    }
    
    public boolean hasMoreElements()
    {
    	// This check is made before taking the lock, and a closed queue throws with C4046 instead
    	// of returning false.
    	if(receiveQueue.getIsClosed())
    	{
    		String errorString = AdministeredObject.cr.getKString("C4046");
    		throw new NoSuchElementException(errorString) ;
		}
    	synchronized(this)
    	{
    		return waitCounter != 0;
    	}
    }

    public Object nextElement()
    {
    	Message message = null;
        synchronized(this)
        {
        	// Calling hasMoreElements while holding this monitor is allowed because Java's
        	// intrinsic locks are reentrant.
        	if(!hasMoreElements())
        	{
        		String errorString = AdministeredObject.cr.getKString("C4045");
        		throw new NoSuchElementException(errorString) ;
        	}
        	
        	try
            {
                message = receive(browseTimeout);
                if(message != null && isLast((MessageImpl) message))
                {
                	// Last message of the current batch: decrement waitCounter
                	// and request more messages.
                    waitCounter--;
                    moreMessage();
                }
            }
            catch(JMSException e)
            {
            	// Enumeration methods cannot throw JMSException, so the consumer is closed and the
            	// failure is rethrown unchecked.
            	close();
            	throw new NoSuchElementException(e.getMessage());
            }
        }
        
        // Cannot receive the next message
        if(message == null)
        {
        	// Browser closed when waiting for next message
        	if(receiveQueue.getIsClosed())
        	{
        		String errorString = AdministeredObject.cr.getKString("C4046");
        		throw new NoSuchElementException(errorString) ;
        	}
        	else
        	{
        		// If the receive timed out while the queue was still open, the consumer is closed
        		// before the C4044 error is thrown.
        		close(); 
        		String errorString = AdministeredObject.cr.getKString("C4044");
        		throw new NoSuchElementException(errorString) ;
        	}
        }
        return message;
    }
    
}
