package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.AdministeredObject;

import java.util.NoSuchElementException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The enumeration of a queue browser on the remote route: the server gives the snapshot of message
 * ids (browse), then pushes each batch asked for (deliver) to the browser's consumer id; the read
 * channel hands the messages to onMessage, the last of a batch marked browseLast.
 */
public class RemoteBrowserConsumer extends BrowserConsumer
{
    public RemoteBrowserConsumer(QueueBrowserImpl browser, Destination dest, String messageSelector)
        throws JMSException
    {
        super(browser, dest, messageSelector);
    }

    public boolean hasMoreElements()
    {
        if (receiveQueue.getIsClosed())
        {
            throw new NoSuchElementException(AdministeredObject.cr.getKString("C4046"));
        }
        synchronized (this)
        {
            return waitCounter != 0;
        }
    }

    public Object nextElement()
    {
        Message message = null;
        synchronized (this)
        {
            if (!hasMoreElements())
            {
                throw new NoSuchElementException(AdministeredObject.cr.getKString("C4045"));
            }
            try
            {
                message = receive(browseTimeout);
                if (message != null && isLast((MessageImpl) message))
                {
                    // the batch is complete: ask for the next one
                    waitCounter--;
                    moreMessage();
                }
            }
            catch (JMSException e)
            {
                close();
                throw new NoSuchElementException(e.getMessage());
            }
        }
        if (message == null)
        {
            if (receiveQueue.getIsClosed())
            {
                throw new NoSuchElementException(AdministeredObject.cr.getKString("C4046"));
            }
            close();
            throw new NoSuchElementException(AdministeredObject.cr.getKString("C4044"));
        }
        return message;
    }
}
