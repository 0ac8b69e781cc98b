package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The enumeration of a queue browser, one route's kind per subclass. It takes a snapshot of the
 * queue's message ids, asks the server for the messages in batches and gets them back through the
 * read channel (onMessage); the last message of a batch carries the last flag.
 */
public abstract class BrowserConsumer extends Consumer implements Enumeration {

    static Logger logger = LoggerFactory.getLogger(BrowserConsumer.class);

    /** The number of message ids asked for at a time. */
    protected static final int BROWSE_CHUNK_SIZE = 100;

    protected ReceiveQueue receiveQueue = null;
    protected Object[] messageIDs = null;
    protected int cursor = 0;
    protected int cursorEnd = 0;
    /** The number of batches asked for whose last message has not come yet. */
    protected int waitCounter = 0;
    /** Milliseconds to wait for the next message of a batch. */
    protected long browseTimeout = 60000;

    public BrowserConsumer(QueueBrowserImpl browser, Destination dest, String messageSelector) throws JMSException {
        super(browser.getSession().getConnection(), browser.getSession(), dest, messageSelector, false);
        session.addBrowserConsumer(this);
        init();
    }

    /** Takes the snapshot, registers the browser and asks for the first batch. */
    protected void init() throws JMSException {
        receiveQueue = new ReceiveQueue();
        messageIDs = session.getMessageIdSet(this);
        cursorEnd = messageIDs.length - 1;
        cursor = 0;
        addInterest();
        waitCounter = 0;
        moreMessage();
    }

    /**
     * Asks the server for the next batch of messages; batches whose messages are all gone are skipped.
     */
    protected void moreMessage() throws JMSException {
        boolean more = false;
        while (!more && cursor <= cursorEnd) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                for (int i = 0; i < BROWSE_CHUNK_SIZE && cursor <= cursorEnd; i++) {
                    dos.writeUTF(messageIDs[cursor++].toString());
                }
                dos.flush();
            } catch (IOException e) {
                ExceptionHandler.handleException(e, "C4001");
            }
            more = protocolHandler.deliver(bos, this);
        }
        if (more) {
            waitCounter++;
        }
    }

    /** Whether the message is the last of its batch. */
    protected boolean isLast(MessageImpl message) {
        return message.getPacket().getIsLast();
    }

    /** A browsed message from the read channel. */
    public void onMessage(MessageImpl message) {
        receiveQueue.enqueueNotify(message);
    }

    /** Waits up to timeout milliseconds for the next browsed message. */
    protected Message receive(long timeout) throws JMSException {
        MessageImpl message = (MessageImpl) receiveQueue.dequeueWait(timeout);
        if (message != null && connection.flowControl != null) {
            connection.flowControl.messageDelivered(this);
        }
        return message;
    }

    /** Ends the enumeration and removes the browser from the server. */
    public void close() {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        if (receiveQueue != null) {
            receiveQueue.close();
        }
        try {
            removeInterest();
        } catch (JMSException e) {
            logger.warn("close browser " + interestId + ": " + e);
        } finally {
            session.removeBrowserConsumer(this);
        }
    }
}
