package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.tmqi.AdministeredObject;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;

/**
 * A message producer (javax.jms.MessageProducer). The server knows it under one producer id per
 * destination it sends to (a producer made without a destination gets one for each destination it
 * is given). Each id has a window of the bytes in flight, limited by tmqiProducerFlowBytesLimit:
 * the remote route's senders wait for room in it and count what they send; the server's producer
 * acknowledgements free it.
 */
public class MessageProducerImpl implements MessageProducer, FileSendingController {

    /** The destination the remote handler last registered the producer for. */
    public com.pelbevia.tmqi.Destination addProducerDest = null;
    /** The ProducerState of each producer id (Long). */
    public Map producerStates = new Hashtable();

    protected SessionImpl session;
    protected ConnectionImpl connection;
    protected ProtocolHandler protocolHandler;
    protected Destination destination;
    protected int deliveryMode = DeliveryMode.PERSISTENT;
    protected int priority = Message.DEFAULT_PRIORITY;
    protected long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
    protected boolean disableMessageID = false;
    protected boolean disableMessageTimestamp = false;
    protected volatile boolean isClosed = false;

    /** The producer id (Long) of each destination ("Q:name" / "T:name"). */
    private Hashtable destinationProducerIDs = new Hashtable();
    /** The destinations the producer has ids for, by the same keys. */
    private Hashtable destinations = new Hashtable();
    private volatile MessageId wantInterruptMessage = null;
    private volatile FileMessageStatus fileProgressSnapshot = null;

    /** The state of the producer for one of its producer ids. */
    public static class ProducerState {

        private ProducerWindow producerWindow = new ProducerWindow();

        public ProducerWindow getProducerWindow() {
            return producerWindow;
        }
    }

    /** The bytes in flight of one producer id and their limit (0 = none). */
    public static class ProducerWindow {

        private long limit = 0;
        private long usage = 0;
        private boolean closed = false;

        public synchronized void setLimit(long limit) {
            this.limit = limit;
            notifyAll();
        }

        public synchronized long getUsage() {
            return usage;
        }

        public synchronized void increaseUsage(long bytes) {
            usage += bytes;
        }

        /** Frees bytes the server has taken. */
        public synchronized void decreaseUsage(long bytes) {
            usage = Math.max(0, usage - bytes);
            notifyAll();
        }

