/*
 * Spreads one JMS consumer over every connection record of a cluster connection. For each record
 * it opens a connection, session and consumer and keeps them in a ClusterReceiver keyed by record
 * id. The constructor chooses a transacted, XA or plain setup from the session, and the background
 * thread it starts runs the matching reconnect routine every reconnectInterval seconds until
 * close. Blocking receives switch all receivers to fill one shared bounded queue and take from it,
 * while receiveNoWait takes them out of that mode and reads a receiver picked by
 * ClusterReceiverStrategy. Close closes every receiver and queues placeholders to wake waiting
 * receive calls.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.QueueConnectionFactory;
import com.pelbevia.tmqi.XAQueueConnectionFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * Also a Runnable: its run method is the reconnect loop, which each setup routine starts on a new
 * thread once at least one receiver exists.
 */
public class ClusterMessageConsumerImpl implements MessageConsumer, Runnable {
    /**
     * When the consumer cache size equals this value, the plain path opens transacted sessions
     * (enableLocalTrans) instead of sessions using the session's acknowledge mode.
     */
    public static final int MIN_CACHE_CAPACITY = 1;
    /**
     * Starting value of cachSize. Each setup routine replaces it with the consumer cache size from
     * the first connection record's factory record.
     */
    public static final int DEFAULT_CACHE_CAPACITY = 10000;

    /**
     * Bounded buffer shared by all receivers once their internal listeners are set. The receive
     * methods drain it and close pushes placeholder objects into it. It is created with the
     * fairness flag set, so threads blocked on it are served in arrival order.
     */
    private ArrayBlockingQueue receiveQueue = null;

    private ClusterSessionImpl clusterSession;
    /**
     * Connection record id mapped to its record, taken from the cluster connection; supplies the
     * remote address and factory settings for every connect and reconnect.
     */
    private HashMap<Integer,ConnectionRecordContainer> connectionRecovery;
    /**
     * Number of record ids found at setup; used there only to size the id array.
     */
    private int activeNum = 0;
    /**
     * Set by close, or by a setup that opened no receiver. It ends the reconnect loop and makes
     * the receive methods throw.
     */
    private Boolean isClosed = false;
    /**
     * Receivers by connection record id. A record whose connection failed at setup has no entry
     * until a reconnect pass creates one.
     */
    private HashMap<Integer,ClusterReceiver> receivers = new HashMap<Integer,ClusterReceiver>();
    
    private Destination destination;
    /**
     * Every record id seen at setup, including ones that failed to connect. Reconnect passes and
     * close walk these ids, not the receivers map.
     */
    private ClusterId recordIds = new ClusterId();
    /**
     * Seconds between reconnect passes; overwritten from the first record's factory record.
     */
    private int reconnectInterval = 30;

    /**
     * Milliseconds per sleep step in run; after each step the loop subtracts SLEEP_INTERVAL /
     * 1000, i.e. 3, from the remaining seconds.
     */
    private static final int SLEEP_INTERVAL = 3000;

    //properties
    private String messageSelector = null;
    /**
     * Last listener given to setMessageListener. Reconnect passes attach it to rebuilt receivers
     * whose own internal flag is not set.
     */
    private MessageListener messageListener = null;
    /**
     * Passed to every createConsumer call in this class.
     */
    private boolean noLocal = false;
    /**
     * True while receivers feed receiveQueue through internal listeners. Set by receive and
     * receive(timeout); cleared by receiveNoWait and setMessageListener.
     */
    private Boolean toggled = false;
    /**
     * Capacity of receiveQueue, read from the first record's factory record.
     */
    private int cachSize = DEFAULT_CACHE_CAPACITY;
    
    /**
     * True only when the plain path reads a cache size of MIN_CACHE_CAPACITY; plain sessions are
     * then created transacted. The XA paths always pass false to their receivers.
     */
    private Boolean enableLocalTrans = false;
    
    /**
     * Taken from the session by the XA and transacted setups. The XA path registers each
     * receiver's XAResource with it.
     */
    private ClusterXAResourceImpl clusterXAResource = null;
    /**
     * Set only in the transacted setup. There, each receiver's XAResource is registered with this
     * manager rather than with clusterXAResource.
     */
    private ClusterLocalXAResourceManager localXAManager = null;
    
    /**
     * getTransacted is checked before isXATransaction, so a session that reports both takes the
     * local-XA setup. Each setup throws JMSException when no record yields a consumer, and then no
     * reconnect thread is started.
     */
    public ClusterMessageConsumerImpl(ClusterSessionImpl session, Destination dest, String selector, boolean noLocal2) throws JMSException {
        clusterSession = session;
        destination = dest;
        messageSelector = selector;
        
        if(clusterSession.getTransacted()) {
            initLocalXA();            
        } else if(clusterSession.isXATransaction()) {
            initXA();
        } else {
            init();
        }
    }
    
