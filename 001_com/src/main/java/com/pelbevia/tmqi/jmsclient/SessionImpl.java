package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.FileMessage;
import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.util.TupleOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A session (javax.jms.Session). Its queue, registered in the connection's readQTable, gets the
 * messages of its consumers from the read channel; its reader thread hands them, one at a time,
 * to the consumers' listeners or receive queues. It acknowledges what the application got as its
 * mode says: at once (AUTO, DUPS_OK), on Message.acknowledge() (CLIENT; the unacknowledged messages
 * are kept), or within its transaction (transacted: acknowledged under the transaction id, made
 * final by commit, undone and redelivered by rollback).
 */
public class SessionImpl implements com.pelbevia.jms.Session {

    static Logger logger = LoggerFactory.getLogger(SessionImpl.class);

    protected static final String iSessionReader = "iSessionReader-";

    private static long lastSessionID = 0;

    public int acknowledgeMode;
    public boolean isTransacted;

    protected ConnectionImpl connection;
    protected ProtocolHandler protocolHandler;
    protected Long readQueueId;
    protected SessionQueue sessionQueue = new SessionQueue();
    protected Transaction transaction = null;
    protected MessageListener messageListener = null;

    protected Vector consumers = new Vector();
    protected Vector browserConsumers = new Vector();
    protected Vector browsers = new Vector();
    protected Vector producers = new Vector();
    /** The messages the application got and has not acknowledged yet (CLIENT_ACKNOWLEDGE). */
    protected Vector unAckedMessages = new Vector();
    /** The messages a connection consumer gave this session for run(). */
    protected Vector loadedMessages = new Vector();

    protected volatile boolean isClosed = false;
    private long brokerSessionID = -1;
    private Thread readerThread = null;
    /** Held by the reader while it delivers a message; stop() waits for it. */
    private final Object deliveryLock = new Object();

    /**
     * The identity of a message the application got and has not acknowledged: what the route's
     * MessageIDWriter writes into an acknowledge or redeliver request.
     */
    public static class UnAckedMessage {

        private long consumerID;
        private long seqId;
        private String msgId;
        private boolean isQueue;
        private String destination;
        private String srcNode;
        private String subQueue;

        UnAckedMessage(MessageImpl message) {
            ReadWritePacket pkt = message.getPacket();
            consumerID = message.getInterestID();
            seqId = message.getSeqId();
            msgId = pkt.getMessageID();
            isQueue = pkt.getIsQueue();
            destination = pkt.getDestination();
            srcNode = pkt.getSrcNode();
            subQueue = pkt.getSubQueue();
        }

        public long getConsumerID() {
            return consumerID;
        }

        public long getSeqId() {
            return seqId;
        }

        public String getMsgId() {
            return msgId;
        }

        public boolean getIsQueue() {
            return isQueue;
        }

        public String getDestination() {
            return destination;
        }

        public String getSrcNode() {
            return srcNode;
        }

        public String getSubQueue() {
            return subQueue;
        }
    }

    public SessionImpl(ConnectionImpl connection, boolean transacted, int acknowledgeMode) throws JMSException {
        connection.checkConnectionState();
        this.connection = connection;
        this.protocolHandler = connection.getProtocolHandler();
        this.isTransacted = transacted;
        this.acknowledgeMode = transacted ? SESSION_TRANSACTED : checkAcknowledgeMode(acknowledgeMode);
        readQueueId = new Long(genSessionId());
        sessionQueue.stop();
        connection.readQTable.put(readQueueId, sessionQueue);
        try {
            protocolHandler.createSession(this);
            if (transacted) {
                transaction = new Transaction(this);
            }
        } catch (JMSException e) {
            connection.readQTable.remove(readQueueId);
            throw e;
        }
        connection.addSession(this);
        if (!connection.isStopped()) {
            start();
        }
        readerThread = new Thread(new SessionReader());
        readerThread.setName(iSessionReader + connection.getLocalID() + "-" + readQueueId);
        readerThread.setDaemon(connection.hasDaemonThreads());
        readerThread.start();
    }

    /** A new session id, unique in this client. */
    public static synchronized long genSessionId() {
        return ++lastSessionID;
    }

    /**
     * The acknowledge mode of a non-transacted session: AUTO, CLIENT or DUPS_OK; 0 is taken as AUTO.
     */
    static int checkAcknowledgeMode(int mode) throws JMSException {
        if (mode == 0) {
            return AUTO_ACKNOWLEDGE;
        }
        if (mode != AUTO_ACKNOWLEDGE && mode != CLIENT_ACKNOWLEDGE && mode != DUPS_OK_ACKNOWLEDGE) {
            String errorString = AdministeredObject.cr.getKString("C4065", new Integer(mode));
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4065"));
        }
        return mode;
    }