        /** Waits while the window is full; false if it was closed. */
        public synchronized boolean waitForSpace() {
            try {
                while (!closed && limit > 0 && usage >= limit) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return !closed;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    public MessageProducerImpl(SessionImpl session, Destination destination) throws JMSException {
        this.session = session;
        this.connection = session.getConnection();
        this.protocolHandler = connection.getProtocolHandler();
        if (destination != null) {
            this.destination = SessionImpl.toDestination(destination);
            producerIDFor(destination);
        }
        session.addProducer(this);
    }

    /** The producer id for the destination; the producer is registered for it on the server first. */
    private long producerIDFor(Destination destination) throws JMSException {
        com.pelbevia.tmqi.Destination dest = SessionImpl.toDestination(destination);
        Long id = (Long) destinationProducerIDs.get(key(dest));
        if (id == null) {
            protocolHandler.createMessageProducer(this, dest);
            id = (Long) destinationProducerIDs.get(key(dest));
            if (id == null) {
                String errorString = AdministeredObject.cr.getKString("C4000");
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
            }
        }
        return id.longValue();
    }

    private static String key(com.pelbevia.tmqi.Destination dest) {
        return (dest.isQueue() ? "Q:" : "T:") + dest.getName();
    }

    private ProducerWindow window(long producerID) {
        ProducerState state = (ProducerState) producerStates.get(new Long(producerID));
        return state == null ? null : state.getProducerWindow();
    }

    // ---- for the protocol handlers and the remote senders

    /** The protocol handler gives the producer its id for a destination. */
    public void setProducerID(com.pelbevia.tmqi.Destination dest, long producerID) {
        Long id = new Long(producerID);
        destinationProducerIDs.put(key(dest), id);
        destinations.put(key(dest), dest);
        producerStates.put(id, new ProducerState());
        connection.addMessageProducer(producerID, this);
    }

    public void setFlowBytesLimit(long producerID, int limit) {
        ProducerWindow window = window(producerID);
        if (window != null) {
            window.setLimit(limit);
        }
    }

    /** Waits until the producer id may send more bytes. */
    public void waitForSpace(long producerID) throws JMSException {
        ProducerWindow window = window(producerID);
        if (window != null && !window.waitForSpace()) {
            checkState();
        }
    }

    public void increaseUsage(long producerID, long bytes) {
        ProducerWindow window = window(producerID);
        if (window != null) {
            window.increaseUsage(bytes);
        }
    }

    public SessionImpl getSession() {
        return session;
    }

    // ---- javax.jms.MessageProducer

    public Destination getDestination() throws JMSException {
        return destination;
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        checkState();
        disableMessageID = value;
    }

    public boolean getDisableMessageID() throws JMSException {
        return disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException {
        checkState();
        disableMessageTimestamp = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        return disableMessageTimestamp;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        checkState();
        this.deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    public void setPriority(int priority) throws JMSException {
        checkState();
        this.priority = priority;
    }

    public int getPriority() throws JMSException {
        return priority;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        checkState();
        this.timeToLive = timeToLive;
    }

    public long getTimeToLive() throws JMSException {
        return timeToLive;
    }

    public void send(Message message) throws JMSException {
        send(message, deliveryMode, priority, timeToLive);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        checkState();
        if (destination == null) {
            throw new UnsupportedOperationException(AdministeredObject.cr.getKString("C4070"));
        }
        doSend(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        checkState();
        if (this.destination != null) {
            throw new UnsupportedOperationException(AdministeredObject.cr.getKString("C4069", this.destination));
        }
        doSend(destination, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Sets the header fields of the message (the expiration as the time to live; the protocol handler
     * makes it absolute), the producer id and the transaction, and writes it.
     */
    protected void doSend(Destination dest, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        session.checkSessionState();
        SessionImpl.toDestination(dest);
        if (!(message instanceof MessageImpl)) {
            String errorString = AdministeredObject.cr.getKString("C4048", message == null ? null : message.getClass());
            ExceptionHandler.throwJMSException(new MessageFormatException(errorString, "C4048"));
        }
        MessageImpl msg = (MessageImpl) message;
        long producerID = producerIDFor(dest);
        msg.setJMSDestination(dest);
        msg.setJMSDeliveryMode(deliveryMode);
        msg.setJMSPriority(priority);
        msg.setJMSExpiration(timeToLive);
        msg.setProducerID(producerID);
        msg.getPacket().setTransactionID(session.getCurrentTransactionID());
        protocolHandler.writeJMSMessage(msg);
    }

    /** Throws if the producer or its session is closed. */
    void checkState() throws JMSException {
        if (isClosed) {
            String errorString = AdministeredObject.cr.getKString("C4060");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4060"));
        }
        session.checkSessionState();
    }

    /** Removes the producer's ids from the server and frees the senders waiting for room. */
    public void close() throws JMSException {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        try {
            Iterator it = new Hashtable(producerStates).keySet().iterator();
            while (it.hasNext()) {
                Long id = (Long) it.next();
                ((ProducerState) producerStates.get(id)).getProducerWindow().close();
                connection.removeMessageProducer(id.longValue());
                if (!connection.connectionIsBroken) {
                    protocolHandler.removeProducer(this, id.longValue());
                }
            }
        } finally {
            session.removeProducer(this);
        }
    }

    /** Registers the producer again, for each of its destinations, on a recovered connection. */
    void recreate() throws JMSException {
        Iterator it = new Hashtable(producerStates).keySet().iterator();
        while (it.hasNext()) {
            Long id = (Long) it.next();
            ((ProducerState) producerStates.get(id)).getProducerWindow().close();
            connection.removeMessageProducer(id.longValue());
        }
        producerStates.clear();
        destinationProducerIDs.clear();
        it = new Hashtable(destinations).values().iterator();
        while (it.hasNext()) {
            protocolHandler.createMessageProducer(this, (com.pelbevia.tmqi.Destination) it.next());
        }
    }

    /** Closes the producer on the client side only (the connection broke). */
    void closeLocally() {
        isClosed = true;
        Iterator it = new Hashtable(producerStates).values().iterator();
        while (it.hasNext()) {
            ((ProducerState) it.next()).getProducerWindow().close();
        }
    }

    // ---- file messages (remote route)

    public void interruptFileSending(MessageId transferTo) {
        wantInterruptMessage = transferTo;
    }

    public MessageId getWantInterruptMessage() {
        return wantInterruptMessage;
    }

    public void cleanInterrupted() {
        wantInterruptMessage = null;
    }

    /**
     * Removes a file message from the server. With needWait the transfer of the file, if it is being
     * sent, ends first; without, the transfer is interrupted and the server removes what it has.
     */
    public void removeFilemessage(MessageId transferTo, boolean needWait) throws JMSException {
        if (!(protocolHandler instanceof TlqRemoteProtocolHandler)) {
            String errorString = AdministeredObject.cr.getKString("C4071", "removeFilemessage");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4071"));
        }
        FileMessageStatus status = fileProgressSnapshot;
        boolean sending = status != null && status.isFileTransporting() && status.getMessageId() != null
                && Arrays.equals(status.getMessageId().getByteValue(), transferTo.getByteValue());
        if (sending && needWait) {
            synchronized (status) {
                while (status.isFileTransporting()) {
                    try {
                        status.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } else if (sending) {
            interruptFileSending(transferTo);
        }
        ((TlqRemoteProtocolHandler) protocolHandler).removeFilemessage(transferTo.getByteValue(),
                transferTo.getProducerId(), !needWait);
    }

    /** The progress of the file message being sent. */
    public void setFileProgressSnapshot(FileMessageStatus status) {
        fileProgressSnapshot = status;
    }

    public String toString() {
        Object producerID = producerStates.isEmpty() ? null : producerStates.keySet().iterator().next();
        return "ProducerID=" + producerID + ", SessionID=" + session.getBrokerSessionID() + ", ConnectionID="
                + connection.connectionID + ", Destination="
                + (destination == null ? null : ((com.pelbevia.tmqi.Destination) destination).getName());
    }
}
