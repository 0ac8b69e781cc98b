package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;

import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * The producer of a cluster session (ClusSession): one member producer in each member session, by
 * connection key. Outside a transaction each send goes to the next live member (load balancing) or
 * stays on one member until it fails (failover); a member whose send fails is marked for reconnection
 * (CheckClusConnThead builds it again) and the message goes to another member. In a transacted or XA
 * session the sends go to the member of the session's current transaction.
 */
public class ClusProducer implements MessageProducer {

    static Logger logger = LoggerFactory.getLogger(ClusProducer.class);

    private ConcurrentHashMap clusterProducerMembers = new ConcurrentHashMap(); // connectionKey -> MessageProducer
    protected ClusSession clusSession;
    protected Destination destination;
    private ConntionMemberKey conntionMemberkey;
    private String failoverKey;
    private boolean closed = false;

    private int deliveryMode = Message.DEFAULT_DELIVERY_MODE;
    private int priority = Message.DEFAULT_PRIORITY;
    private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
    private boolean disableMessageID = false;
    private boolean disableMessageTimestamp = false;

    public ClusProducer(ClusSession clusSession, Destination destination) {
        this.clusSession = clusSession;
        this.destination = destination;
        ClusConnection conn = clusSession.clusConnection;
        this.conntionMemberkey = new ConntionMemberKey(conn.getClusterConectionMemberStates(), conn.getClientID(),
                conn.getJmsServerUrls(), conn.getMaxConnsPerClusterMember());
    }

    /**
     * Makes the member producer in the member session of connectionKey, or in every member session
     * when connectionKey is null.
     */
    public synchronized void createProducerMember(String connectionKey) throws JMSException {
        if (closed) {
            return;
        }
        ConcurrentHashMap sessionMembers = clusSession.getClusterSessionMembers();
        if (connectionKey != null) {
            createMember(connectionKey, (Session) sessionMembers.get(connectionKey));
        } else {
            Iterator iterator = sessionMembers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                createMember(key, (Session) sessionMembers.get(key));
            }
        }
    }

    private void createMember(String connectionKey, Session session) throws JMSException {
        if (session == null) {
            throw new JMSException("session is not create!");
        }
        MessageProducer old = (MessageProducer) clusterProducerMembers.remove(connectionKey);
        if (old != null) {
            try {
                old.close();
            } catch (JMSException e) {
                logger.debug("closing the old member producer of {} failed: {}", connectionKey, e);
            }
        }
        MessageProducer producer = createMemberProducer(session);
        producer.setDisableMessageID(disableMessageID);
        producer.setDisableMessageTimestamp(disableMessageTimestamp);
        clusterProducerMembers.put(connectionKey, producer);
        clusSession.setClusterSessionMemberTrans(connectionKey, true);
    }

    /** The member producer in one member session. */
    protected MessageProducer createMemberProducer(Session session) throws JMSException {
        return session.createProducer(destination);
    }

    public ConcurrentHashMap getClusterProducerMembers() {
        return clusterProducerMembers;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws JMSException {
        synchronized (this) {
            closed = true;
            Iterator iterator = clusterProducerMembers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                MessageProducer producer = (MessageProducer) clusterProducerMembers.remove(key);
                if (producer != null) {
                    try {
                        producer.close();
                    } catch (JMSException e) {
                        logger.debug("closing the member producer of {} failed: {}", key, e);
                    }
                }
            }
        }
    }

    public void send(Message message) throws JMSException {
        sendToMember(null, message, deliveryMode, priority, timeToLive);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        sendToMember(null, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message) throws JMSException {
        sendToMember(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        sendToMember(destination, message, deliveryMode, priority, timeToLive);
    }

    /** Sends through one member, trying others while the chosen ones fail (see the class comment). */
    private void sendToMember(Destination dest, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        if (closed) {
            String errorString = AdministeredObject.cr.getKString("C4060");
            throw new javax.jms.IllegalStateException(errorString, "C4060");
        }
        boolean inTransaction = clusSession.getIsXa() || clusSession.getTransacted();
        ClusConnection conn = clusSession.clusConnection;
        int maxTimes = conn.getMaxreSendcount();
        JMSException failure = null;
        for (int i = 0; i < maxTimes; i++) {
            String key = inTransaction ? transactionKey() : nextKey(conn);
            MessageProducer producer = (MessageProducer) clusterProducerMembers.get(key);
            if (producer != null) {
                try {
                    if (dest == null) {
                        producer.send(message, deliveryMode, priority, timeToLive);
                    } else {
                        producer.send(dest, message, deliveryMode, priority, timeToLive);
                    }
                    if (inTransaction) {
                        clusSession.addHaveTransedNum();
                    }
                    return;
                } catch (JMSException e) {
                    logger.warn("cluster producer: send on {} failed, member will reconnect: {}", key, e.getMessage());
                    failure = e;
                    ClusConnection.setConntionMemberStateRecon(conn.getClusterConectionMemberStates(), key);
                    clusSession.setClusterSessionMemberTrans(key, false);
                }
            } else {
                // the member is being rebuilt by CheckClusConnThead: use another one
                failure = new JMSException("no member producer on " + key);
            }
            if (key.equals(failoverKey)) {
                failoverKey = null;
            }
            if (inTransaction) {
                // a transaction stays on its member once it has done work there (or under XA)
                if (clusSession.getIsXa() || clusSession.getHaveTransedNum() > 0) {
                    throw failure;
                }
                clusSession.getNextSessionTrans();
            }
        }
        throw failure;
    }

    private String transactionKey() throws JMSException {
        if (clusSession.getCurrentTransConntionKey() == null) {
            clusSession.getNextSessionTrans();
        }
        return clusSession.getCurrentTransConntionKey();
    }

    private String nextKey(ClusConnection conn) throws JMSException {
        if (conn.getStrategy() == ClusConnectionFactory.STRATEGY_FAILOVER) {
            if (failoverKey == null
                    || !ClusConnection.checkConntionMemberStateOK(conn.getClusterConectionMemberStates(), failoverKey)) {
                failoverKey = conntionMemberkey.getNextconnkey();
            }
            return failoverKey;
        }
        return conntionMemberkey.getNextconnkey();
    }

    public int getDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        this.deliveryMode = deliveryMode;
    }

    public int getPriority() throws JMSException {
        return priority;
    }

    public void setPriority(int priority) throws JMSException {
        this.priority = priority;
    }

    public long getTimeToLive() throws JMSException {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        this.timeToLive = timeToLive;
    }

    public boolean getDisableMessageID() throws JMSException {
        return disableMessageID;
    }

    public void setDisableMessageID(boolean disableMessageID) throws JMSException {
        this.disableMessageID = disableMessageID;
        Iterator iterator = clusterProducerMembers.values().iterator();
        while (iterator.hasNext()) {
            ((MessageProducer) iterator.next()).setDisableMessageID(disableMessageID);
        }
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        return disableMessageTimestamp;
    }

    public void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws JMSException {
        this.disableMessageTimestamp = disableMessageTimestamp;
        Iterator iterator = clusterProducerMembers.values().iterator();
        while (iterator.hasNext()) {
            ((MessageProducer) iterator.next()).setDisableMessageTimestamp(disableMessageTimestamp);
        }
    }

    public Destination getDestination() throws JMSException {
        return destination;
    }

    public String toString() {
        return "ClusProducer: destination=" + destination + " members=" + clusterProducerMembers.keySet();
    }
}
