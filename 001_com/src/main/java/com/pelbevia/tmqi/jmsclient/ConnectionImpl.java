package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.backport.java.util.concurrent.ArrayBlockingQueue;
import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.ReadWritePacket;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A connection to the server (javax.jms.Connection). The route comes from the address in
 * tmqiAddressList: tlqlocal:// is the local kernel, http:// the HTTP tunnel, anything else (and no
 * address) the remote broker. The connection creates, through InjectorUtil, the route's protocol
 * handler (which opens the transport through the initiator) and read channel, then says hello.
 * It holds the tables the handlers and read channels share: interests, session queues, ack queues.
 */
public class ConnectionImpl implements com.pelbevia.jms.Connection {

    static Logger logger = LoggerFactory.getLogger(ConnectionImpl.class);

    public static final java.util.logging.Logger connectionLogger =
            java.util.logging.Logger.getLogger("com.pelbevia.jms.connection");

    private static long lastLocalID = 0;

    protected Properties configuration;
    protected String userName;
    protected String password;
    protected int protocolType;
    protected ProtocolHandler protocolHandler = null;
    protected ExceptionHandler exceptionHandler = new ExceptionHandler();

    public UnifiedReadChannel readChannel = null;
    public ConnectionInitiator initiator = null;
    public ConnectionMetaDataImpl connectionMetaData = null;
    public InterestTable interestTable = new InterestTable();
    public ReadQTable readQTable = new ReadQTable();
    public ReadQTable ackQTable = new ReadQTable();
    public Hashtable requestMetaData = new Hashtable();
    public FlowControl flowControl = null;
    public ExceptionListener exceptionListener = null;

    public String clientID = null;
    public String connectionID = null;

    public volatile boolean connectionIsBroken = false;
    public volatile boolean isClosed = false;
    public volatile boolean isCloseCalled = false;
    public volatile boolean reconnecting = false;
    public volatile boolean recoverInProcess = false;

    public boolean tmqiReconnect = false;
    public boolean tmqiEnableSharedClientID = false;
    public boolean tmqiEnableSharedSubscriptions = false;

    protected Vector sessions = new Vector();
    protected Vector connectionConsumers = new Vector();
    protected Vector temporaryDestinations = new Vector();
    protected Hashtable producers = new Hashtable();

    protected volatile boolean isStopped = true;
    /** False once the connection has been used: the client ID can only be set before. */
    protected boolean clientIDSettable = true;
    /** Whether the connection's threads are daemon threads. */
    protected boolean daemonThreads = false;
    /** The namespace of a resource-adapter connection, none for application connections. */
    protected String raNamespaceUID = null;

    private long localID;
    private String lastContactedBrokerAddress = null;
    private BlockingQueue goodbyeQueue = new ArrayBlockingQueue(2);
    private Object reconnectSyncObj = new Object();
    private Timer pingTimer = null;

    public ConnectionImpl(Properties configuration, String username, String password, String connectionType)
            throws JMSException {
        this.configuration = configuration;
        this.userName = username;
        this.password = password;
        localID = nextLocalID();
        init();
    }

    private static synchronized long nextLocalID() {
        return ++lastLocalID;
    }

    /**
     * The route of an address: 1 local (tlqlocal://), 3 HTTP (http:// or https://), 2 remote (any
     * other address, and none).
     */
    static int routeOf(String address) {
        if (address != null) {
            String scheme = address.trim().toLowerCase();
            if (scheme.startsWith("tlqlocal:")) {
                return InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL;
            }
            if (scheme.startsWith("http:") || scheme.startsWith("https:")) {
                return InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP;
            }
        }
        return InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE;
    }

