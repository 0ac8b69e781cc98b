/*
 * Spreads the messages of one JMS producer across every connection record that the cluster
 * connection holds. Each record gets its own ClusterSender, which wraps a connection, a session
 * and a producer built for that record's remote address. The constructor picks one of three setup
 * paths from the session: locally transacted, XA or plain. It connects every record it can reach,
 * then starts a background thread that runs run(), which repeats the matching reconnect pass until
 * the producer is closed. send() asks ClusterSenderStrategy for a sender; when the send hits a
 * connection error it closes that sender and tries again. The senders map, recordIds and isClosed
 * are shared between the calling threads and the reconnect thread.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.QueueConnectionFactory;
import com.pelbevia.tmqi.XAQueueConnectionFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 *
 * 1.send的时候需要保证与producer相关的session/conn不会被删除
 *
 */
public class ClusterMessageProducerImpl implements
        javax.jms.MessageProducer,
        Runnable {

    /**
     * Owning session. Its transacted and XA flags choose both the setup path and the reconnect
     * path, and its acknowledge mode is reused for every sub-session.
     */
    private ClusterSessionImpl clusterSession;
    /**
     * Map from record id to record container, taken from the cluster connection. Each record
     * supplies a remote address, factory properties, a send weight and a reconnect interval.
     */
    private HashMap<Integer, ConnectionRecordContainer> connectionRecovery;
    /**
     * Number of records seen at setup; it sizes the key array that the setup loops walk.
     */
    private int activeNum = 0;
    /**
     * Set by close(), or during setup when no record could be reached. send() and both loops in
     * run() test it, so setting it also stops the reconnect thread.
     */
    private Boolean isClosed = false;
    /**
     * Keyed by record id. A missing key means that record has never connected; the reconnect pass
     * then builds a sender and puts it here.
     */
    private HashMap<Integer, ClusterSender> senders = new HashMap<Integer, ClusterSender>();
    private javax.jms.Destination destination;
    /**
     * Holds the id of every record present at setup, reachable or not, so reconnect passes can
     * retry the failed ones and close() can walk them all.
     */
    private ClusterId recordIds = new ClusterId();
    /**
     * Seconds between reconnect passes. The default is replaced during setup by the first record's
     * value.
     */
    private int reconnectInterval = 30;
    /**
     * Milliseconds per sleep step in run(). Sleeping in short steps lets the thread notice close()
     * within about three seconds instead of waiting a full interval.
     */
    private final static int SLEEP_INTERVAL = 3000;

    /**
     * These three fields are the values used by the send overloads that take no explicit delivery
     * mode, priority or time to live.
     */
    private int deliveryMode = javax.jms.Message.DEFAULT_DELIVERY_MODE;
    private int priority = javax.jms.Message.DEFAULT_PRIORITY;
    private long timeToLive = javax.jms.Message.DEFAULT_TIME_TO_LIVE;
    /**
     * Set only on the XA path. Every XA sub-session's resource is added to it, so the session's XA
     * resource spans all connected records.
     */
    private ClusterXAResourceImpl clusterXAResource = null;
    /**
     * Set only on the locally transacted path, where it plays the same role as clusterXAResource.
     */
    private ClusterLocalXAResourceManager localXAManager = null;

    // 构造函数
    public ClusterMessageProducerImpl(ClusterSessionImpl clusterSession,
            Destination dest)
            throws JMSException {
        this.clusterSession = clusterSession;
        this.destination = dest;
        // The transacted check comes first, so a session that reports both transacted and XA goes
        // through initLocalXA.
        if (clusterSession.getTransacted()) {
            initLocalXA();
        } else {
            if (clusterSession.isXATransaction()) {
                initXA();
            } else {
                init();
            }
        }
    }

    /**
     * A record whose connection fails is skipped, but its id stays in recordIds so the reconnect
     * thread will retry it. If no record connects, the producer is marked closed and the method
     * throws before any thread is started.
     */
    private void init() throws JMSException {
        connectionRecovery = clusterSession.getClusterConnection().getConnectionRecovery();
        Set<Integer> keys = connectionRecovery.keySet();
        activeNum = keys.size();
        Integer[] intKeys = new Integer[activeNum];
        keys.toArray(intKeys);

        // save recordIds
        for (int i = 0; i < activeNum; i++) {
            recordIds.add(intKeys[i]);
        }
        // The interval comes from whichever key the set's iteration puts first. With no records at
        // all, intKeys[0] throws ArrayIndexOutOfBoundsException before any connection is tried.
        reconnectInterval = connectionRecovery.get(intKeys[0]).getFactoryRecord().getReconnectInterval();


        for (int i = 0; i < activeNum; i++) {

            ConnectionRecordContainer recordContainer = connectionRecovery.get(intKeys[i]);

            //register this producer with the session
            clusterSession.getProducers().add(this);

            String url = recordContainer.getFactoryRecord().getRemoteAddress();
            QueueConnectionFactory qcf = null;
            Connection conn = null;
            Session sess = null;
            MessageProducer producer = null;
            boolean initOK = false;
            try {
                qcf = new com.pelbevia.tmqi.QueueConnectionFactory();
                // The factory is pointed at this record's remote address before the record's other
                // factory properties are applied.
                qcf.setProperty("tmqiAddressList", url);
                ClusterUtils.setFactoryProperties(qcf, recordContainer.getFactoryRecord());
                conn = qcf.createConnection();
                // The sub-session is non-transacted and uses the cluster session's acknowledge
                // mode.
                sess = conn.createSession(false, clusterSession.getAcknowledgeMode());
                // A null destination gives an unidentified producer. Each send then names its own
                // destination, so one producer can serve every destination.
                producer = sess.createProducer(null);
                initOK = true;
            } catch (JMSException e) {
                // 如果出现异常,连通性已经不行了,所以需要retry,此时需要释放已建成的资源
                if (sess != null) {
                    // Errors while closing are swallowed so that cleaning up one record cannot
                    // stop the loop from setting up the rest.
                    try {
                        sess.close();
                    } catch (Exception e2) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e2) {
                    }
                }
                initOK = false;
            }
            if (initOK) {
                // The sender takes the record's send weight, starts with a running weight of zero
                // and is stored under the record id.
                ClusterSender sender = new ClusterSender(intKeys[i]);
                sender.setConn(conn);
                sender.setSess(sess);
                sender.setProducer(producer);
                sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                sender.setCurWeight(0);
                // Every newly connected sender gets status 2. The reconnect passes leave status 2
                // alone and rebuild only senders with status 0.
                sender.setStatus(2);
                senders.put(intKeys[i], sender);
            }
        }
        // isClosed is set before the throw, so the reconnect thread is never started for a
        // producer with no senders.
        if (senders.keySet().size() == 0) {
            isClosed = true;
            throw new JMSException("no connection available");
        }
        // The thread starts only after at least one sender exists, and it runs run() until
        // isClosed becomes true.
        new Thread(this).start();
    }

    /**
     * Works like init() but opens XA connections and XA sessions. Each session's XAResource joins
     * the session's cluster XA resource before the producer is created, and is removed again if a
     * later step fails.
     */
    private void initXA() throws JMSException {
        connectionRecovery = clusterSession.getClusterConnection().getConnectionRecovery();
        Set<Integer> keys = connectionRecovery.keySet();
        activeNum = keys.size();
        Integer[] intKeys = new Integer[activeNum];
        keys.toArray(intKeys);

        // save recordIds
        for (int i = 0; i < activeNum; i++) {
            recordIds.add(intKeys[i]);
        }
        reconnectInterval = connectionRecovery.get(intKeys[0]).getFactoryRecord().getReconnectInterval();

        // The cast requires the session's XA resource to be a ClusterXAResourceImpl; any other
        // type throws ClassCastException here.
        clusterXAResource = (ClusterXAResourceImpl) clusterSession.getXAResource();

        for (int i = 0; i < activeNum; i++) {
            ConnectionRecordContainer recordContainer = connectionRecovery.get(intKeys[i]);

            //register this producer with the session
            clusterSession.getProducers().add(this);

            String url = recordContainer.getFactoryRecord().getRemoteAddress();
            XAQueueConnectionFactory xaqcf = null;
            XAConnection conn = null;
            XASession sess = null;
            XAResource xaResource = null;
            MessageProducer producer = null;
            boolean initOK = false;
            try {
                xaqcf = new XAQueueConnectionFactory();
                xaqcf.setProperty("tmqiAddressList", url);
                ClusterUtils.setFactoryProperties(xaqcf, recordContainer.getFactoryRecord());
                conn = xaqcf.createXAConnection();
                sess = conn.createXASession();
                xaResource = sess.getXAResource();
                // The resource is added before createProducer, so if createProducer fails the
                // catch block has to remove it again.
                clusterXAResource.addXAResource(xaResource);
                producer = sess.createProducer(null);
                initOK = true;
            } catch (JMSException e) {
                // 如果出现异常,连通性已经不行了,所以需要retry,此时需要释放已建成的资源
                if (xaResource != null) {
                    try {
                        clusterXAResource.removeXAResource(xaResource);
                    } catch (Exception e2) {
                    }
                }
                if (sess != null) {
                    try {
                        sess.close();
                    } catch (Exception e2) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e2) {
                    }
                }
                initOK = false;
            }
            if (initOK) {
                ClusterSender sender = new ClusterSender(intKeys[i]);
                sender.setConn(conn);
                sender.setSess(sess);
                sender.setProducer(producer);
                sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                sender.setCurWeight(0);
                // Unlike the plain path, the XA sender also keeps a reference to the shared
                // cluster XA resource.
                sender.setClusterXAResource(clusterXAResource);
                sender.setStatus(2);
                senders.put(intKeys[i], sender);
            }
        }
        if (senders.keySet().size() == 0) {
            isClosed = true;
            throw new JMSException("no connection available");
        }
        new Thread(this).start();
    }

    /**
     * Used when the cluster session is locally transacted. It still opens XA connections and
     * sessions, but their resources go to the session's local XA resource manager instead of the
     * cluster XA resource.
     */
    private void initLocalXA() throws JMSException {
        connectionRecovery = clusterSession.getClusterConnection().getConnectionRecovery();
        Set<Integer> keys = connectionRecovery.keySet();
        activeNum = keys.size();
        Integer[] intKeys = new Integer[activeNum];
        keys.toArray(intKeys);

        // save recordIds
        for (int i = 0; i < activeNum; i++) {
            recordIds.add(intKeys[i]);
        }
        reconnectInterval = connectionRecovery.get(intKeys[0]).getFactoryRecord().getReconnectInterval();

        // Every sub-session's XAResource is registered with this one manager from the session.
        localXAManager = clusterSession.getLocalXAResourceManager();

        for (int i = 0; i < activeNum; i++) {
            ConnectionRecordContainer recordContainer = connectionRecovery.get(intKeys[i]);

            //register this producer with the session
            clusterSession.getProducers().add(this);

            String url = recordContainer.getFactoryRecord().getRemoteAddress();
            XAQueueConnectionFactory xaqcf = null;
            XAConnection conn = null;
            XASession sess = null;
            XAResource xaResource = null;
            MessageProducer producer = null;
            boolean initOK = false;
            try {
                xaqcf = new XAQueueConnectionFactory();
                xaqcf.setProperty("tmqiAddressList", url);
                ClusterUtils.setFactoryProperties(xaqcf, recordContainer.getFactoryRecord());
                conn = xaqcf.createXAConnection();
                sess = conn.createXASession();
                xaResource = sess.getXAResource();
                // As on the XA path, the resource is registered before the producer exists and is
                // removed in the catch block if a later step fails.
                localXAManager.addXAResource(xaResource);
                producer = sess.createProducer(null);
                initOK = true;
            } catch (JMSException e) {
                // 如果出现异常,连通性已经不行了,所以需要retry,此时需要释放已建成的资源
                if (xaResource != null) {
                    try {
                        localXAManager.removeXAResource(xaResource);
                    } catch (Exception e2) {
                    }
                }
                if (sess != null) {
                    try {
                        sess.close();
                    } catch (Exception e2) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e2) {
                    }
                }
                initOK = false;
            }
            if (initOK) {
                ClusterSender sender = new ClusterSender(intKeys[i]);
                sender.setConn(conn);
                sender.setSess(sess);
                sender.setProducer(producer);
                sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                sender.setCurWeight(0);
                sender.setLocalXAResource(localXAManager);
                sender.setStatus(2);
                senders.put(intKeys[i], sender);
            }
        }
        if (senders.keySet().size() == 0) {
            isClosed = true;
            throw new JMSException("no connection available");
        }
        new Thread(this).start();
    }
    /////////////////////////////// 重连逻辑 start ///////////////////////////////////////////////

    //重连
    private void reconnect() {
        // Each pass walks every id saved at setup, not just the ids that currently have a sender.
        List<Integer> ids = recordIds.getCloned();
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            // The record is looked up again on every pass, so its address, properties and weight
            // are read fresh each time.
            ConnectionRecordContainer recordContainer = connectionRecovery.get(id);
            String url = recordContainer.getFactoryRecord().getRemoteAddress();
            ClusterSender sender = senders.get(id);
            // No sender under this id means the record has never connected; a successful attempt
            // creates the sender and puts it into the map.
            if (sender == null) {
                //准备重连
                QueueConnectionFactory qcf = null;
                Connection conn = null;
                Session sess = null;
                MessageProducer producer = null;


                boolean initOK = false;
                try {
                    qcf = new com.pelbevia.tmqi.QueueConnectionFactory();
                    qcf.setProperty("tmqiAddressList", url);
                    ClusterUtils.setFactoryProperties(qcf, recordContainer.getFactoryRecord());
                    conn = qcf.createConnection();
                    sess = conn.createSession(false, clusterSession.getAcknowledgeMode());
                    producer = sess.createProducer(null);
                    initOK = true;
                } catch (JMSException e) {
                    // 如果出现异常,连通性已经不行了,所以需要retry,此时需要释放已建成的资源
                    if (sess != null) {
                        try {
                            sess.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception e2) {
                        }
                    }
                    // A failed attempt releases what it opened and leaves the map unchanged, so
                    // the same id is tried again on the next pass.
                    initOK = false;
                }

                if (initOK) {
                    sender = new ClusterSender(id);
                    sender.setConn(conn);
                    sender.setSess(sess);
                    sender.setProducer(producer);
                    sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                    sender.setCurWeight(0);
                    sender.setStatus(2);
                    senders.put(id, sender);
                }
            } else {
                // 状态检查以确定是否要进行重连
                int status = sender.getStatus();
                // Only status 0 leads to a reconnect. Senders with status 1, 2 or 3, or with any
                // other value, are left untouched.
                if (status == 2
                        || status == 3
                        || status == 1) {
                    // do nothing
                } else {
                    if (status == 0) {
                        //准备重连
                        QueueConnectionFactory qcf = null;
                        Connection conn = null;
                        Session sess = null;
                        MessageProducer producer = null;

                        boolean initOK = false;
                        try {
                            qcf = new com.pelbevia.tmqi.QueueConnectionFactory();
                            qcf.setProperty("tmqiAddressList", url);
                            ClusterUtils.setFactoryProperties(qcf, recordContainer.getFactoryRecord());
                            conn = qcf.createConnection();
                            sess = conn.createSession(false, clusterSession.getAcknowledgeMode());
                            producer = sess.createProducer(null);
                            initOK = true;
                        } catch (JMSException e) {
                            // 如果出现异常,连通性已经不行了,所以需要retry,此时需要释放已建成的资源
                            if (sess != null) {
                                try {
                                    sess.close();
                                } catch (Exception e2) {
                                }
                            }
                            if (conn != null) {
                                try {
                                    conn.close();
                                } catch (Exception e2) {
                                }
                            }
                            initOK = false;
                        }

                        if (initOK) {
                            // The existing ClusterSender object is kept and given the new
                            // connection, session and producer. Its running weight is reset to
                            // zero and its status goes back to 2, as for a new sender.
                            sender.setConn(conn);
                            sender.setSess(sess);
                            sender.setProducer(producer);
                            sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                            sender.setCurWeight(0);
                            sender.setStatus(2);
                        }

                    }
                }
            }
        }
    }

    //重连
    private void reconnectXA() {
        List<Integer> ids = recordIds.getCloned();
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            ConnectionRecordContainer recordContainer = connectionRecovery.get(id);
            String url = recordContainer.getFactoryRecord().getRemoteAddress();
            ClusterSender sender = senders.get(id);
            if (sender == null) {
                //准备重连
                XAQueueConnectionFactory xaqcf = null;
                XAConnection conn = null;
                XASession sess = null;
                XAResource xaResource = null;
                MessageProducer producer = null;


                boolean initOK = false;
                try {
                    xaqcf = new XAQueueConnectionFactory();
                    xaqcf.setProperty("tmqiAddressList", url);
                    ClusterUtils.setFactoryProperties(xaqcf, recordContainer.getFactoryRecord());
                    conn = xaqcf.createXAConnection();
                    sess = conn.createXASession();
                    xaResource = sess.getXAResource();
                    clusterXAResource.addXAResource(xaResource);
                    producer = sess.createProducer(null);
                    initOK = true;
                } catch (JMSException e) {
                    if (xaResource != null) {
                        try {
                            clusterXAResource.removeXAResource(xaResource);
                        } catch (Exception e2) {
                        }
                    }
                    if (sess != null) {
                        try {
                            sess.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception e2) {
                        }
                    }
                    initOK = false;
                }

                if (initOK) {
                    sender = new ClusterSender(id);
                    sender.setConn(conn);
                    sender.setSess(sess);
                    sender.setProducer(producer);
                    sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                    sender.setCurWeight(0);
                    sender.setClusterXAResource(clusterXAResource);
                    sender.setStatus(2);
                    senders.put(id, sender);
                }
            } else {
                // 状态检查以确定是否要进行重连
                int status = sender.getStatus();
                if (status == 2
                        || status == 3
                        || status == 1) {
                    // do nothing
                } else {
                    if (status == 0) {
                        //准备重连
                        XAQueueConnectionFactory xaqcf = null;
                        XAConnection conn = null;
                        XASession sess = null;
                        XAResource xaResource = null;
                        MessageProducer producer = null;

                        boolean initOK = false;
                        try {
                            xaqcf = new XAQueueConnectionFactory();
                            xaqcf.setProperty("tmqiAddressList", url);
                            ClusterUtils.setFactoryProperties(xaqcf, recordContainer.getFactoryRecord());
                            conn = xaqcf.createXAConnection();
                            sess = conn.createXASession();
                            xaResource = sess.getXAResource();
                            // A sender rebuilt from status 0 gets a fresh XAResource, which is
                            // added here just like one for a new sender.
                            clusterXAResource.addXAResource(xaResource);
                            producer = sess.createProducer(null);
                            initOK = true;
                        } catch (JMSException e) {
                            // 如果出现异常,连通性已经不行了,所以需要retry,此时需要释放已建成的资源
                            if (xaResource != null) {
                                try {
                                    clusterXAResource.removeXAResource(xaResource);
                                } catch (Exception e2) {
                                }
                            }
                            if (sess != null) {
                                try {
                                    sess.close();
                                } catch (Exception e2) {
                                }
                            }
                            if (conn != null) {
                                try {
                                    conn.close();
                                } catch (Exception e2) {
                                }
                            }
                            initOK = false;
                        }

                        if (initOK) {
                            sender.setConn(conn);
                            sender.setSess(sess);
                            sender.setProducer(producer);
                            sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                            sender.setCurWeight(0);
                            sender.setClusterXAResource(clusterXAResource);
                            sender.setStatus(2);
                        }

                    }
                }
            }
        }
    }

    //重连
    private void reconnectLocalXA() {
        List<Integer> ids = recordIds.getCloned();
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            ConnectionRecordContainer recordContainer = connectionRecovery.get(id);
            String url = recordContainer.getFactoryRecord().getRemoteAddress();
            ClusterSender sender = senders.get(id);
            if (sender == null) {
                //准备重连
                XAQueueConnectionFactory xaqcf = null;
                XAConnection conn = null;
                XASession sess = null;
                XAResource xaResource = null;
                MessageProducer producer = null;


                boolean initOK = false;
                try {
                    xaqcf = new XAQueueConnectionFactory();
                    xaqcf.setProperty("tmqiAddressList", url);
                    ClusterUtils.setFactoryProperties(xaqcf, recordContainer.getFactoryRecord());
                    conn = xaqcf.createXAConnection();
                    sess = conn.createXASession();
                    xaResource = sess.getXAResource();
                    localXAManager.addXAResource(xaResource);
                    producer = sess.createProducer(null);
                    initOK = true;
                } catch (JMSException e) {
                    if (xaResource != null) {
                        try {
                            localXAManager.removeXAResource(xaResource);
                        } catch (Exception e2) {
                        }
                    }
                    if (sess != null) {
                        try {
                            sess.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception e2) {
                        }
                    }
                    initOK = false;
                }

                if (initOK) {
                    sender = new ClusterSender(id);
                    sender.setConn(conn);
                    sender.setSess(sess);
                    sender.setProducer(producer);
                    sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                    sender.setCurWeight(0);
                    sender.setLocalXAResource(localXAManager);
                    sender.setStatus(2);
                    senders.put(id, sender);
                }
            } else {
                // 状态检查以确定是否要进行重连
                int status = sender.getStatus();
                if (status == 2
                        || status == 3
                        || status == 1) {
                    // do nothing
                } else {
                    if (status == 0) {
                        //准备重连
                        XAQueueConnectionFactory xaqcf = null;
                        XAConnection conn = null;
                        XASession sess = null;
                        XAResource xaResource = null;
                        MessageProducer producer = null;

                        boolean initOK = false;
                        try {
                            xaqcf = new XAQueueConnectionFactory();
                            xaqcf.setProperty("tmqiAddressList", url);
                            ClusterUtils.setFactoryProperties(xaqcf, recordContainer.getFactoryRecord());
                            conn = xaqcf.createXAConnection();
                            sess = conn.createXASession();
                            xaResource = sess.getXAResource();
                            // A sender rebuilt from status 0 registers its new XAResource with the
                            // local manager before its producer is created.
                            localXAManager.addXAResource(xaResource);
                            producer = sess.createProducer(null);
                            initOK = true;
                        } catch (JMSException e) {
                            // 如果出现异常,连通性已经不行了,所以需要retry,此时需要释放已建成的资源
                            if (xaResource != null) {
                                try {
                                    localXAManager.removeXAResource(xaResource);
                                } catch (Exception e2) {
                                }
                            }
                            if (sess != null) {
                                try {
                                    sess.close();
                                } catch (Exception e2) {
                                }
                            }
                            if (conn != null) {
                                try {
                                    conn.close();
                                } catch (Exception e2) {
                                }
                            }
                            initOK = false;
                        }

                        if (initOK) {
                            sender.setConn(conn);
                            sender.setSess(sess);
                            sender.setProducer(producer);
                            sender.setWeight(recordContainer.getFactoryRecord().getSendMessageWeight());
                            sender.setCurWeight(0);
                            sender.setLocalXAResource(localXAManager);
                            sender.setStatus(2);
                        }

                    }
                }
            }
        }
    }
    /////////////////////////////// 重连逻辑 end ///////////////////////////////////////////////

    public int getDeliveryMode() throws javax.jms.JMSException {
        return deliveryMode;
    }

    public int getPriority() throws javax.jms.JMSException {
        return priority;
    }

    public long getTimeToLive() throws javax.jms.JMSException {
        return timeToLive;
    }

    /**
     * Only the first caller gets past the lock and sets isClosed; later calls return at once. Once
     * the flag is set, send() throws and run() ends within one sleep step.
     */
    public void close() throws
            javax.jms.JMSException {
        synchronized (isClosed) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }

        // Walks every saved record id and skips ids that never got a sender.
        List<Integer> ids = recordIds.getCloned();
        for (int i = 0; i < ids.size(); i++) {
            ClusterSender sender = senders.get(ids.get(i));
            if (sender != null) {
                sender.close();
            }
        }
    }

    public boolean getDisableMessageID() throws
            javax.jms.JMSException {
        // Always returns false, since setDisableMessageID does nothing.
        return false;
    }

    public boolean getDisableMessageTimestamp() throws
            javax.jms.JMSException {
        // Always returns false, since setDisableMessageTimestamp does nothing.
        return false;
    }

    public void setDeliveryMode(int
            deliveryMode)
            throws JMSException {
        // The value goes to just one sender, chosen by recordIds.getAvaiableId(), and is also
        // stored here. The send overloads without explicit values pass the stored field on every
        // call, whichever sender is picked.
        int id = recordIds.getAvaiableId();
        senders.get(id).setDeliveryMode(deliveryMode);
        this.deliveryMode = deliveryMode;
    }

    public void setPriority(int
            priority)
            throws JMSException {
        // As in setDeliveryMode: one sender gets the priority, and the field is what later sends
        // pass along.
        int id = recordIds.getAvaiableId();
        senders.get(id).setPriority(priority);
        this.priority = priority;
    }

    public void setTimeToLive(long
            timeToLive)
            throws JMSException {
        // As in setDeliveryMode: one sender gets the time to live, and the field is what later
        // sends pass along.
        int id = recordIds.getAvaiableId();
        senders.get(id).setTimeToLive(timeToLive);
        this.timeToLive = timeToLive;
    }

    public void setDisableMessageID(boolean
            value)
            throws JMSException {
        //目前不支持功能
    }

    public void setDisableMessageTimestamp(boolean
            value)
            throws JMSException {
        //目前不支持
    }

    public javax.jms.Destination getDestination() throws JMSException {
        return destination;
    }

    public void
            send(javax.jms.Message
            message) throws
            javax.jms.JMSException {
        // Uses the destination given at construction together with the stored delivery mode,
        // priority and time to live.
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void
            send(javax.jms.Message
            message, int
            deliveryMode,
            int priority, long
            timeToLive) throws
            javax.jms.JMSException {
        // Uses the destination given at construction with the values passed in this call.
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void
            send(javax.jms.Destination
            destination,
            javax.jms.Message
            message) throws
            javax.jms.JMSException {
        // Uses the given destination with the stored delivery mode, priority and time to live.
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void
            send(Destination
            dest,
            Message
            message,
            int deliveryMode,
            int priority, long
            timeToLive) throws
            javax.jms.JMSException {


        // retryNum counts failed send attempts. The availability check below is skipped on the
        // first pass, so the first attempt always goes straight to the strategy.
        int retryNum = 0;
        boolean retryFlag = true;
        // The loop ends only when a send succeeds, or by throwing when the producer is closed, no
        // sender is available or the error is not a connection error.
        while (retryFlag) {
            if (isClosed) {
                throw new JMSException("ClusterMessageProducer has been closed");
            } else {
                // Example: with two senders, if the first send throws a plain JMSException,
                // retryNum becomes 1. The next pass then throws unless
                // getAvailableClusterSenderNum still reports at least one sender.
                if (retryNum > 0
                        && ClusterSenderStrategy.getAvailableClusterSenderNum(recordIds, senders) <= 0) {
                    throw new JMSException("no available message sender");
                }
            }

            ClusterSender sender = null;
            // The strategy is asked up to twice before the send gives up with no sender.
            for (int i = 0; i < 2; i++) {
                sender = ClusterSenderStrategy.getAvailableClusterSender(recordIds, senders);
                if (sender != null) {
                    break;
                }
            }

            if (sender == null) {
                throw new JMSException("no available message sender");
            }
            try {
                // The sub-producer is unidentified, so dest is passed through on each call.
                // Explicit delivery mode, priority and time to live override whatever the sender
                // was given.
                sender.getProducer().send(dest, message, deliveryMode, priority, timeToLive);
                retryFlag = false;
            } catch (InvalidDestinationException e) {
                // the destination is at fault, not the connection
                throw e;
            } catch (MessageFormatException e) {
                // the message is at fault, not the connection
                throw e;
            } catch (MessageNotWriteableException e) {
                // the message is at fault, not the connection
                throw e;
            } catch (JMSException je) {
                //如果信息发送异常,说明连接异常,需要标注错误
                sender.close();
                // The failing sender is closed and the loop runs again to pick a sender through
                // the strategy.
                retryNum++;
            }

        }
    }

    public boolean isBad() {
        // Reports whether the producer has been closed, either by close() or by a setup that found
        // no reachable record.
        return isClosed;
    }

    public void run() {

        while (!isClosed) {
            try {
                // Uses the same test order as the constructor, so the reconnect variant always
                // matches the path the senders were built on.
                if (clusterSession.getTransacted()) {
                    reconnectLocalXA();
                } else {
                    if (clusterSession.isXATransaction()) {
                        reconnectXA();
                    } else {
                        reconnect();
                    }
                }
            } catch (JMSException e) {
                // A failed pass is only printed; the thread keeps looping and tries again after
                // the next wait.
                e.printStackTrace();
            }

            //recovery thead  start
            int interval = reconnectInterval;
            try {
                while (!isClosed) {
                    // sleep is static and always pauses the calling thread, which here is the
                    // reconnect thread.
                    Thread.currentThread().sleep(SLEEP_INTERVAL);
                    interval -= SLEEP_INTERVAL / 1000;
                    if (interval <= 0) {
                        break;
                    }
                }
            } catch (InterruptedException ie) {
            }
            //recovery thread over
        }
    }
}
