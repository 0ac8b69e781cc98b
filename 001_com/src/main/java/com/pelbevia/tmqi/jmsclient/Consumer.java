package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.util.NextCounter;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * What the server delivers messages to (an "interest"): a consumer, subscriber, browser or
 * connection consumer, known to the server and to the connection's interest table by its interest id.
 */
public class Consumer {

    public int acknowledgeMode;
    public SessionImpl session = null;

    protected Long interestId = null;
    protected ConnectionImpl connection;
    protected ProtocolHandler protocolHandler;
    protected Destination destination;
    protected String messageSelector;
    protected boolean noLocal;
    protected boolean durable = false;
    protected String durableName = null;
    protected int prefetchMaxMsgCount;
    protected int prefetchThresholdPercent;
    protected volatile boolean isClosed = false;

    protected Consumer(ConnectionImpl connection, SessionImpl session, Destination destination, String messageSelector,
            boolean noLocal) {
        this.connection = connection;
        this.protocolHandler = connection.getProtocolHandler();
        this.session = session;
        this.acknowledgeMode = session == null ? Session.AUTO_ACKNOWLEDGE : session.acknowledgeMode;
        this.destination = destination;
        this.messageSelector = messageSelector;
        this.noLocal = noLocal;
        prefetchMaxMsgCount = connection.getIntProperty("tmqiConsumerFlowLimit", 0);
        prefetchThresholdPercent = connection.getIntProperty("tmqiConsumerFlowThreshold", 50);
    }

    public Destination getDestination() {
        return destination;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public boolean getNoLocal() {
        return noLocal;
    }

    public boolean getDurable() {
        return durable;
    }

    public String getDurableName() {
        return durableName;
    }

    public Long getInterestId() {
        return interestId;
    }

    public void setInterestId(Long interestId) {
        this.interestId = interestId;
    }

    public SessionImpl getSession() {
        return session;
    }

    /** The id of the session queue the read channel puts this consumer's messages on. */
    public Object getReadQueueId() {
        return session == null ? null : session.getReadQueueId();
    }

    /** The number of messages the server may send ahead (0 = no limit). */
    public int getPrefetchMaxMsgCount() {
        return prefetchMaxMsgCount;
    }

    /** The percentage of the prefetch limit down to which messages are consumed before more are asked for. */
    int getPrefetchThresholdPercent() {
        return prefetchThresholdPercent;
    }

    /**
     * Registers the consumer in the interest table and on the server. It is in the table before the
     * server knows it, so that no message for it is dropped; the protocol handler may give it a new id.
     */
    protected void addInterest() throws JMSException {
        if (interestId == null) {
            interestId = NextCounter.getInstance().getNextAckID();
        }
        Long registered = interestId;
        connection.interestTable.addInterest(this);
        try {
            protocolHandler.addInterest(this);
        } catch (JMSException e) {
            connection.interestTable.remove(registered);
            connection.interestTable.removeInterest(this);
            throw e;
        }
        if (!registered.equals(interestId)) {
            connection.interestTable.remove(registered);
            connection.interestTable.addInterest(this);
        }
    }

    /** Removes the consumer from the server (unless the connection broke) and from the interest table. */
    protected void removeInterest() throws JMSException {
        try {
            if (!connection.connectionIsBroken) {
                protocolHandler.removeInterest(this);
            }
        } finally {
            connection.interestTable.removeInterest(this);
            if (connection.flowControl != null) {
                connection.flowControl.removeConsumerFlowControl(this);
            }
        }
    }
}
