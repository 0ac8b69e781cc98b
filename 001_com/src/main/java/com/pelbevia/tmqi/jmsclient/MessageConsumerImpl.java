package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.ReadOnlyPacket;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * A message consumer (javax.jms.MessageConsumer). Its session's reader gives it its messages: to the
 * listener if one is set, else to its receive queue for receive().
 */
public class MessageConsumerImpl extends Consumer implements MessageConsumer {

    static Logger logger = LoggerFactory.getLogger(MessageConsumerImpl.class);

    protected ReceiveQueue receiveQueue = new ReceiveQueue();
    protected MessageListener messageListener = null;

    /** The files of the file messages received in the open transaction. */
    private Vector tranMsgFiles = new Vector();
    private FileMessageStatus fileProgressSnapshot = null;

    public MessageConsumerImpl(SessionImpl session, Destination destination, String messageSelector, boolean noLocal,
            String durableName) throws JMSException {
        super(session.getConnection(), session, destination, messageSelector, noLocal);
        com.pelbevia.tmqi.Destination dest = SessionImpl.toDestination(destination);
        if (dest.isTemporary() && !((TemporaryDestination) dest).checkSendCreateDest(dest, connection)) {
            String errorString = AdministeredObject.cr.getKString("C4020", dest.getName());
            ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4020"));
        }
        this.durable = durableName != null;
        this.durableName = durableName;
        receiveQueue.stop();
        session.addMessageConsumer(this);
        if (!connection.isStopped()) {
            receiveQueue.start();
        }
        try {
            addInterest();
        } catch (JMSException e) {
            session.removeMessageConsumer(this);
            throw e;
        }
    }

    /** Throws if the consumer or its session is closed. */
    void checkState() throws JMSException {
        if (isClosed) {
            String errorString = AdministeredObject.cr.getKString("C4061");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4061"));
        }
        session.checkSessionState();
    }

    /** A message for this consumer, from the session reader. */
    void onPacket(ReadOnlyPacket pkt) throws JMSException {
        MessageListener listener = messageListener;
        if (listener == null) {
            receiveQueue.enqueueNotify(pkt);
            return;
        }
        MessageImpl message = session.toMessage(this, pkt);
        // in a transaction the message is the transaction's before the listener runs, so that a commit
        // or rollback in the listener takes it in
        boolean inTransaction = session.isTransacted || session.getCurrentTransactionID() != -1L;
        if (inTransaction) {
            session.messageDelivered(this, message);
        }
        try {
            listener.onMessage(message);
        } catch (RuntimeException e) {
            logger.warn("message listener of consumer " + interestId + " failed: " + e, e);
            if (!inTransaction) {
                session.listenerFailed(this, message);
            }
            return;
        }
        if (!inTransaction) {
            session.messageDelivered(this, message);
        }
    }

    public MessageListener getMessageListener() throws JMSException {
        checkState();
        return messageListener;
    }

    /** Sets the listener; the messages waiting for receive() go to it. */
    public void setMessageListener(MessageListener listener) throws JMSException {
        checkState();
        messageListener = listener;
        if (listener != null) {
            Iterator it = receiveQueue.removeAll().iterator();
            while (it.hasNext()) {
                session.sessionQueue.enqueueNotify(it.next());
            }
        }
    }

    public Message receive() throws JMSException {
        return receive(0);
    }

    /** Waits up to timeout milliseconds (0 = no limit) for a message; null if none came or the consumer closed. */
    public Message receive(long timeout) throws JMSException {
        checkReceive();
        return deliver((ReadOnlyPacket) receiveQueue.dequeueWait(timeout));
    }

    public Message receiveNoWait() throws JMSException {
        checkReceive();
        return deliver((ReadOnlyPacket) receiveQueue.dequeue());
    }

    private void checkReceive() throws JMSException {
        checkState();
        if (messageListener != null) {
            String errorString = AdministeredObject.cr.getKString("C4068");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4068"));
        }
    }

    private Message deliver(ReadOnlyPacket pkt) throws JMSException {
        if (pkt == null) {
            return null;
        }
        MessageImpl message = session.toMessage(this, pkt);
        session.messageDelivered(this, message);
        return message;
    }

    /**
     * Removes the consumer from the server, which takes back the messages it did not acknowledge;
     * a receive() waiting returns null.
     */
    public void close() throws JMSException {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        receiveQueue.close();
        session.waitForDelivery();
        try {
            removeInterest();
        } finally {
            session.removeMessageConsumer(this);
        }
    }

    /** Closes the consumer on the client side only (the connection broke). */
    void closeLocally() {
        isClosed = true;
        receiveQueue.close();
        connection.interestTable.removeInterest(this);
    }

    // ---- file messages

    void addTranMsgFile(String file) {
        if (file != null) {
            tranMsgFiles.add(file);
        }
    }

    void clearTranMsgFiles() {
        tranMsgFiles.clear();
    }

    /** The files of the file messages received in the open transaction, separated by ';'. */
    public String getTranMsgFileName() {
        StringBuffer names = new StringBuffer();
        Iterator it = SessionImpl.copy(tranMsgFiles).iterator();
        while (it.hasNext()) {
            if (names.length() > 0) {
                names.append(';');
            }
            names.append(it.next());
        }
        return names.toString();
    }

    /** Deletes the received files of the file messages of a rolled back transaction. */
    public void deleteFileOfRollbackMsg() {
        Iterator it = SessionImpl.copy(tranMsgFiles).iterator();
        while (it.hasNext()) {
            File f = new File((String) it.next());
            if (f.isFile() && !f.delete()) {
                logger.warn("could not delete file {} of a rolled back message", f);
            }
        }
        tranMsgFiles.clear();
    }

    /** The progress of the file message being received. */
    public void setFileProgressSnapshot(FileMessageStatus status) {
        fileProgressSnapshot = status;
    }
}
