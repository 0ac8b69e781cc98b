package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.tmqi.Destination;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.io.SysMessageID;
import com.pelbevia.tmqi.util.JMQXid;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The conversation of a connection with the server over one route: the local kernel
 * (TlqLocalProtocolHandler) or the remote broker (TlqRemoteProtocolHandler, also used by HTTP).
 * The connection creates it through InjectorUtil and drives it; the read channels feed its replies back.
 */
public interface ProtocolHandler {

    // connection life cycle

    /** Takes the connection and opens the transport to the server. */
    void setConnection(ConnectionImpl connection) throws JMSException;

    /** Opens the transport again (reconnect). */
    void init(boolean isReconnect) throws JMSException;

    void hello(String name, String password) throws JMSException;

    void hello(String name, String password, String connectionID) throws JMSException;

    ConnectionResult getConnectionResult() throws Exception;

    BlockingQueue getCheckinQueue();

    void checkout() throws JMSException;

    void checkout(Transaction transaction) throws JMSException;

    void goodBye(boolean reply) throws JMSException;

    void close() throws JMSException;

    void abort();

    boolean isClosed();

    void redirect(String url) throws JMSException;

    void setClientID(String clientID) throws JMSException;

    void unsetClientID() throws JMSException;

    void resetClientID() throws JMSException;

    boolean isClientIDsent();

    boolean getAuthenticated();

    String getConnectinId() throws JMSException;

    ConnectionHandler getConnectionHandler();

    byte[] getIPAddress();

    byte[] getMacAddress();

    int getLocalPort();

    Hashtable getLicense() throws JMSException;

    long generateUID() throws JMSException;

    void sendServerControl(byte type) throws JMSException;

    long getConnectionTotalSendCount();

    long getConnectionTotalRecCount();

    // delivery control

    void start() throws JMSException;

    void stop() throws JMSException;

    void suspendMessageDelivery() throws JMSException;

    void resumeMessageDelivery() throws JMSException;

    void incStoppedCount();

    void decStoppedCount();

    int getStoppedCount();

    void resumeFlow(int maxMessages) throws JMSException;

    void resumeConsumerFlow(Consumer consumer, int maxMessages) throws JMSException;

    // sessions, destinations, producers and consumers

    void createSession(SessionImpl session) throws JMSException;

    void deleteSession(SessionImpl session) throws JMSException;

    void stopSession(SessionImpl session) throws JMSException;

    void resumeSession(SessionImpl session) throws JMSException;

    void createDestination(javax.jms.Destination dest) throws JMSException;

    void deleteDestination(javax.jms.Destination dest) throws JMSException;

    void verifyDestination(javax.jms.Destination destination, String selector, boolean browser) throws JMSException;

    Integer getDestinationType(Destination destination);

    void createMessageProducer(MessageProducerImpl producer) throws JMSException;

    void createMessageProducer(MessageProducerImpl producer, javax.jms.Destination destination) throws JMSException;

    void removeProducer(MessageProducerImpl producer, long producerid) throws JMSException;

    void addInterest(Consumer consumer) throws JMSException, InvalidSelectorException;

    void removeInterest(Consumer consumer) throws JMSException;

    long getInterestId(ReadWritePacket pkt);

    void unsubscribe(String durableName) throws JMSException;

    SysMessageID[] browse(Consumer consumer) throws JMSException;

    boolean deliver(ByteArrayOutputStream bos, Consumer consumer) throws JMSException;

    // messages and acknowledgements

    void writeJMSMessage(Message message) throws JMSException;

    void resend(ReadWritePacket pkt) throws JMSException;

    ReadWritePacket readPacket(int readType) throws JMSException;

    MessageImpl getJMSMessage(ReadOnlyPacket pkt) throws JMSException;

    void acknowledge(ReadWritePacket msg) throws JMSException;

    void acknowledgeUndeliverable(ReadWritePacket pkt, boolean sendToDMQ) throws JMSException;

    void redeliver(ReadWritePacket msg, boolean flag, boolean isTransacted) throws JMSException;

    void enableWriteAcknowledge(boolean state);

    boolean getAckEnabled();

    void setAckAck(boolean state);

    boolean getAckAck();

    // transactions

    long startTransaction(long transactionID, int xaflags, JMQXid xid) throws JMSException;

    long startTransaction(long transactionID, int xaflags, JMQXid xid, long brokerSessionID) throws JMSException;

    long startTransaction(long transactionID, int xaflags, JMQXid xid, boolean setSessionID, long brokerSessionID)
            throws JMSException;

    void endTransaction(long transactionID, int xaflags, JMQXid xid) throws JMSException;

    void prepare(long transactionID, JMQXid xid) throws JMSException;

    void prepare(long transactionID, JMQXid xid, boolean onePhase) throws JMSException;

    void commit(long transactionID, int xaflags, JMQXid xid) throws JMSException;

    void commit(long transactionID, int xaflags, JMQXid xid, boolean onePhasePropRequired) throws JMSException;

    void rollback(long transactionID) throws JMSException;

    void rollback(long transactionID, JMQXid xid) throws JMSException;

    void rollback(long transactionID, JMQXid xid, boolean redeliver) throws JMSException;

    void rollback(long transactionID, JMQXid xid, boolean redeliver, boolean setIBit) throws JMSException;

    void rollbackSession(SessionImpl session) throws JMSException;

    void rollbackStart(SessionImpl session);

    void rollbackEnd(Long txId) throws JMSException;

    void forgetTransaction(long transactionID, JMQXid xid) throws JMSException;

    JMQXid[] recover(int xaflags) throws JMSException;

    void setTwoPhaseCommitFlag(boolean b);

    void prepareHATransaction(long txid) throws JMSException;

    void commitHATransaction(long transactionID) throws JMSException;

    void endHATransaction(long txid) throws JMSException;

    int verifyHATransaction(long txid, int tstate) throws JMSException;

    int verifyHATransaction(long txid, int tstate, JMQXid xid) throws JMSException;

    // replies, pings and diagnostics

    void checkRemoteFailedStatus(int statusCode, ReadOnlyPacket ack) throws JMSException;

    void throwServerErrorException(ReadOnlyPacket ack) throws JMSException;

    void ping() throws JMSException;

    void pingReply(ReadOnlyPacket ping) throws JMSException;

    boolean getTimeToPing();

    void setTimeToPing(boolean b);

    int getTimeout();

    void setRecoverThread(Thread thread);

    void setDebugInboundPkt(boolean flag);

    void setDebugOutboundPkt(boolean flag);

    void setPktFilter(String filterSpec);
}