    // ---- identity and parts, for the protocol handlers and consumers

    public long getBrokerSessionID() {
        return brokerSessionID;
    }

    public void setBrokerSessionID(long brokerSessionID) {
        this.brokerSessionID = brokerSessionID;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /** The id of the transaction the session's sends and acknowledgements belong to, -1 if none. */
    protected long getCurrentTransactionID() {
        return transaction == null ? -1L : transaction.getTransactionID();
    }

    ConnectionImpl getConnection() {
        return connection;
    }

    Long getReadQueueId() {
        return readQueueId;
    }

    public Hashtable getAllMessageConsumer() {
        Hashtable all = new Hashtable();
        Iterator it = copy(consumers).iterator();
        while (it.hasNext()) {
            MessageConsumerImpl consumer = (MessageConsumerImpl) it.next();
            if (consumer.getInterestId() != null) {
                all.put(consumer.getInterestId(), consumer);
            }
        }
        return all;
    }

    public void addMessageConsumer(MessageConsumerImpl consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    public void removeMessageConsumer(MessageConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    public void addBrowserConsumer(BrowserConsumer consumer) {
        if (!browserConsumers.contains(consumer)) {
            browserConsumers.add(consumer);
        }
    }

    public void removeBrowserConsumer(BrowserConsumer consumer) {
        browserConsumers.remove(consumer);
    }

    void addBrowser(QueueBrowserImpl browser) {
        browsers.add(browser);
    }

    void removeBrowser(QueueBrowserImpl browser) {
        browsers.remove(browser);
    }

    void addProducer(MessageProducerImpl producer) {
        producers.add(producer);
    }

    void removeProducer(MessageProducerImpl producer) {
        producers.remove(producer);
    }

    /** The ids of the messages a browser will go through: a snapshot of its queue. */
    public Object[] getMessageIdSet(BrowserConsumer consumer) throws JMSException {
        return protocolHandler.browse(consumer);
    }

    // ---- state

    /** Throws if the session is closed. */
    void checkSessionState() throws JMSException {
        if (isClosed) {
            String errorString = AdministeredObject.cr.getKString("C4059");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4059"));
        }
    }

    /** Resumes delivery (the connection started). */
    void start() {
        sessionQueue.start();
        Iterator it = copy(consumers).iterator();
        while (it.hasNext()) {
            ((MessageConsumerImpl) it.next()).receiveQueue.start();
        }
    }

    /** Pauses delivery and waits for a message listener that is running to return. */
    void stop() {
        sessionQueue.stop();
        Iterator it = copy(consumers).iterator();
        while (it.hasNext()) {
            ((MessageConsumerImpl) it.next()).receiveQueue.stop();
        }
        waitForDelivery();
    }

    void waitForDelivery() {
        if (Thread.currentThread() != readerThread) {
            synchronized (deliveryLock) {
            }
        }
    }

    // ---- delivery

    /** Reads the session queue and hands each message to its consumer. */
    private class SessionReader implements Runnable {
        public void run() {
            while (true) {
                ReadOnlyPacket pkt = (ReadOnlyPacket) sessionQueue.dequeueWait();
                if (pkt == null) {
                    if (sessionQueue.getIsClosed()) {
                        return;
                    }
                    continue;
                }
                synchronized (deliveryLock) {
                    dispatch(pkt);
                }
            }
        }
    }

    private void dispatch(ReadOnlyPacket pkt) {
        Consumer consumer = connection.interestTable.getConsumer(new Long(pkt.getConsumerID()));
        try {
            if (consumer instanceof MessageConsumerImpl) {
                ((MessageConsumerImpl) consumer).onPacket(pkt);
            } else if (consumer instanceof ConnectionConsumerImpl) {
                ((ConnectionConsumerImpl) consumer).onPacket(pkt);
            } else {
                logger.debug("no consumer {} in session {}, message dropped", new Long(pkt.getConsumerID()), this);
            }
        } catch (Exception e) {
            logger.warn("deliver message to consumer " + pkt.getConsumerID() + " failed: " + e, e);
        }
    }

    /** Makes the message of a packet that is about to be handed to the application. */
    MessageImpl toMessage(Consumer consumer, ReadOnlyPacket pkt) throws JMSException {
        MessageImpl message = protocolHandler.getJMSMessage(pkt);
        message.setSession(this);
        if (connection.flowControl != null && consumer != null) {
            connection.flowControl.messageDelivered(consumer);
        }
        return message;
    }

    /**
     * The application got the message (receive returned it, or the listener returned): acknowledges
     * it as the session's mode says.
     */
    void messageDelivered(MessageConsumerImpl consumer, MessageImpl message) throws JMSException {
        long txid = getCurrentTransactionID();
        if (isTransacted || txid != -1L) {
            if (consumer != null && message instanceof FileMessage) {
                consumer.addTranMsgFile(((FileMessage) message).getFile());
            }
            List one = new ArrayList();
            one.add(message);
            sendIDs(one, txid, false, false);
        } else if (acknowledgeMode == CLIENT_ACKNOWLEDGE) {
            unAckedMessages.add(new UnAckedMessage(message));
        } else {
            List one = new ArrayList();
            one.add(message);
            sendIDs(one, -1L, false, false);
        }
    }

    /**
     * A listener threw on the message: in AUTO and DUPS_OK mode it is given back to the server for
     * redelivery at once; otherwise it is treated as delivered.
     */
    void listenerFailed(MessageConsumerImpl consumer, MessageImpl message) throws JMSException {
        if (!isTransacted && getCurrentTransactionID() == -1L && acknowledgeMode != CLIENT_ACKNOWLEDGE) {
            List one = new ArrayList();
            one.add(message);
            sendIDs(one, -1L, true, true);
        } else {
            messageDelivered(consumer, message);
        }
    }

    /** CLIENT_ACKNOWLEDGE: acknowledges every message the session delivered so far. */
    public void acknowledgeFromMessage(MessageImpl message) throws JMSException {
        checkSessionState();
        if (isTransacted || acknowledgeMode != CLIENT_ACKNOWLEDGE) {
            return;
        }
        List unAcked = takeUnAcked();
        if (!unAcked.isEmpty()) {
            sendIDs(unAcked, -1L, false, false);
        }
    }

    /** Removes and returns the unacknowledged messages. */
    private List takeUnAcked() {
        synchronized (unAckedMessages) {
            List unAcked = new ArrayList(unAckedMessages);
            unAckedMessages.clear();
            return unAcked;
        }
    }

    /**
     * Writes the ids of the messages (MessageImpl, UnAckedMessage or ReadOnlyPacket) and sends them in
     * an acknowledge request, or a redeliver request.
     */
    private void sendIDs(List messages, long txid, boolean redeliver, boolean redelivered) throws JMSException {
        int route = connection.getProtocolType();
        MessageIDWriter writer = InjectorUtil.createMessageIDWriter(route);
        TupleOutput out = new TupleOutput();
        try {
            Iterator it = messages.iterator();
            while (it.hasNext()) {
                Object msg = it.next();
                if (msg instanceof MessageImpl) {
                    writer.writeID(out, (MessageImpl) msg);
                } else if (msg instanceof UnAckedMessage) {
                    writer.writeID(out, (UnAckedMessage) msg);
                } else {
                    writer.writeID(out, (ReadOnlyPacket) msg);
                }
            }
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4001", true);
        }
        byte[] body = new byte[out.getBufferLength()];
        System.arraycopy(out.getBufferBytes(), out.getBufferOffset(), body, 0, body.length);

        ReadWritePacket pkt = InjectorUtil.createReadWritePacket(route);
        pkt.setMessageBody(body);
        pkt.setTransactionID(txid);
        pkt.setSendAcknowledge(true);
        if (redeliver) {
            protocolHandler.redeliver(pkt, redelivered, false);
        } else {
            protocolHandler.acknowledge(pkt);
        }
    }

    /**
     * Gives the messages that came for this session and were not handed to the application back to
     * the server, as not delivered.
     */
    private void redeliverQueued() throws JMSException {
        List queued = sessionQueue.removeAll();
        Iterator it = copy(consumers).iterator();
        while (it.hasNext()) {
            queued.addAll(((MessageConsumerImpl) it.next()).receiveQueue.removeAll());
        }
        if (queued.isEmpty()) {
            return;
        }
        if (connection.flowControl != null) {
            it = queued.iterator();
            while (it.hasNext()) {
                Consumer consumer =
                        connection.interestTable.getConsumer(new Long(((ReadOnlyPacket) it.next()).getConsumerID()));
                if (consumer != null) {
                    connection.flowControl.messageDelivered(consumer);
                }
            }
        }
        sendIDs(queued, -1L, true, false);
    }

    /** Pauses delivery for a rollback or recover. */
    private void pauseDelivery() {
        stop();
    }

    /** Resumes delivery after a rollback or recover if the connection runs. */
    private void resumeDelivery() {
        if (!connection.isStopped() && !isClosed) {
            start();
        }
    }

    // ---- javax.jms.Session: messages

    public BytesMessage createBytesMessage() throws JMSException {
        checkSessionState();
        return new BytesMessageImpl(connection.getProtocolType());
    }

    public MapMessage createMapMessage() throws JMSException {
        checkSessionState();
        return new MapMessageImpl(connection.getProtocolType());
    }

    public Message createMessage() throws JMSException {
        checkSessionState();
        return new MessageImpl(connection.getProtocolType());
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        checkSessionState();
        return new ObjectMessageImpl(connection.getProtocolType());
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        ObjectMessage message = createObjectMessage();
        message.setObject(object);
        return message;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        checkSessionState();
        return new StreamMessageImpl(connection.getProtocolType());
    }

    public TextMessage createTextMessage() throws JMSException {
        checkSessionState();
        return new TextMessageImpl(connection.getProtocolType());
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        TextMessage message = createTextMessage();
        message.setText(text);
        return message;
    }

    public FileMessage createFileMessage() throws JMSException {
        checkSessionState();
        return new FileMessageImpl(connection.getProtocolType());
    }

    // ---- javax.jms.Session: transactions and acknowledgement

    public boolean getTransacted() throws JMSException {
        checkSessionState();
        return isTransacted;
    }

    public int getAcknowledgeMode() throws JMSException {
        checkSessionState();
        return acknowledgeMode;
    }

    /** Makes the transaction's sends and acknowledgements final and starts the next transaction. */
    public void commit() throws JMSException {
        checkSessionState();
        checkTransacted("commit");
        transaction.commit();
        Iterator it = copy(consumers).iterator();
        while (it.hasNext()) {
            ((MessageConsumerImpl) it.next()).clearTranMsgFiles();
        }
    }

    /**
     * Undoes the transaction: the server drops its sends and delivers its messages again; the
     * messages that came and were not delivered go back too. Then the next transaction starts.
     */
    public void rollback() throws JMSException {
        checkSessionState();
        checkTransacted("rollback");
        pauseDelivery();
        try {
            protocolHandler.rollbackStart(this);
            protocolHandler.rollbackSession(this);
            redeliverQueued();
            long txid = transaction.getTransactionID();
            transaction.rollback();
            protocolHandler.rollbackEnd(new Long(txid));
            Iterator it = copy(consumers).iterator();
            while (it.hasNext()) {
                MessageConsumerImpl consumer = (MessageConsumerImpl) it.next();
                consumer.deleteFileOfRollbackMsg();
                protocolHandler.resumeConsumerFlow(consumer, consumer.getPrefetchMaxMsgCount());
            }
        } finally {
            resumeDelivery();
        }
    }

    /** Delivers again, from the first unacknowledged one, the messages of a non-transacted session. */
    public void recover() throws JMSException {
        checkSessionState();
        if (isTransacted) {
            String errorString = AdministeredObject.cr.getKString("C4064");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4064"));
        }
        pauseDelivery();
        try {
            List unAcked = takeUnAcked();
            if (!unAcked.isEmpty()) {
                sendIDs(unAcked, -1L, true, true);
            }
            redeliverQueued();
        } finally {
            resumeDelivery();
        }
    }

    void checkTransacted(String method) throws JMSException {
        if (!isTransacted) {
            String errorString = AdministeredObject.cr.getKString("C4063", method);
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4063"));
        }
    }

    // ---- javax.jms.Session: consumers, producers, destinations

    public MessageProducer createProducer(Destination destination) throws JMSException {
        checkSessionState();
        return new MessageProducerImpl(this, destination);
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return createConsumer(destination, null, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        return createConsumer(destination, messageSelector, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
            throws JMSException {
        checkSessionState();
        if (toDestination(destination).isQueue()) {
            return new QueueReceiverImpl(this, (Queue) destination, messageSelector);
        }
        return new TopicSubscriberImpl(this, (Topic) destination, messageSelector, noLocal, null);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return createDurableSubscriber(topic, name, null, false);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
            throws JMSException {
        checkSessionState();
        connection.checkClientIDForDurable();
        toDestination(topic);
        return new TopicSubscriberImpl(this, topic, messageSelector, noLocal, name);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return createBrowser(queue, null);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        checkSessionState();
        toDestination(queue);
        return new QueueBrowserImpl(this, queue, messageSelector);
    }

    public Queue createQueue(String queueName) throws JMSException {
        checkSessionState();
        return new com.pelbevia.tmqi.Queue(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        checkSessionState();
        return new com.pelbevia.tmqi.Topic(topicName);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        checkSessionState();
        TemporaryQueueImpl queue = new TemporaryQueueImpl(connection);
        queue.create();
        return queue;
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        checkSessionState();
        TemporaryTopicImpl topic = new TemporaryTopicImpl(connection);
        topic.create();
        return topic;
    }

    public void unsubscribe(String name) throws JMSException {
        checkSessionState();
        connection.checkClientIDForDurable();
        protocolHandler.unsubscribe(name);
    }

    /** The destination as one of this client's; throws if it is not. */
    static com.pelbevia.tmqi.Destination toDestination(Destination destination) throws JMSException {
        if (!(destination instanceof com.pelbevia.tmqi.Destination)) {
            String errorString = AdministeredObject.cr.getKString("C4047", destination);
            ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4047"));
        }
        return (com.pelbevia.tmqi.Destination) destination;
    }

    // ---- javax.jms.Session: the session's own listener (messages given by a connection consumer)

    public MessageListener getMessageListener() throws JMSException {
        checkSessionState();
        return messageListener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        checkSessionState();
        messageListener = listener;
    }

    /** Gives the session a message of a connection consumer, for run(). */
    void loadMessage(MessageImpl message) {
        loadedMessages.add(message);
    }

    /** Delivers the messages a connection consumer gave the session to the session's listener. */
    public void run() {
        while (!loadedMessages.isEmpty() && !isClosed) {
            MessageImpl message = (MessageImpl) loadedMessages.remove(0);
            try {
                if (messageListener != null) {
                    messageListener.onMessage(message);
                }
                messageDelivered(null, message);
            } catch (JMSException e) {
                logger.warn("acknowledge of a connection consumer message failed: " + e, e);
            } catch (RuntimeException e) {
                logger.warn("message listener failed: " + e, e);
                try {
                    listenerFailed(null, message);
                } catch (JMSException je) {
                    logger.warn("acknowledge of a connection consumer message failed: " + je, je);
                }
            }
        }
    }

    /** Registers the session and its producers and consumers again on a recovered connection. */
    void recreate() throws JMSException {
        protocolHandler.createSession(this);
        if (transaction != null) {
            transaction = new Transaction(this);
        }
        Iterator it = copy(producers).iterator();
        while (it.hasNext()) {
            ((MessageProducerImpl) it.next()).recreate();
        }
        it = copy(consumers).iterator();
        while (it.hasNext()) {
            protocolHandler.addInterest((Consumer) it.next());
        }
    }

    // ---- closing

    /**
     * Closes the consumers, browsers and producers, rolls back the open transaction, removes the
     * session from the server and ends the reader thread.
     */
    public void close() throws JMSException {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        boolean talk = !connection.connectionIsBroken;
        try {
            sessionQueue.close();
            waitForDelivery();
            List parts = copy(browsers);
            parts.addAll(copy(consumers));
            parts.addAll(copy(producers));
            Iterator it = parts.iterator();
            while (it.hasNext()) {
                Object part = it.next();
                try {
                    if (part instanceof QueueBrowserImpl) {
                        ((QueueBrowserImpl) part).close();
                    } else if (part instanceof MessageConsumerImpl) {
                        ((MessageConsumerImpl) part).close();
                    } else {
                        ((MessageProducerImpl) part).close();
                    }
                } catch (JMSException e) {
                    logger.warn("close " + part + " of session " + this + ": " + e);
                }
            }
            if (talk && transaction != null) {
                transaction.close();
            }
            if (talk) {
                protocolHandler.deleteSession(this);
            }
        } finally {
            unAckedMessages.clear();
            connection.readQTable.remove(readQueueId);
            connection.removeSession(this);
        }
    }

    /** Closes the session on the client side only (the connection broke). */
    void closeLocally() {
        isClosed = true;
        sessionQueue.close();
        Iterator it = copy(consumers).iterator();
        while (it.hasNext()) {
            ((MessageConsumerImpl) it.next()).closeLocally();
        }
        it = copy(browserConsumers).iterator();
        while (it.hasNext()) {
            BrowserConsumer consumer = (BrowserConsumer) it.next();
            if (consumer.receiveQueue != null) {
                consumer.receiveQueue.close();
            }
        }
        it = copy(producers).iterator();
        while (it.hasNext()) {
            ((MessageProducerImpl) it.next()).closeLocally();
        }
        unAckedMessages.clear();
        connection.readQTable.remove(readQueueId);
        connection.removeSession(this);
    }

    static List copy(Vector v) {
        synchronized (v) {
            return new ArrayList(v);
        }
    }

    public String toString() {
        return "ConnectionID=" + connection.connectionID + ", SessionID=" + brokerSessionID + ", Transacted="
                + isTransacted + ", AcknowledgeMode=" + acknowledgeMode;
    }
}