    /**
     * Plain setup. For each record id it builds a QueueConnectionFactory aimed at that record's
     * remote address, then opens a connection, session and consumer and wraps them in a
     * ClusterReceiver. A record that throws is cleaned up and skipped, so setup succeeds when any
     * one record connects. Example: with three records of which one is down, two receivers are
     * stored and run retries the third.
     */
    private void init() throws JMSException {
        connectionRecovery = clusterSession.getClusterConnection().getConnectionRecovery();
        // The key set is copied into an array so records can be indexed. The order is whatever the
        // HashMap key set yields, and index 0 decides the shared settings below.
        Set  set = connectionRecovery.keySet();
        activeNum = set.size();
        Integer[] connRecordIds = new Integer[activeNum];
        set.toArray(connRecordIds);
        for(int i = 0; i < activeNum; i++){
            recordIds.add(connRecordIds[i]);
        }
        // The reconnect interval and cache size come from one record only and apply to all
        // receivers.
        reconnectInterval = connectionRecovery.get(connRecordIds[0]).getFactoryRecord().getReconnectInterval();
        cachSize = connectionRecovery.get(connRecordIds[0]).getFactoryRecord().getConsumerCacheSize();
        receiveQueue = new ArrayBlockingQueue(cachSize, true);
        // Example: a factory cache size of 1 gives a one-slot queue and switches every plain
        // session to transacted mode; any other size keeps the session's acknowledge mode.
        if(cachSize == MIN_CACHE_CAPACITY) {
            enableLocalTrans = true;
        }
        for (int i = 0; i < activeNum; i++) {
            ConnectionRecordContainer recordContainer = connectionRecovery.get(connRecordIds[i]);
            clusterSession.getConsumers().add(this);
            String address = recordContainer.getFactoryRecord().getRemoteAddress();
            Connection conn = null;
            Session sess = null;
            MessageConsumer consumer = null;
            boolean ok = false;
            try{
                QueueConnectionFactory factory = new QueueConnectionFactory();
                // Restricts the factory to this record's single address before ClusterUtils copies
                // the rest of the record's factory settings.
                factory.setProperty("tmqiAddressList", address);

                ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());
                conn = factory.createConnection();
                if(enableLocalTrans){
                    // In transacted mode the acknowledge argument is the session's transacted
                    // constant.
                    sess = conn.createSession(true, clusterSession.SESSION_TRANSACTED);
                } else {
                    sess = conn.createSession(false, clusterSession.getAcknowledgeMode());
                }
                // Uses the destination and selector given to the constructor. If this throws, the
                // catch closes the session and connection opened above.
                consumer = sess.createConsumer(destination, messageSelector, noLocal);
                ok = true;
            }catch(JMSException e){
                // Close errors are swallowed so the connection is still closed and the loop moves
                // on to the next record.
                if(sess != null){
                    try{
                        sess.close();
                    }catch(Exception ex){
                        
                    }
                }
                if(conn != null){
                    try{
                        conn.close();
                    }catch(Exception ex){
                        
                    }
                }
            }
            // Only a fully built connection, session and consumer are stored. The status is set to
            // 2, which reconnect passes leave alone because they rebuild only status 0.
            if(ok){
                ClusterReceiver clusterReceiver = new ClusterReceiver(connRecordIds[i]);
                clusterReceiver.setEnableLocalTran(enableLocalTrans);
                clusterReceiver.setConn(conn);
                clusterReceiver.setSess(sess);
                clusterReceiver.setConsumer(consumer);
                clusterReceiver.setStatus(2);
                receivers.put(connRecordIds[i], clusterReceiver);
            }
        }
        // No record connected: the consumer is marked closed, so isBad reports true, and the
        // constructor fails.
        if(receivers.keySet().size() == 0) {
            isClosed = true;
            throw new JMSException("no connection available");
        }
        // The reconnect thread starts only after the receivers map is filled.
        new Thread(this).start();
    }

    /**
     * XA setup. It runs the same per-record loop as init but with XA connections and sessions.
     * Each session's XAResource is added to the session's ClusterXAResourceImpl before the
     * consumer is created. Receivers are never put in local-transaction mode here.
     */
    private void initXA() throws JMSException {
        connectionRecovery = clusterSession.getClusterConnection().getConnectionRecovery();
        Set  set = connectionRecovery.keySet();
        activeNum = set.size();
        Integer[] connRecordIds = new Integer[activeNum];
        set.toArray(connRecordIds);
        for(int i = 0; i < activeNum; i++){
            recordIds.add(connRecordIds[i]);
        }
        reconnectInterval = connectionRecovery.get(connRecordIds[0]).getFactoryRecord().getReconnectInterval();
        // The session's XA resource must be a ClusterXAResourceImpl, or this cast throws.
        clusterXAResource = (ClusterXAResourceImpl)clusterSession.getXAResource();
        cachSize = connectionRecovery.get(connRecordIds[0]).getFactoryRecord().getConsumerCacheSize();
        receiveQueue = new ArrayBlockingQueue(cachSize, true);
        for (int i = 0; i < activeNum; i++) {
            ConnectionRecordContainer recordContainer = connectionRecovery.get(connRecordIds[i]);
            clusterSession.getConsumers().add(this);
            String address = recordContainer.getFactoryRecord().getRemoteAddress();
            XAConnection xaConn = null;
            XASession xaSess = null;
            XAResource xaResource = null;
            MessageConsumer consumer = null;
            boolean ok = false;
            try{
                XAQueueConnectionFactory factory = new XAQueueConnectionFactory();
                factory.setProperty("tmqiAddressList", address);

                ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                xaConn = factory.createXAConnection();
                xaSess = xaConn.createXASession();
                xaResource = xaSess.getXAResource();
                // Registered before createConsumer, so if consumer creation fails the catch first
                // removes this resource, then closes the session and connection.
                clusterXAResource.addXAResource(xaResource);
                consumer = xaSess.createConsumer(destination, messageSelector, noLocal);
                ok = true;
            }catch(JMSException e){
                if(xaResource != null){
                    try{
                        clusterXAResource.removeXAResource(xaResource);
                    }catch(Exception ex){
                        
                    }
                }
                if(xaSess != null){
                    try{
                        xaSess.close();
                    }catch(Exception ex){
                        
                    }
                }
                if(xaConn != null){
                    try{
                        xaConn.close();
                    }catch(Exception ex){
                        
                    }
                }
            }
            if(ok){
                ClusterReceiver clusterReceiver = new ClusterReceiver(connRecordIds[i]);
                clusterReceiver.setEnableLocalTran(false);
                clusterReceiver.setConn(xaConn);
                clusterReceiver.setSess(xaSess);
                clusterReceiver.setConsumer(consumer);
                // The receiver keeps a reference to the aggregate XA resource.
                clusterReceiver.setClusterXAResource(clusterXAResource);
                clusterReceiver.setStatus(2);
                receivers.put(connRecordIds[i], clusterReceiver);
            }
        }
        if(receivers.keySet().size()  == 0) {
            isClosed = true;
            throw new JMSException("no connection available");
        }
        new Thread(this).start();
    }

    /**
     * Setup for transacted sessions. It builds XA connections as initXA does, but registers each
     * XAResource with the session's local XA resource manager and hands that manager to the
     * receiver.
     */
    private void initLocalXA() throws JMSException {
        connectionRecovery = clusterSession.getClusterConnection().getConnectionRecovery();
        Set  set = connectionRecovery.keySet();
        activeNum = set.size();
        Integer[] connRecordIds = new Integer[activeNum];
        set.toArray(connRecordIds);
        for(int i = 0; i < activeNum; i++){
            recordIds.add(connRecordIds[i]);
        }
        reconnectInterval = connectionRecovery.get(connRecordIds[0]).getFactoryRecord().getReconnectInterval();
        clusterXAResource = (ClusterXAResourceImpl)clusterSession.getXAResource();
        cachSize = connectionRecovery.get(connRecordIds[0]).getFactoryRecord().getConsumerCacheSize();
        receiveQueue = new ArrayBlockingQueue(cachSize, true);
        // Every record's XAResource is added to this manager, and removed again if consumer
        // creation for that record fails.
        localXAManager = clusterSession.getLocalXAResourceManager();
        for (int i = 0; i < activeNum; i++) {
            ConnectionRecordContainer recordContainer = connectionRecovery.get(connRecordIds[i]);
            clusterSession.getConsumers().add(this);
            String address = recordContainer.getFactoryRecord().getRemoteAddress();
            XAConnection xaConn = null;
            XASession xaSess = null;
            XAResource xaResource = null;
            MessageConsumer consumer = null;
            boolean ok = false;
            try{
                XAQueueConnectionFactory factory = new XAQueueConnectionFactory();
                factory.setProperty("tmqiAddressList", address);

                ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                xaConn = factory.createXAConnection();
                xaSess = xaConn.createXASession();
                xaResource = xaSess.getXAResource();
                localXAManager.addXAResource(xaResource);
                consumer = xaSess.createConsumer(destination, messageSelector, noLocal);
                ok = true;
            }catch(JMSException e){
                if(xaResource != null){
                    try{
                        localXAManager.removeXAResource(xaResource);
                    }catch(Exception ex){
                        
                    }
                }
                if(xaSess != null){
                    try{
                        xaSess.close();
                    }catch(Exception ex){
                        
                    }
                }
                if(xaConn != null){
                    try{
                        xaConn.close();
                    }catch(Exception ex){
                        
                    }
                }
            }
            if(ok){
                ClusterReceiver clusterReceiver = new ClusterReceiver(connRecordIds[i]);
                clusterReceiver.setEnableLocalTran(false);
                clusterReceiver.setConn(xaConn);
                clusterReceiver.setSess(xaSess);
                clusterReceiver.setConsumer(consumer);
                // The receiver is given the local manager, not the cluster XA resource.
                clusterReceiver.setLocalXAResource(localXAManager);
                clusterReceiver.setStatus(2);
                receivers.put(connRecordIds[i], clusterReceiver);
            }
        }
        if(receivers.keySet().size()  == 0) {
            isClosed = true;
            throw new JMSException("no connection available");
        }
        new Thread(this).start();       
    }
    
    /**
     * Points every current receiver's listener at receiveQueue. Called by receive and
     * receive(timeout) when toggled is false. Reconnect passes re-apply it to a rebuilt receiver
     * only when that receiver's getInternalToggled reports true.
     */
    private void setInternalListener() throws JMSException {
        Set  set = receivers.keySet();
        Integer[] connRecordIds = new Integer[set.size()];
        set.toArray(connRecordIds);
        for(int i = 0; i < connRecordIds.length; i++){
            receivers.get(connRecordIds[i]).setInternalListener(receiveQueue);
        }
    }
    
    /**
     * Gives the application listener to every current receiver. The caller also stores it so that
     * reconnect passes can reattach it.
     */
    private void setExternalListener(MessageListener messageListener) throws JMSException {
        Set  set = receivers.keySet();
        Integer[] connRecordIds = new Integer[set.size()];
        set.toArray(connRecordIds);
        
        for(int i = 0; i < connRecordIds.length; i++){
            receivers.get(connRecordIds[i]).setListener(messageListener);
        }        
    }
    
    /**
     * Takes every current receiver out of internal mode so receiveNoWait can read from receivers
     * directly.
     */
    private void resetListener() throws JMSException {
        Set  set = receivers.keySet();
        Integer[] connRecordIds = new Integer[set.size()];
        set.toArray(connRecordIds);

        for(int i = 0; i < connRecordIds.length; i++){
            receivers.get(connRecordIds[i]).resetInternalListener();
        }        
    }

    /**
     * True after close, or after a setup in which no record connected.
     */
    public boolean isBad(){
        return isClosed;
    }
    
    /**
     * One pass of the plain reconnect loop over every record id known since setup. If a record has
     * no receiver, a new one is built and stored. If it has one, that receiver is rebuilt in place
     * only when its status is 0. A connection failure is cleaned up and skipped, so the record is
     * tried again on the next pass.
     */
    private void reconnect() throws JMSException{
        // Iterates the list returned by getCloned, so the pass works through a fixed list of ids.
        List curRecordIds = recordIds.getCloned();
        for (int i = 0; i < curRecordIds.size(); i++) {
            int connRecordId = (Integer) curRecordIds.get(i);
            // The address and factory settings are read from the record again on each pass.
            ConnectionRecordContainer recordContainer = connectionRecovery.get(connRecordId);
            String address = recordContainer.getFactoryRecord().getRemoteAddress();
            ClusterReceiver clusterReceiver = receivers.get(connRecordId);
            if(clusterReceiver == null){
                Connection conn = null;
                Session sess = null;
                MessageConsumer consumer = null;
                boolean ok = false;
                try{
                    QueueConnectionFactory factory = new QueueConnectionFactory();
                    factory.setProperty("tmqiAddressList", address);

                    ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                    conn = factory.createConnection();
                    // Uses enableLocalTrans as decided at setup, so rebuilt sessions use the same
                    // mode as the original ones.
                    if(enableLocalTrans){
                        sess = conn.createSession(true, clusterSession.SESSION_TRANSACTED);
                    } else {
                        sess = conn.createSession(false, clusterSession.getAcknowledgeMode());
                    }
                    consumer = sess.createConsumer(destination, messageSelector, noLocal);
                    ok = true;
                }catch(JMSException e){
                    if(sess != null){
                        try{
                            sess.close();
                        }catch(Exception ex){
                            
                        }
                    }
                    if(conn != null){
                        try{
                            conn.close();
                        }catch(Exception ex){
                            
                        }
                    }
                }
                if(ok){
                    clusterReceiver = new ClusterReceiver(connRecordId);
                    clusterReceiver.setEnableLocalTran(enableLocalTrans);
                    clusterReceiver.setConn(conn);
                    clusterReceiver.setSess(sess);
                    clusterReceiver.setConsumer(consumer);
                    clusterReceiver.setStatus(2);
                    receivers.put(connRecordId, clusterReceiver);
                    // Listener choice: the receiver's own internal flag comes first and sends
                    // messages to receiveQueue; otherwise the stored application listener is used,
                    // if there is one. With neither, the receiver is left for direct receiveNoWait
                    // reads.
                    if(clusterReceiver.getInternalToggled()){
                        clusterReceiver.setInternalListener(receiveQueue);
                    } else if(messageListener != null) {
                        clusterReceiver.setListener(messageListener);
                    }
                }
            } else {
                int status = clusterReceiver.getStatus();
                // only a receiver in status 0 is rebuilt
                if(status == 0){
                    Connection conn = null;
                    Session sess = null;
                    MessageConsumer consumer = null;
                    boolean ok = false;
                    try{
                        QueueConnectionFactory factory = new QueueConnectionFactory();
                        factory.setProperty("tmqiAddressList", address);

                        ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                        conn = factory.createConnection();
                        if(enableLocalTrans){
                            sess = conn.createSession(true, clusterSession.SESSION_TRANSACTED);
                        } else {
                            sess = conn.createSession(false, clusterSession.getAcknowledgeMode());
                        }
                        consumer = sess.createConsumer(destination, messageSelector, noLocal);
                        ok = true;
                    }catch(JMSException e){
                        if(sess != null){
                            try{
                                sess.close();
                            }catch(Exception ex){
                                
                            }
                        }
                        if(conn != null){
                            try{
                                conn.close();
                            }catch(Exception ex){
                                
                            }
                        }
                    }                   
                    if(ok){
                        // The same receiver object is reused, so its record id and internal flag
                        // survive; only its connection, session and consumer are replaced.
                        clusterReceiver.setEnableLocalTran(enableLocalTrans);
                        clusterReceiver.setConn(conn);
                        clusterReceiver.setSess(sess);
                        clusterReceiver.setConsumer(consumer);
                        clusterReceiver.setStatus(2);
                        if(clusterReceiver.getInternalToggled()){
                            clusterReceiver.setInternalListener(receiveQueue);
                        } else if(messageListener != null){
                            clusterReceiver.setListener(messageListener);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * XA counterpart of reconnect. New or status-0 receivers get a fresh XA connection and
     * session, and its XAResource is registered with clusterXAResource. The resource is removed
     * again if consumer creation fails.
     */
    private void reconnectXA() throws JMSException{
        List curRecordIds = recordIds.getCloned();
        for (int i = 0; i < curRecordIds.size(); i++) {
            int connRecordId = (Integer) curRecordIds.get(i);
            ConnectionRecordContainer recordContainer = connectionRecovery.get(connRecordId);
            String address = recordContainer.getFactoryRecord().getRemoteAddress();
            ClusterReceiver clusterReceiver = receivers.get(connRecordId);
            if(clusterReceiver == null){
                XAConnection xaConn = null;
                XASession xaSess = null;
                XAResource xaResource = null;
                MessageConsumer consumer = null;
                boolean ok = false;
                try{
                    XAQueueConnectionFactory factory = new XAQueueConnectionFactory();
                    factory.setProperty("tmqiAddressList", address);
                    
                    ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                    xaConn = factory.createXAConnection();
                    xaSess = xaConn.createXASession();
                    xaResource = xaSess.getXAResource();
                    clusterXAResource.addXAResource(xaResource);
                    consumer = xaSess.createConsumer(destination, messageSelector, noLocal);
                    ok = true;
                }catch(JMSException e){
                    if(xaResource != null){
                        try{
                            clusterXAResource.removeXAResource(xaResource);
                        }catch(Exception ex){
                            
                        }
                    }
                    if(xaSess != null){
                        try{
                            xaSess.close();
                        }catch(Exception ex){
                            
                        }
                    }
                    if(xaConn != null){
                        try{
                            xaConn.close();
                        }catch(Exception ex){
                            
                        }
                    }
                }
                if(ok){
                    clusterReceiver = new ClusterReceiver(connRecordId);
                    clusterReceiver.setEnableLocalTran(false);
                    clusterReceiver.setConn(xaConn);
                    clusterReceiver.setSess(xaSess);
                    clusterReceiver.setConsumer(consumer);
                    clusterReceiver.setClusterXAResource(clusterXAResource);
                    clusterReceiver.setStatus(2);
                    receivers.put(connRecordId, clusterReceiver);
                    if(clusterReceiver.getInternalToggled()){
                        clusterReceiver.setInternalListener(receiveQueue);
                    } else if(messageListener != null) {
                        clusterReceiver.setListener(messageListener);
                    }
                }
            } else {
                int status = clusterReceiver.getStatus();
                // only a receiver in status 0 is rebuilt
                if(status == 0){
                    XAConnection xaConn = null;
                    XASession xaSess = null;
                    XAResource xaResource = null;
                    MessageConsumer consumer = null;
                    boolean ok = false;
                    try{
                        XAQueueConnectionFactory factory = new XAQueueConnectionFactory();
                        factory.setProperty("tmqiAddressList", address);

                        ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                        xaConn = factory.createXAConnection();
                        xaSess = xaConn.createXASession();
                        xaResource = xaSess.getXAResource();
                        clusterXAResource.addXAResource(xaResource);
                        consumer = xaSess.createConsumer(destination, messageSelector, noLocal);
                        ok = true;
                    }catch(JMSException e){
                        if(xaResource != null){
                            try{
                                clusterXAResource.removeXAResource(xaResource);
                            }catch(Exception ex){
                                
                            }
                        }
                        if(xaSess != null){
                            try{
                                xaSess.close();
                            }catch(Exception ex){
                                
                            }
                        }
                        if(xaConn != null){
                            try{
                                xaConn.close();
                            }catch(Exception ex){
                                
                            }
                        }
                    }                   
                    if(ok){
                        clusterReceiver.setEnableLocalTran(false);
                        clusterReceiver.setConn(xaConn);
                        clusterReceiver.setSess(xaSess);
                        clusterReceiver.setConsumer(consumer);
                        // Set again on rebuild because the receiver object is kept while its
                        // session, and so its XAResource, is new.
                        clusterReceiver.setClusterXAResource(clusterXAResource);
                        clusterReceiver.setStatus(2);
                        if(clusterReceiver.getInternalToggled()){
                            clusterReceiver.setInternalListener(receiveQueue);
                        } else if(messageListener != null){
                            clusterReceiver.setListener(messageListener);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Counterpart of reconnectXA for transacted sessions: the flow is the same, but registration
     * and removal go through localXAManager.
     */
    private void reconnectLocalXA() throws JMSException{
        List curRecordIds = recordIds.getCloned();
        for (int i = 0; i < curRecordIds.size(); i++) {
            int connRecordId = (Integer) curRecordIds.get(i);
            ConnectionRecordContainer recordContainer = connectionRecovery.get(connRecordId);
            String address = recordContainer.getFactoryRecord().getRemoteAddress();
            ClusterReceiver clusterReceiver = receivers.get(connRecordId);
            if(clusterReceiver == null){
                XAConnection xaConn = null;
                XASession xaSess = null;
                XAResource xaResource = null;
                MessageConsumer consumer = null;
                boolean ok = false;
                try{
                    XAQueueConnectionFactory factory = new XAQueueConnectionFactory();
                    factory.setProperty("tmqiAddressList", address);
                    
                    ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                    xaConn = factory.createXAConnection();
                    xaSess = xaConn.createXASession();
                    xaResource = xaSess.getXAResource();
                    localXAManager.addXAResource(xaResource);
                    consumer = xaSess.createConsumer(destination, messageSelector, noLocal);
                    ok = true;
                }catch(JMSException e){
                    if(xaResource != null){
                        try{
                            localXAManager.removeXAResource(xaResource);
                        }catch(Exception ex){
                            
                        }
                    }
                    if(xaSess != null){
                        try{
                            xaSess.close();
                        }catch(Exception ex){
                            
                        }
                    }
                    if(xaConn != null){
                        try{
                            xaConn.close();
                        }catch(Exception ex){
                            
                        }
                    }
                }
                if(ok){
                    clusterReceiver = new ClusterReceiver(connRecordId);
                    clusterReceiver.setEnableLocalTran(false);
                    clusterReceiver.setConn(xaConn);
                    clusterReceiver.setSess(xaSess);
                    clusterReceiver.setConsumer(consumer);
                    clusterReceiver.setLocalXAResource(localXAManager);
                    clusterReceiver.setStatus(2);
                    receivers.put(connRecordId, clusterReceiver);
                    if(clusterReceiver.getInternalToggled()){
                        clusterReceiver.setInternalListener(receiveQueue);
                    } else if(messageListener != null) {
                        clusterReceiver.setListener(messageListener);
                    }
                }
            } else {
                int status = clusterReceiver.getStatus();
                // only a receiver in status 0 is rebuilt
                if(status == 0){
                    XAConnection xaConn = null;
                    XASession xaSess = null;
                    XAResource xaResource = null;
                    MessageConsumer consumer = null;
                    boolean ok = false;
                    try{
                        XAQueueConnectionFactory factory = new XAQueueConnectionFactory();
                        factory.setProperty("tmqiAddressList", address);

                        ClusterUtils.setFactoryProperties(factory, recordContainer.getFactoryRecord());

                        xaConn = factory.createXAConnection();
                        xaSess = xaConn.createXASession();
                        xaResource = xaSess.getXAResource();
                        localXAManager.addXAResource(xaResource);
                        consumer = xaSess.createConsumer(destination, messageSelector, noLocal);
                        ok = true;
                    }catch(JMSException e){
                        if(xaResource != null){
                            try{
                                localXAManager.removeXAResource(xaResource);
                            }catch(Exception ex){
                                
                            }
                        }
                        if(xaSess != null){
                            try{
                                xaSess.close();
                            }catch(Exception ex){
                                
                            }
                        }
                        if(xaConn != null){
                            try{
                                xaConn.close();
                            }catch(Exception ex){
                                
                            }
                        }
                    }                   
                    if(ok){
                        clusterReceiver.setEnableLocalTran(false);
                        clusterReceiver.setConn(xaConn);
                        clusterReceiver.setSess(xaSess);
                        clusterReceiver.setConsumer(consumer);
                        clusterReceiver.setLocalXAResource(localXAManager);
                        clusterReceiver.setStatus(2);
                        if(clusterReceiver.getInternalToggled()){
                            clusterReceiver.setInternalListener(receiveQueue);
                        } else if(messageListener != null){
                            clusterReceiver.setListener(messageListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first call does anything: it sets isClosed under a lock, and later calls return at
     * once. It then closes each receiver found under the known record ids, empties the map, and
     * queues at most one placeholder per record id.
     */
    @Override
    public void close() throws JMSException {
        synchronized(isClosed) {
            if(isClosed)
                return;
            isClosed = true;
        }

        // Walks record ids rather than the receivers map, so the list being iterated does not
        // change while receivers are closed.
        List curRecordIds = recordIds.getCloned();
        for(int i = 0; i < curRecordIds.size(); i++){
            ClusterReceiver temp = receivers.get(curRecordIds.get(i));
            if(temp!=null){
                temp.close();
            }
        }
        // After this the listener helpers find no receivers to act on.
        receivers.clear();                
        
        // wake up blocked receive calls
        for(int i = 0; i < curRecordIds.size(); i++) {
            // Each placeholder is a plain Object, which the receive methods neither return nor
            // treat as a message. A woken receive loops, sees isClosed and throws, while
            // receive(timeout) returns null. Each offer waits at most one second, and none is made
            // while the queue is full. Example: three record ids and an empty queue give three
            // placeholders, enough to wake three blocked callers.
            try {
                if(receiveQueue.remainingCapacity() > 0)
                    receiveQueue.offer(new Object(), 1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                //ignore
            }
        }
    }

    /**
     * Returns the selector as passed to the constructor, possibly null.
     */
    public String getMessageSelector() throws JMSException {
        return this.messageSelector;
    }

    /**
     * Blocking receive. On first use it switches every receiver to feed receiveQueue, then takes
     * the next item. For a ClusterMessage wrapper, alarm is called after its payload is read and
     * the payload is returned; a bare Message is returned as is. Any other object is a close
     * placeholder, so the loop repeats and the isClosed check throws.
     */
    @Override
    public Message receive() throws JMSException {
        Message msg = null;
        Object obj = null;
        Message ret = null;
        
        while(true){
            if(isClosed) {
                throw new JMSException("ClusterMessageConsumer has been closed");
            }
            try {
                // Installs the internal listeners only while toggled is false, then records that
                // they are set.
                synchronized(toggled) {
                    if(!toggled) {
                        setInternalListener();
                        toggled = true;
                    }
                }
                // Blocks with no time limit; close releases it by queueing a placeholder.
                obj = receiveQueue.take();
                if(obj instanceof ClusterMessage){
                    ClusterMessage message = (ClusterMessage)obj;
                    ret = message.getMsg();
                    message.alarm();
                    return ret;
                } else if(obj instanceof Message){
                    msg = (Message)obj;
                    return msg;
                }
            }catch(Exception e) {
                throw new JMSException(e.getMessage());
            }
        }
    }

    /**
     * Non-blocking receive with two sources. If receiveQueue already holds items, the next one is
     * handled as in receive, and a placeholder makes the loop repeat and throw once closed. If the
     * queue is empty, internal listeners are switched off and a receiver chosen by
     * ClusterReceiverStrategy is read directly through its own receiveNoWait.
     */
    @Override
    public Message receiveNoWait() throws JMSException {
        Message msg = null;
        Object obj = null;
        Message ret = null;

        while(true){
            if (isClosed) {
                throw new JMSException("ClusterMessageConsumer has been closed");
            }

            try {
                // Items buffered by earlier blocking receives are drained before any receiver is
                // read directly.
                if(receiveQueue.size() > 0) {
                    obj = receiveQueue.poll();
                    if(obj instanceof ClusterMessage){
                        ClusterMessage message = (ClusterMessage)obj;
                        ret = message.getMsg();
                        message.alarm();
                        return ret;
                    } else if(obj instanceof Message){
                        msg = (Message)obj;
                        return msg;
                    }
                } else {
                    synchronized (toggled) {
                        if (toggled) {
                            // Receivers are taken out of internal mode before being read directly;
                            // the next blocking receive switches them back.
                            resetListener();                    
                            toggled = false;
                        }
                    }

                    ClusterReceiver temp = null;
                    int retryTimes = 0;
                    int retryLimit = 0;

                    do {
                        // The strategy is asked at most twice. If both calls return null, no
                        // receiver is available and the method returns null.
                        for (int i = 0; i < 2; i++) {
                            temp = ClusterReceiverStrategy.getAvailableClusterReceiver(recordIds, receivers);
                            if (temp != null) {
                                break;
                            }
                        }
                        if (temp == null) {
                            return null;
                        }

                        ret = temp.receiveNoWait();
                        if (ret == null) {
                            retryTimes++;
                            // The retry limit is fixed at the first empty read, from the
                            // strategy's count of available receivers. Example: three available
                            // receivers that are all empty give retryTimes 1, 2 and 3, and the
                            // loop ends with null after three reads; a count of 0 or 1 ends it
                            // after the first read.
                            if(retryTimes == 1){
                                retryLimit = ClusterReceiverStrategy.getAvailableClusterReceiverNum(recordIds, receivers);
                            }
                        } else {
                            return ret;
                        }
                    } while (retryTimes < retryLimit);
                    // Reached only when every read returned null.
                    return ret;
                }
            } catch (Exception e) {
                throw new JMSException(e.getMessage());
            }
        }
    }

    /**
     * Timed receive. A timeout of 0 waits without limit as receive does, a negative timeout is
     * rejected, and a positive one polls receiveQueue for up to that many milliseconds. Example:
     * receive(500) with nothing arriving returns null after about 500 ms. Unlike receive, a close
     * placeholder taken here yields null, not an exception.
     */
    @Override
    public Message receive(long timeout) throws JMSException {
        Message msg = null;
        Object obj = null;
        
        if(isClosed) {
            throw new JMSException("ClusterMessageConsumer has been closed");
        }
        if(timeout == 0) {
            return receive();
        } else if(timeout < 0) {
            throw new JMSException("timeout value " + timeout + " is invalid");
        } else {
            try {
                synchronized (toggled) {
                    if(!toggled) {
                        setInternalListener();
                        toggled = true;
                    }
                }
                obj = receiveQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if(obj instanceof ClusterMessage){
                    ClusterMessage message = (ClusterMessage)obj;
                    msg = message.getMsg();
                    message.alarm();
                    return msg;
                } else if(obj instanceof Message){
                    msg = (Message)obj;
                    return msg;
                }
                return null;
            }catch(Exception e) {
                throw new JMSException(e.getMessage());
            }
        }
    }
    /**
     * Returns the listener last set, or null.
     */
    @Override
    public MessageListener getMessageListener() throws JMSException {
        return messageListener;
    }
    /**
     * Clears toggled so the next blocking receive reinstalls the internal listeners. It then gives
     * the listener to every current receiver and stores it for receivers built by later reconnect
     * passes. Passing null hands null to each receiver and clears the stored listener.
     */
    @Override
    public void setMessageListener(MessageListener listener) throws JMSException {
        synchronized (toggled) {
            if(toggled) {
                toggled = false;
            }
        }
        setExternalListener(listener);
        this.messageListener = listener;        
    }
    
    /**
     * The destination given to the constructor; every consumer this class creates reads from it.
     */
    public Destination getDestination(){
        return destination;
    }
    
    /**
     * Reconnect loop, run on the thread that setup starts. Each pass takes the same branch the
     * constructor used, so receivers are rebuilt with the same connection type. It then waits
     * reconnectInterval seconds in 3-second steps, checking isClosed around every step, so close
     * ends the thread within about one step after any pass in progress.
     */
    public void run() {
        while(!isClosed) {
            try {
                if(clusterSession.getTransacted()){
                    reconnectLocalXA();
                } else if(clusterSession.isXATransaction()){
                    reconnectXA();
                } else {
                    reconnect();
                }
            }catch (JMSException e) {
                // A failed pass is only printed; the loop keeps running and tries again after the
                // wait.
                e.printStackTrace();
            }
            // remaining wait time in seconds
            int count = reconnectInterval;
            // Example: with 30 seconds, count goes 27, 24, down to 0, so a pass runs every ten
            // sleeps, about 30 s. An interval of 4 gives 1 then -2, i.e. two sleeps, and an
            // interval of 0 or less still sleeps once. An interrupt ends the wait early and the
            // next pass starts at once.
            try{
                while(!isClosed){
                    Thread.currentThread();
                    Thread.sleep(SLEEP_INTERVAL);
                    count -= SLEEP_INTERVAL / 1000;
                    if(count <= 0) {
                        break;
                    }
                }                    
            }catch(InterruptedException ie) {
                //ignore
            }
        }
    }    
}