    private void init() throws JMSException {
        tmqiReconnect = Boolean.valueOf(getTrimmedProperty("tmqiReconnect")).booleanValue();
        tmqiEnableSharedClientID = Boolean.valueOf(getTrimmedProperty("tmqiEnableSharedClientID")).booleanValue();
        tmqiEnableSharedSubscriptions =
                Boolean.valueOf(getTrimmedProperty("tmqiEnableSharedSubscriptions")).booleanValue();
        connectionMetaData = new ConnectionMetaDataImpl(this);

        String address = getTrimmedProperty("tmqiAddressList");
        if (address != null && address.length() == 0) {
            address = null;
        }
        protocolType = routeOf(address);
        try {
            InjectorUtil.init();
            initiator = new ConnectionInitiator(this, address, protocolType);
            protocolHandler = InjectorUtil.createProtocolHandle(protocolType);
            try {
                openProtocolHandler(false);
            } catch (JMSException e) {
                protocolHandler = null; // its transport did not open: nothing to close
                throw e;
            }
            readChannel = InjectorUtil.createReadChannel(protocolType);
            readChannel.setConnection(this);

            ConnectionResult result = null;
            try {
                result = protocolHandler.getConnectionResult();
            } catch (JMSException e) {
                throw e;
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "C4038", true);
            }
            if (result == null) {
                String errorString = AdministeredObject.cr.getKString("C4000") + " " + address;
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
            } else if (result.getStatus() != 0) {
                String errorString = AdministeredObject.cr.getKString("C4003", address, result.getMessage());
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4003"));
            }
            protocolHandler.hello(userName, password);
        } catch (JMSException e) {
            abortConnection();
            throw e;
        } catch (RuntimeException e) {
            abortConnection();
            ExceptionHandler.handleException(e, "C4038", true);
        }
        if (lastContactedBrokerAddress == null) {
            lastContactedBrokerAddress = getBrokerAddress();
        }
        startPing();
        logLifeCycle("connected");
    }

    /**
     * Gives the protocol handler its connection, which opens the transport (reconnect: opens it again).
     */
    void openProtocolHandler(boolean reconnect) throws JMSException {
        if (reconnect) {
            protocolHandler.init(true);
        } else {
            protocolHandler.setConnection(this);
        }
    }

    /** Releases what a connection that failed to open holds. */
    private void abortConnection() {
        isClosed = true;
        connectionIsBroken = true;
        if (protocolHandler != null) {
            try {
                protocolHandler.close();
            } catch (Exception e) {
                ExceptionHandler.logCaughtException(e);
            }
        }
        if (readChannel != null) {
            readChannel.close();
        }
        readQTable.closeAll();
        ackQTable.closeAll();
        if (flowControl != null) {
            flowControl.close();
        }
    }

    // ---- properties and identity

    public String getProperty(String name, String defaultValue) {
        return configuration.getProperty(name, defaultValue);
    }

    /** The value of a connection property without surrounding blanks, null when it is not set. */
    public String getTrimmedProperty(String name) {
        String value = configuration.getProperty(name);
        return value == null ? null : value.trim();
    }

    int getIntProperty(String name, int defaultValue) {
        String value = getTrimmedProperty(name);
        try {
            return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.warn("invalid value of " + name + ": " + value);
            return defaultValue;
        }
    }

    public String getUserName() {
        return userName;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public ProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public long getLocalID() {
        return localID;
    }

    public boolean hasDaemonThreads() {
        return daemonThreads;
    }

    public String getCliID() {
        return clientID;
    }

    public boolean useNamespace() {
        return raNamespaceUID != null;
    }

    public String getRANamespaceUID() {
        return raNamespaceUID;
    }

    public String getBrokerAddress() {
        ConnectionHandler handler = protocolHandler == null ? null : protocolHandler.getConnectionHandler();
        return handler == null ? lastContactedBrokerAddress : handler.getBrokerAddress();
    }

    public String getLastContactedBrokerAddress() {
        return lastContactedBrokerAddress;
    }

    public void setLastContactedBrokerAddress(String address) {
        lastContactedBrokerAddress = address;
    }

    // ---- javax.jms.Connection

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        checkConnectionState();
        clientIDSettable = false;
        return new UnifiedSessionImpl(this, transacted, acknowledgeMode);
    }

    public String getClientID() throws JMSException {
        return clientID;
    }

    public void setClientID(String clientID) throws JMSException {
        checkConnectionState();
        if (this.clientID != null || !clientIDSettable) {
            String errorString = AdministeredObject.cr.getKString("C4066", clientID);
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4066"));
        }
        if (clientID == null || clientID.trim().length() == 0) {
            String errorString = AdministeredObject.cr.getKString("C4087", clientID);
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.InvalidClientIDException(errorString, "C4087"));
        }
        protocolHandler.setClientID(clientID);
        this.clientID = clientID;
        clientIDSettable = false;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        checkConnectionState();
        return connectionMetaData;
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        checkConnectionState();
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        checkConnectionState();
        exceptionListener = listener;
    }

    public synchronized void start() throws JMSException {
        checkConnectionState();
        clientIDSettable = false;
        if (!isStopped) {
            return;
        }
        protocolHandler.start();
        isStopped = false;
        Iterator it = copy(sessions).iterator();
        while (it.hasNext()) {
            ((SessionImpl) it.next()).start();
        }
    }

    public synchronized void stop() throws JMSException {
        checkConnectionState();
        if (isStopped) {
            return;
        }
        protocolHandler.stop();
        isStopped = true;
        Iterator it = copy(sessions).iterator();
        while (it.hasNext()) {
            ((SessionImpl) it.next()).stop();
        }
    }

    /**
     * Closes the sessions and connection consumers, deletes the temporary destinations, says goodbye
     * to the server and ends the connection's threads.
     */
    public void close() throws JMSException {
        synchronized (this) {
            if (isClosed || isCloseCalled) {
                return;
            }
            isCloseCalled = true;
        }
        try {
            Iterator it = copy(connectionConsumers).iterator();
            while (it.hasNext()) {
                try {
                    ((ConnectionConsumerImpl) it.next()).close();
                } catch (JMSException e) {
                    logger.warn("close connection consumer: " + e);
                }
            }
            it = copy(sessions).iterator();
            while (it.hasNext()) {
                try {
                    ((SessionImpl) it.next()).close();
                } catch (JMSException e) {
                    logger.warn("close session: " + e);
                }
            }
            if (!connectionIsBroken) {
                it = copy(temporaryDestinations).iterator();
                while (it.hasNext()) {
                    try {
                        protocolHandler.deleteDestination((Destination) it.next());
                    } catch (JMSException e) {
                        logger.warn("delete temporary destination: " + e);
                    }
                }
                protocolHandler.checkout();
            }
            isClosed = true;
            if (!connectionIsBroken) {
                protocolHandler.goodBye(true);
                readChannel.waitGoodByeAck(goodbyeQueue);
            }
        } catch (JMSException e) {
            logger.warn("close connection " + this + ": " + e);
        } finally {
            isClosed = true;
            stopPing();
            readChannel.close();
            try {
                protocolHandler.close();
            } catch (JMSException e) {
                ExceptionHandler.logCaughtException(e);
            }
            readQTable.closeAll();
            ackQTable.closeAll();
            if (flowControl != null) {
                flowControl.close();
            }
            logLifeCycle("closed");
        }
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        checkConnectionState();
        clientIDSettable = false;
        return new ConnectionConsumerImpl(this, destination, messageSelector, sessionPool, maxMessages, null);
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        checkConnectionState();
        clientIDSettable = false;
        checkClientIDForDurable();
        return new ConnectionConsumerImpl(this, topic, messageSelector, sessionPool, maxMessages, subscriptionName);
    }

    // ---- state checks

    /** Throws if the connection is closed. */
    void checkConnectionState() throws JMSException {
        if (isClosed || isCloseCalled) {
            String errorString = AdministeredObject.cr.getKString("C4062");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4062"));
        }
    }

    /** A durable subscription is named within the client ID: it must be set. */
    void checkClientIDForDurable() throws JMSException {
        if (clientID == null) {
            String errorString = AdministeredObject.cr.getKString("C4049");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4049"));
        }
    }

    boolean isStopped() {
        return isStopped;
    }

    // ---- tables shared with the protocol handlers and read channels

    public void addToAckQTable(Long ackId, AckQueue queue) {
        ackQTable.put(ackId, queue);
    }

    public void removeFromAckQTable(Long ackId) {
        ackQTable.remove(ackId);
    }

    public Object getAndRemoveFromAckQTable(Long ackId) {
        return ackQTable.remove(ackId);
    }

    public MessageProducerImpl findMessageProducer(Long producerID) {
        return (MessageProducerImpl) producers.get(producerID);
    }

    void addMessageProducer(long producerID, MessageProducerImpl producer) {
        producers.put(new Long(producerID), producer);
    }

    void removeMessageProducer(long producerID) {
        producers.remove(new Long(producerID));
    }

    void addSession(SessionImpl session) {
        sessions.add(session);
    }

    void removeSession(SessionImpl session) {
        sessions.remove(session);
    }

    List getSessions() {
        return copy(sessions);
    }

    void addConnectionConsumer(ConnectionConsumerImpl consumer) {
        connectionConsumers.add(consumer);
    }

    void removeConnectionConsumer(ConnectionConsumerImpl consumer) {
        connectionConsumers.remove(consumer);
    }

    void addTemporaryDestination(TemporaryDestination dest) {
        temporaryDestinations.add(dest);
    }

    void removeTemporaryDestination(TemporaryDestination dest) {
        temporaryDestinations.remove(dest);
    }

    private static List copy(Vector v) {
        synchronized (v) {
            return new ArrayList(v);
        }
    }

    // ---- recovery and failure, driven by the read channels

    public void setReconnecting(boolean reconnecting) {
        synchronized (reconnectSyncObj) {
            this.reconnecting = reconnecting;
            reconnectSyncObj.notifyAll();
        }
    }

    public void setRecoverInProcess(boolean recoverInProcess) {
        this.recoverInProcess = recoverInProcess;
    }

    /**
     * Holds a writer while the connection reconnects; throws if the connection did not come back.
     */
    public void checkReconnecting(ReadWritePacket pkt) throws JMSException {
        synchronized (reconnectSyncObj) {
            while (reconnecting && !isClosed) {
                try {
                    reconnectSyncObj.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (isClosed || connectionIsBroken) {
            String errorString = AdministeredObject.cr.getKString("C4062");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4062"));
        }
    }

    /**
     * The connection broke for good: wakes every thread waiting on it and closes it on the client side.
     */
    public void exitConnection() {
        connectionIsBroken = true;
        isClosed = true;
        stopPing();
        setReconnecting(false);
        Iterator it = copy(sessions).iterator();
        while (it.hasNext()) {
            ((SessionImpl) it.next()).closeLocally();
        }
        it = copy(connectionConsumers).iterator();
        while (it.hasNext()) {
            ((ConnectionConsumerImpl) it.next()).closeLocally();
        }
        readQTable.closeAll();
        ackQTable.closeAll();
    }

    /** Hands the failure to the application's exception listener. */
    public void triggerConnectionExitEvent(JMSException e) {
        ExceptionListener listener = exceptionListener;
        if (listener == null || isCloseCalled) {
            return;
        }
        try {
            listener.onException(e);
        } catch (Throwable t) {
            logger.warn("exception listener failed: " + t, t);
        }
    }

    public void triggerConnectionClosedEvent(String evCode, JMSException e) {
        logger.warn(AdministeredObject.cr.getKString(evCode) + " " + this + (e == null ? "" : ": " + e.getMessage()));
    }

    public void logLifeCycle(String key) {
        if (connectionLogger.isLoggable(Level.FINE)) {
            String text = AdministeredObject.cr.getString(key);
            connectionLogger.log(Level.FINE, (text.length() == 0 ? key : "[" + key + "] " + text) + " " + this);
        }
    }

    /** A read channel saw the end of the conversation (the goodbye reply). */
    public void sayGoodbye(Integer channel) {
        goodbyeQueue.offer(channel);
    }

    // ---- keeping an idle connection alive

    private void startPing() {
        int interval = getIntProperty("tmqiPingInterval", 0);
        if (interval <= 0) {
            return;
        }
        pingTimer = new Timer("iPing-" + localID, true);
        pingTimer.schedule(new TimerTask() {
            public void run() {
                if (isClosed || connectionIsBroken || reconnecting) {
                    return;
                }
                try {
                    if (protocolHandler.getTimeToPing()) {
                        protocolHandler.ping();
                    }
                    protocolHandler.setTimeToPing(true);
                } catch (JMSException e) {
                    logger.warn("ping " + ConnectionImpl.this + " failed: " + e);
                }
            }
        }, interval * 1000L, interval * 1000L);
    }

    private void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
    }

    public String toString() {
        return "ConnectionID=" + connectionID + ", LocalID=" + localID + ", ClientID=" + clientID
                + ", Broker=" + lastContactedBrokerAddress;
    }
}
