/*
 * Presents several JMS member connections, one or more per server URL, as a single Topic/Queue
 * connection. The factory sets credentials, strategy and URLs, then createConns opens
 * maxConnsPerClusterMember members per URL. Each member is stored in clusterConectionMembers under
 * a key built by ConntionMemberKey, its "OK" or "RECONN" state is recorded in
 * clusterConectionMemberStates, and a CheckClusConnThead is started with this connection.
 * createConnsMembers rebuilds a single member for a given key. Sessions are ClusSession objects
 * numbered by getNewSessionId and held in clusterSessions, while start, stop and setClientID are
 * passed on to every member.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.backport.java.util.concurrent.CopyOnWriteArrayList;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.TopicConnectionFactory;

import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class ClusConnection implements TopicConnection, QueueConnection, Connection {

    static Logger logger = LoggerFactory.getLogger(ClusConnection.class);
    private static final int CLUSTERCONNECTION_SEQ = 0;
    /**
     * Overwritten by ClusConnectionFactory.createConnection with the factory's own strategy.
     */
    private int strategy = ClusConnectionFactory.STRATEGY_LOADBALANCING;
    /**
     * Lifecycle states kept in clusterConnionState; createConns requires INIT, and close moves
     * through WAITSTOP to CLOSE.
     */
    final static int CLUSTERCONNECTION_STATE_INIT = 0;
    final static int CLUSTERCONNECTION_STATE_WORK = 1;
    final static int CLUSTERCONNECTION_STATE_WAITSTOP = 2;
    final static int CLUSTERCONNECTION_STATE_STOP = 3;
    /**
     * CLOSE shares the value 3 with STOP, so any check for CLOSE is also true in the STOP state.
     */
    final static int CLUSTERCONNECTION_STATE_CLOSE = CLUSTERCONNECTION_STATE_STOP;
    /**
     * Thirty seconds in milliseconds (1000 * 30 = 30000).
     */
    public final int RECONN_TIME_INTERVALE = 1000 * 30;
    /**
     * Member state codes, stored as strings in clusterConectionMemberStates and compared with
     * equals.
     */
    final static String CLUSTERCONNECTION_MEMBER_STATE_CLOSED = "0";
    final static String CLUSTERCONNECTION_MEMBER_STATE_OK = "1";
    final static String CLUSTERCONNECTION_MEMBER_STATE_RECONN = "2";
    final static String CLUSTERCONNECTION_MEMBER_STATE_DEL = "3";
    /**
     * Maps a member key string to its javax.jms.Connection.
     */
    private ConcurrentHashMap clusterConectionMembers = new ConcurrentHashMap();
    /**
     * Maps the same member keys to a state code; the static helpers below lock on this map object
     * for each read and write.
     */
    private ConcurrentHashMap clusterConectionMemberStates = new ConcurrentHashMap();
    /**
     * Maps an Integer session id to its ClusSession; close empties it.
     */
    private ConcurrentHashMap clusterSessions = new ConcurrentHashMap();
    private boolean stopped = false;
    /**
     * Next session id, handed out and incremented only through getNewSessionId.
     */
    private int sessionId = 0;
    private String clientID;
    /**
     * Temporary destinations that cleanupConnectionTemporaryDestinations deletes and then clears.
     */
    private final CopyOnWriteArrayList connTempQueues = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList connTempTopics = new CopyOnWriteArrayList();
    private ClusConnectionFactory clusterFactory;
    //The user name and password its member connections are made with
    String userName;
    String password;
    /**
     * setJmsServerUrls copies into this list instead of replacing it, so the field is never null
     * after construction.
     */
    private List jmsServerUrls = new CopyOnWriteArrayList();
    /**
     * Set by createConns to urls × members per URL × 2; for example 3 URLs with 2 members each
     * gives 3 * 2 * 2 = 12.
     */
    public int MaxreSendcount;
    /**
     * Copied from the factory at construction and passed to each ConntionMemberKey.
     */
    private int maxConnsPerClusterMember;
    private boolean isXA = false;
    private CheckClusConnThead checkThread;
    /**
     * createConns only proceeds while this is INIT; assertNotClosed rejects the CLOSE (and STOP)
     * value.
     */
    private int clusterConnionState = CLUSTERCONNECTION_STATE_INIT;

    /**
     * Returns the current value and then increments it, so ids start at 0; synchronized so
     * concurrent session creations get distinct ids.
     */
    public synchronized int getNewSessionId() {

        return sessionId++;
    }

    public int getClusterConnionState() {

        return clusterConnionState;
    }

    public void setClusterConnionState(int clusterConnionState) {

        this.clusterConnionState = clusterConnionState;
    }

    /**
     * Only copies settings; no member connection is opened until createConns runs.
     */
    public ClusConnection(ClusConnectionFactory cluConnectionFactory) {

        this.clusterFactory = cluConnectionFactory;
        this.maxConnsPerClusterMember = cluConnectionFactory.maxConnsPerClusterMember;
    }

    /**
     * The new connection shares the factory but has no URLs, credentials, client ID or members.
     */
    public ClusConnection newInstance() {

        return new ClusConnection(this.clusterFactory);
    }

    /**
     * Opens and starts a single member for an existing key, taking its URL from
     * ConntionMemberKey.GetUrlFromConnectionKey and using the stored credentials and client ID. On
     * success the connection replaces any earlier entry under the key and is marked OK; any
     * JMSException, including a null URL, marks the key RECONN and is rethrown.
     */
    public void createConnsMembers(String connectionKey) throws JMSException {

        String url = null;

        // 开始尝试连接       
        if (connectionKey == null) {
            throw new JMSException("connectionKey is null");
        }

        try {

            url = ConntionMemberKey.GetUrlFromConnectionKey(connectionKey);

            if (url == null) {
                throw new JMSException("url is null");
            }

            Connection conn = clusterFactory.createConnectionMember(url, userName, password);

            // If setting the client ID or starting fails, the new member is closed before the
            // exception is rethrown; a failure while closing is only logged, so the original error
            // is what the caller sees.
            try {
                if (null != clientID) {
                    conn.setClientID(clientID);
                }

                // 连接启动
                conn.start();
            }
            catch (JMSException e) {
                try {
                    conn.close();
                }
                catch (JMSException ce) {
                    logger.error("cluster connection: close connection[url:" + url + "] error:" + ce);
                }
                throw e;
            }
            // The member is stored only after start succeeded, so a half-opened connection never
            // enters the map.
            this.clusterConectionMembers.put(connectionKey, conn);
            ClusConnection.setConntionMemberStateOK(this.clusterConectionMemberStates, connectionKey);
        }
        catch (JMSException e) {

            ClusConnection.setConntionMemberStateRecon(this.clusterConectionMemberStates, connectionKey);
            throw e;
        }
    }

    /**
     * Opens every member for every URL; it may run once, while the state is INIT. Members opened
     * here are not started and get no client ID, so start() must be called to start them.
     */
    public void createConns() throws JMSException {

        assertNotClosed();

        ConntionMemberKey connkey = null;

        logger.trace("cluster connection start ctreate connection!!! ");

        if (getClusterConnionState() != CLUSTERCONNECTION_STATE_INIT) {

            throw new JMSException("conn has started!!");
        }

        if (jmsServerUrls == null) {

            throw new JMSException("jmsServerUrls is null, in ClusConnection!");
        }

        // Computed before any connection is attempted, from the configured counts and not from how
        // many members open.
        MaxreSendcount = jmsServerUrls.size() * ((ClusConnectionFactory) this.clusterFactory).maxConnsPerClusterMember * 2;

        //开始尝试连接
        for (int i = 0; i < jmsServerUrls.size(); i++) {

            String url = (String) jmsServerUrls.get(i);

            // j counts members per URL; getMyKey(url, j) uses it to give each member to the same
            // URL its own key.
            for (int j = 0; j < ((ClusConnectionFactory) this.clusterFactory).getMaxConnsPerClusterMember(); j++) {

                try {

                    {  //端口构造key
                        // A fresh key object is built for every attempt from the current state
                        // map, client ID, URL list and member count.
                        connkey = new ConntionMemberKey(this.clusterConectionMemberStates, this.clientID, this.jmsServerUrls, this.maxConnsPerClusterMember);
                    }

                    Connection conn = clusterFactory.createConnectionMember(url, userName, password);

                    this.clusterConectionMembers.put(connkey.getMyKey(url, j), conn);
                    this.setConntionMemberStateOK(this.clusterConectionMemberStates, connkey.getMyKey(url, j));
                }
                catch (Exception e) {

                    this.setConntionMemberStateRecon(this.clusterConectionMemberStates, connkey.getMyKey(url, j));
                    logger.error("cluster connection: ctreate connection[url:" + url + "] error:" + e);
                }
            }
        }

        // Throws only when no attempt succeeded; with at least one member open, the method
        // continues.
        if (this.clusterConectionMembers.isEmpty()) {

            logger.error("cluster connection: conn to all server fail!");
            throw new JMSException("conn to all server fail!");
        }
        
        // 启动重连线程     
        this.checkThread = new CheckClusConnThead(this);
        // The checker thread is started only after at least one member opened, and it receives
        // this connection.
        this.checkThread.start();
    }

    /**
     * The whole shutdown runs under this object's lock. It signals WAITSTOP, waits for the state
     * to reach CLOSE, marks the connection stopped, then closes sessions before members.
     */
    public void close() throws JMSException {

        // 20 checks 30 ms apart give a wait of about 20 * 30 = 600 ms before closing goes ahead
        // anyway.
        int looptime = 20;

        synchronized (this) {

            // 通知关闭
            setClusterConnionState(CLUSTERCONNECTION_STATE_WAITSTOP);

            // 等待close
            while (looptime > 0) {

                // Leaves the wait early once the state is CLOSE; because CLOSE equals STOP, a
                // state set to STOP also ends it.
                if (getClusterConnionState() == CLUSTERCONNECTION_STATE_CLOSE) {

                    break;
                }
                looptime--;
                try {

                    Thread.sleep(30);
                }
                catch (InterruptedException e) {

                    // An interrupt is printed and the wait loop carries on.
                    e.printStackTrace();
                }
            }

            this.setStopped(true);

            try {
                //1.关闭所有session
                Iterator sessionIterator = this.clusterSessions.keySet().iterator();

                // ConcurrentHashMap allows removing the current key while iterating its key set.
                while (sessionIterator.hasNext()) {

                    Object clusterSessionskey = sessionIterator.next();

                    ClusSession clusterSession = (ClusSession) clusterSessions.get(clusterSessionskey);

                    if (clusterSession != null) {

                        // A JMSException from a session close leaves the loop at once and goes
                        // straight to the finally block.
                        clusterSession.close();
                    }

                    clusterSessions.remove(clusterSessionskey);
                }

                //2.关闭所有连接

                Iterator memberIterator = this.clusterConectionMembers.keySet().iterator();

                while (memberIterator.hasNext()) {

                    Object connectionkey = memberIterator.next();

                    Connection connection = (Connection) this.clusterConectionMembers.get(connectionkey);

                    if (connection != null) {

                        // 一个一个的关闭
                        try {

                            // A failure closing a member is printed and the remaining members are
                            // still closed.
                            connection.close();
                        }
                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                    this.clusterConectionMembers.remove(connectionkey);
                }
            }
            finally {

                // In finally, so the state reaches CLOSE even when a session close threw, and
                // later calls to assertNotClosed fail.
                setClusterConnionState(CLUSTERCONNECTION_STATE_CLOSE);
            }
        }
    }

    /**
     * Starts each member in map order; the first JMSException stops the loop and reaches the
     * caller.
     */
    public void start() throws JMSException {

        assertNotClosed();

        // 连接启动
        Iterator iterator = this.clusterConectionMembers.keySet().iterator();

        while (iterator.hasNext()) {

            String connectionkey = (String) iterator.next();
            Connection connection = (Connection) this.clusterConectionMembers.get(connectionkey);

            if (connection != null) {

                connection.start();
            }
        }
    }

    /**
     * Marks the connection stopped first, then stops each member; a JMSException ends the loop.
     */
    public void stop() throws JMSException {

        this.setStopped(true);
        // 连接停止

        Iterator iterator = this.clusterConectionMembers.keySet().iterator();

        while (iterator.hasNext()) {

            String connectionkey = (String) iterator.next();
            Connection connection = (Connection) this.clusterConectionMembers.get(connectionkey);

            if (connection != null) {

                connection.stop();
            }
        }
    }

    public String getClientID() {

        return this.clientID;
    }

    /**
     * Stored before being applied so that members rebuilt later by createConnsMembers also get it;
     * then set on each current member.
     */
    public void setClientID(String clientID) throws JMSException {

        this.clientID = clientID;

        Iterator iterator = this.clusterConectionMembers.keySet().iterator();

        while (iterator.hasNext()) {

            String connectionkey = (String) iterator.next();
            Connection connection = (Connection) this.clusterConectionMembers.get(connectionkey);

            if (connection != null) {

                connection.setClientID(clientID);
            }
        }
    }

    public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException {

        // The cast holds because mycreateSession returns a ClusSession.
        return (QueueSession) mycreateSession(transacted, ackMode, ClusSession.CLU_SESSION__TYPE_QUEUEQUESESSION);
    }

    /**
     * Rejects the request unless the wrapped tmqi factory is a TopicConnectionFactory, logging and
     * throwing with the configured factory name.
     */
    public TopicSession createTopicSession(boolean transacted, int ackMode) throws JMSException {

        if (!(getClusterFactory().getFac() instanceof TopicConnectionFactory)) {
            logger.error("cluster connection is not topicConntion,please check FactoryName[" + getClusterFactory().getFactoryName() + "] config on server !! ");
            throw new JMSException("cluster connection is not topicConntion,please check FactoryName[" + getClusterFactory().getFactoryName() + "] config on server !! ");
        }
        return (TopicSession) mycreateSession(transacted, ackMode, ClusSession.CLU_SESSION__TYPE_TOPICSESSION);
    }

    /**
     * Unlike mycreateSession, this path leaves the session type unset.
     */
    public Session createSession(boolean transacted, int ackMode) throws JMSException {

        int newSessionid = getNewSessionId();

        ClusSession session = new ClusSession(this, newSessionid, transacted, ackMode);

        session.createClusterSession(isXA);

        this.clusterSessions.put(new Integer(newSessionid), session);

        return session;
    }

    /**
     * Gets an id, builds the session, sets its type and calls createClusterSession before
     * registering it, so a session whose creation throws is never added to clusterSessions.
     */
    public Session mycreateSession(boolean transacted, int ackMode, int sessionType) throws JMSException {

        int newSessionid = getNewSessionId();
        ClusSession session = new ClusSession(this, newSessionid, transacted, ackMode);
        session.setSessionType(sessionType);
        session.createClusterSession(isXA);
        this.clusterSessions.put(new Integer(newSessionid), session);

        return session;
    }

    /**
     * Throws java.lang.IllegalStateException, an unchecked exception, rather than a JMSException.
     */
    protected void assertNotClosed() {

        if (this.getClusterConnionState() == CLUSTERCONNECTION_STATE_CLOSE) {
            throw new IllegalStateException();
        }
    }

    public String toString() {

        return "ClusConnection urls={ " + jmsServerUrls + " }";
    }

    /**
     * Deletes the temporary queues and topics this connection created.
     */
    protected void cleanupConnectionTemporaryDestinations() {
        // A failed delete is logged and the loop moves on; both lists are cleared afterwards
        // whether or not deletes succeeded.
        Iterator queueIterator = connTempQueues.iterator();

        while (queueIterator.hasNext()) {
            TemporaryQueue tempQueue = (TemporaryQueue) queueIterator.next();
            try {
                tempQueue.delete();
            }
            catch (JMSException ex) {
                logger.info("failed to delete Temporary Queue \"" + tempQueue.toString() + "\" on closing pooled connection: " + ex.getMessage());
            }
        }
        connTempQueues.clear();

        Iterator topicIterator = connTempTopics.iterator();
        while (topicIterator.hasNext()) {
            TemporaryTopic tempTopic = (TemporaryTopic) topicIterator.next();
            try {
                tempTopic.delete();
            }
            catch (JMSException ex) {
                logger.error("failed to delete Temporary Topic \"" + tempTopic.toString() + "\" on closing pooled connection: " + ex.getMessage());
            }
        }
        connTempTopics.clear();
    }

    public ConcurrentHashMap getClusterConectionMembers() {

        return clusterConectionMembers;
    }

    public void setClusterConectionMembers(ConcurrentHashMap clusterConectionMembers) {

        this.clusterConectionMembers = clusterConectionMembers;
    }

    public int getStrategy() {

        return strategy;
    }

    public void setStrategy(int strategy) {

        this.strategy = strategy;
    }

    public int getMaxreSendcount() {

        return MaxreSendcount;
    }

    public void setMaxreSendcount(int maxreSendcount) {

        MaxreSendcount = maxreSendcount;
    }

    public ConnectionConsumer createConnectionConsumer(Topic arg0, String arg1, ServerSessionPool arg2, int arg3) throws JMSException {

        return null;
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic arg0, String arg1, String arg2, ServerSessionPool arg3, int arg4) throws JMSException {

        return null;
    }

    public ConnectionConsumer createConnectionConsumer(Destination arg0, String arg1, ServerSessionPool arg2, int arg3) throws JMSException {

        return null;
    }

    public ExceptionListener getExceptionListener() throws JMSException {

        return null;
    }

    public ConnectionMetaData getMetaData() throws JMSException {

        return null;
    }

    public void setExceptionListener(ExceptionListener arg0) throws JMSException {

    }

    public ConnectionConsumer createConnectionConsumer(Queue arg0, String arg1, ServerSessionPool arg2, int arg3) throws JMSException {

        return null;
    }

    public List getJmsServerUrls() {

        return jmsServerUrls;
    }

    /**
     * Copies each element into the existing list, so later changes to the caller's list, such as
     * the factory's urls, do not reach this connection.
     */
    public void setJmsServerUrls(List jmsServerUrls) {
        this.jmsServerUrls.clear();
        for (int i = 0; i < jmsServerUrls.size(); i++) {
            this.jmsServerUrls.add(jmsServerUrls.get(i));
        }
    }

    public void AddJmsServerUrls(String url) {

        this.jmsServerUrls.add(url);
    }

    /**
     * Removes by position in the list, not by URL value.
     */
    public void delJmsServerUrls(int index) {

        this.jmsServerUrls.remove(index);
    }

    public ConcurrentHashMap getClusterConectionMemberStates() {

        return clusterConectionMemberStates;
    }

    public void setClusterConectionMemberStates(ConcurrentHashMap clusterConectionMemberStates) {

        this.clusterConectionMemberStates = clusterConectionMemberStates;
    }

    public int getMaxConnsPerClusterMember() {

        return maxConnsPerClusterMember;
    }

    public void setMaxConnsPerClusterMember(int maxConnsPerClusterMember) {

        this.maxConnsPerClusterMember = maxConnsPerClusterMember;
    }

    /**
     * True only when the stored code equals "1"; a missing key yields false.
     */
    public static boolean checkConntionMemberStateOK(ConcurrentHashMap clusterConectionMemberStates, String connkey) {

        synchronized (clusterConectionMemberStates) {

            String connmemstate = (String) clusterConectionMemberStates.get(connkey);

            if (connmemstate != null && connmemstate.equals(CLUSTERCONNECTION_MEMBER_STATE_OK)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Each setter overwrites whatever state the key had, under the same lock as the check above.
     */
    public static void setConntionMemberStateOK(ConcurrentHashMap clusterConectionMemberStates, String connkey) {

        synchronized (clusterConectionMemberStates) {
            clusterConectionMemberStates.put(connkey, CLUSTERCONNECTION_MEMBER_STATE_OK);
        }
    }

    public static void setConntionMemberStateRecon(ConcurrentHashMap clusterConectionMemberStates, String connkey) {

        synchronized (clusterConectionMemberStates) {
            clusterConectionMemberStates.put(connkey, CLUSTERCONNECTION_MEMBER_STATE_RECONN);
        }
    }

    public static void setConntionMemberStateDel(ConcurrentHashMap clusterConectionMemberStates, String connkey) {

        synchronized (clusterConectionMemberStates) {

            clusterConectionMemberStates.put(connkey, CLUSTERCONNECTION_MEMBER_STATE_DEL);
        }
    }

    public boolean isXA() {

        return isXA;
    }

    public void setXA(boolean isXA) {

        this.isXA = isXA;
    }

    public ClusConnectionFactory getClusterFactory() {

        return clusterFactory;
    }

    public void setClusterFactory(ClusConnectionFactory clusterFactory) {

        this.clusterFactory = clusterFactory;
    }

    public boolean isStopped() {

        return stopped;
    }

    public void setStopped(boolean stopped) {

        this.stopped = stopped;
    }

    public ConcurrentHashMap getClusterSessions() {

        return clusterSessions;
    }

    public void setClusterSessions(ConcurrentHashMap clusterSessions) {

        this.clusterSessions = clusterSessions;
    }
}
