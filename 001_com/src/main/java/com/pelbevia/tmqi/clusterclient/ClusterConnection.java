/*
 * Keeps one JMS connection to a cluster queue, builds a pool of producer threads and consumers on
 * it, and rebuilds all of them on a background thread when the connection reports an error. The
 * owning ClusterConnectionFactory and its ClusterQueueSupport supply the connection factory,
 * queue, session count, selector, listener and start flag, and producers are registered back into
 * that support. A four-value state held under mLock lets close() and the reconnect loop
 * coordinate, and every state change wakes all waiters on mLock. The expected order is
 * createConnection, then createProducers and createConsumers, then start.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class ClusterConnection implements ExceptionListener {
	Logger logger = LoggerFactory.getLogger(ClusterConnection.class);
    /** 初始状态 */
    public static final int DISCONNECTED = 0;
    /** 连接中 */
    public static final int CONNECTING = 1;
    /** 已连接 */
    public static final int CONNECTED = 2;
    /** 关闭连接中 */
    public static final int DISCONNECTING = 3;
    /**
     * Monitor guarding mState, isClosed and isReconnecting; both close() and the reconnect wait
     * loop block on it and are woken by setState.
     */
    private Object mLock = new Object();
    private int mState = DISCONNECTED;

    private Connection connection;
    /**
     * 生产者线程
     */
    private List producers;
    /**
     * 消息者
     */
    private List consumers;
    private ClusterConnectionFactory connectionFactory;
    private ClusterQueueSupport clusterQueueSupport;
    /** 连接号 */
    private int num;
    /**
     * Set by close() when it finds a reconnect in progress or is told the owner is exiting;
     * nothing in this class clears it, so once true the reconnect loop gives up.
     */
    private boolean isClosed;
    /**
     * True while a reconnect thread runs, so repeated exceptions do not start a second one.
     */
    private boolean isReconnecting;

    public ClusterConnection(ClusterConnectionFactory factory, int num) throws JMSException {
        this.connectionFactory = factory;
        this.num = num;
        this.clusterQueueSupport = factory.getClusterQueueSupport();

    }

    /**
     * 创建连接
     * @throws JMSException
     */
    protected void createConnection() throws JMSException {
        connection = connectionFactory.getConnectionFactory().createConnection();
        // Registers this object both with the JMS connection and, through an adapter, with the
        // queue support, so failures from either side reach handleException.
        connection.setExceptionListener(this);
        ClusterQueueExceptionListener clusterQueueExceptionListener = new ClusterExceptionListenerAdapter(this);
        clusterQueueSupport.setExceptionListener(this, clusterQueueExceptionListener);
        // Producers and consumers check for CONNECTED, so the state must be set here before they
        // are created.
        setState(CONNECTED);

    }

    

    /**
     * 创建生产者
     * @throws JMSException
     */
    protected void createProducers() throws JMSException {

        synchronized (mLock) {
            if (mState != CONNECTED) {
                return;
            }
        }
        // One session, and so one producer thread, per configured session; with a session count of
        // 3, three ProducerThreads are created and producerSize grows by 3.
        int sessionNum = connectionFactory.getClusterQueueSupport().getSessionNum();
        producers = new ArrayList(sessionNum);
        for (int i = 0; i < sessionNum; i++) {
            Session session = connection.createSession(false, 0);
            MessageProducer producer = session.createProducer(connectionFactory.getClusterQueueSupport().
                                                              getQueue().getQueue());
            ProducerThread thread = new ProducerThread(this, producer, session, clusterQueueSupport);
            producers.add(thread);
            logger.trace("Add send thread: " + connection + " " + producer);
            // The support keeps its own list of producers; closeProducers removes each thread from
            // it again.
            clusterQueueSupport.addProducer(thread);
            clusterQueueSupport.producerSize.addAndGet(1);
            }

    }

    /**
     * 创建消息者
     * @throws JMSException
     */

    protected void createConsumers() throws JMSException {
        // Returns quietly unless connected, which leaves consumers unchanged.
        synchronized (mLock) {
            if (mState != CONNECTED) {
                return;
            }
        }
    	int sessionNum = connectionFactory.getClusterQueueSupport().getSessionNum();
        consumers = new ArrayList(sessionNum);
        MessageConsumer realConsumer;
        for (int i = 0; i < sessionNum; i++) {
            Session session = connection.createSession(false, 0);
            String selector = connectionFactory.getClusterQueueSupport().getClusterQueueConsumer().getSelector();
            try {
                if (selector != null) {
                    realConsumer = session.createConsumer(connectionFactory.getClusterQueueSupport().getQueue().
                                                          getQueue(), selector);
                } else {
                    realConsumer = session.createConsumer(connectionFactory.getClusterQueueSupport().getQueue().
                                                          getQueue());
                }


                ConsumerObject consumer = new ConsumerObject(realConsumer, session);

                consumers.add(consumer);

            } catch (JMSException e) {
                logger.trace("exception:",e);
                session.close();
                throw e;
            }
        }


    }

    /**
     * Both start and stop do nothing before a connection exists.
     */
    protected void start() throws JMSException {
    	if(connection != null){
    		 connection.start();
    	}

    }

    protected void stop() throws JMSException {
    	if(connection != null){
    		connection.stop();
    	}

    }

    public ClusterConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public ClusterQueueSupport getClusterQueueSupport(){
        return clusterQueueSupport;
    }


    /**
     * Applies the support's current listener to every consumer built so far; it does nothing if no
     * consumers were created.
     */
    public void setMessageListener() throws JMSException{
    	if (consumers != null) {
	        for (int i = 0; i < consumers.size(); i++) {
	            ConsumerObject consumer = (ConsumerObject) consumers.get(i);
	            consumer.setMessageListener(connectionFactory.getClusterQueueSupport().getClusterQueueConsumer().getMessageListener());
	        }
    	}
    }

    protected int getNum() {
        return num;
    }

    public void onException(JMSException ex) {
    	logger.debug("handleException {}",connection);
        handleException(ex);
    }

    /**
     * 异常处理
     * @param ex
     */
    protected void handleException(JMSException ex) {
        // Only the first exception starts a reconnect; later ones are dropped until the running
        // thread clears the flag in its finally block.
        synchronized (mLock) {
            if (isReconnecting) {
                return;
            }
            isReconnecting = true;
        }
        // Passing false tears down producers, consumers and the connection without marking the
        // object as closed, so the reconnect loop can still run.
        close(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    tryConnectUntilSuccess();
                } finally {
                    synchronized (mLock) {
                        isReconnecting = false;
                    }
                }
            }
        }, "Reconnect Thread").start();
    }

    /**
     * 重连接
     */
    protected void tryConnectUntilSuccess() {

        int state;
        synchronized (mLock) {
            state = mState;
        }
        // After close(false) the state is left at DISCONNECTING; moving to CONNECTING means a
        // later close() call marks isClosed and waits instead of closing resources itself.
        if (state == DISCONNECTING) {

            setState(CONNECTING);
        }
        int attempt = 0;
        // Seconds to wait before each attempt: the first five attempts wait 5 seconds and every
        // later one waits 10, because attempt indexes dts and sticks at the last entry.
        int[] dts = new int[] {
                5, 5, 5, 5, 10
        };
        int dt = dts[0];
        while (true) {
            synchronized (mLock) {
            	logger.trace("Status:" + mState + "isClosed : " + isClosed);
            	if (isClosed) {
                    setState(DISCONNECTED);

                    return;
                }
            }
            setState(CONNECTING);

            logger.trace("after conn Status:" + mState);
            try {

                synchronized (mLock) {

                    
                    // Waits up to one second per round, so a close() that sets isClosed is noticed
                    // within about a second, or sooner when setState wakes the lock.
                    for (int i = 0; i < dt && !isClosed; i++) {
                        mLock.wait(1000);
                    }
                    logger.trace("Status:" + mState + "isClosed : " + isClosed);
                    if(isClosed){
                    	 setState(DISCONNECTED);

                         return;
                    }
                }
                //连接，创建生产者和消费者
                createConnection();
                // Producers are created before consumers, and the connection is started only if
                // the support says it was started before.
                createProducersAndConsumersStartConnectionIfNeeded();
                setState(CONNECTED);
                boolean closedMeanwhile;
                synchronized (mLock) {
                    closedMeanwhile = isClosed;
                }
                // A close() that arrived during the attempt has been waiting on mLock; closing
                // everything and setting DISCONNECTED releases it.
                if (closedMeanwhile) {
                    closeProducers();
                    closeConsumers();
                    closeConnections();
                    setState(DISCONNECTED);
                }
                break;
            } catch (Exception e) {
                logger.trace("exception:",e);
                // Only the connection is closed after a failed attempt; the next pass replaces the
                // producer and consumer lists.
                if (connection != null) {
                    closeConnections();
                }

                // Example: after the fifth failure attempt is 4, so dt becomes dts[4] = 10; from
                // then on attempt is at least 5 and dt stays 10.
                dt = attempt < dts.length ? dts[attempt] : dts[dts.length - 1];
                attempt++;
            }
        }

    }

    private void createProducersAndConsumersStartConnectionIfNeeded()
            throws JMSException {
        // Either side may be absent, so a connection can carry producers only, consumers only, or
        // both.
        if (clusterQueueSupport.getClusterQueueProdcuer() != null) {

            createProducers();
        }
        if (clusterQueueSupport.getClusterQueueConsumer() != null) {
            createConsumers();

            // A listener is reattached only if one was set before, so consumers rebuilt by a
            // reconnect keep their earlier behaviour.
            if (clusterQueueSupport.isListenerSetted()) {
                setMessageListener();
            }
        }

        if (clusterQueueSupport.isConnectionStarted()) {
            connection.start();
        }

    }

    /**
     * Every change calls notifyAll, which is what ends the waits in close() and in the reconnect
     * delay.
     */
    private void setState(int state) {
        synchronized (mLock) {
            mState = state;
            mLock.notifyAll();
        }

    }

    public List getProducers() {
        return producers;
    }

    public List getConsumers() {
        return consumers;
    }

    /**
     * isExited true marks the object permanently closed so no reconnect follows; false is used by
     * handleException before it reconnects.
     */
    protected void close(boolean isExited) {
        synchronized (mLock) {
            // Loops until the state allows a decision: DISCONNECTED or already closed returns at
            // once, DISCONNECTING waits for the change, and only CONNECTED falls through to
            // tear-down.
            do {
                try {
                    if (isClosed) {
                        return;
                    }
                    logger.trace("close status " + mState + "isClosed :" + isClosed);
                    if(mState == DISCONNECTED){
                    	return;
                    }else if(mState == CONNECTING ){
                    	// While a reconnect is in progress this only flags the close and waits; on
                    	// waking, the isClosed check returns, and the reconnect loop does the
                    	// tear-down.
                    	isClosed = true;
                        mLock.wait();
                        continue;

                    } else if(mState != CONNECTED ) {
                    	if(mState == DISCONNECTING){
                    		mLock.wait();
                    	}
                    	continue;
                    }
                    // Switching to DISCONNECTING inside the lock keeps a second close() from
                    // tearing down the same resources at the same time.
                    setState(DISCONNECTING);
                    break;
                } catch (InterruptedException ex) {
                    logger.trace("exception:",ex);
                }

            } while (true);
        }
        if (isExited) {
            isClosed = true;
        }

        // Producers are closed before consumers and the connection, so producer threads stop
        // before their sessions go away.
        closeProducers();
        closeConsumers();
        closeConnections();

    }

    /**
     * A failure while closing is only logged, so tear-down always continues.
     */
    private void closeConnections() {
       
            try {
                connection.close();
            } catch (JMSException e) {
                logger.trace("exception:",e);
            }
        }

    protected void closeConsumers() {
        if (consumers != null) {
            for (int i = 0; i < consumers.size(); i++) {
                ConsumerObject consumer = (ConsumerObject) consumers.get(i);
                try {
                    consumer.close();
                } catch (JMSException e) {
                    logger.trace("exception:",e);
                }
            }
        }
    }
    protected void closeProducers() {
        if (producers != null) {
            int length = producers.size();
            ProducerThread pt=null;
            for (int i = 0; i < length; i++) {

                pt = (ProducerThread)producers.get(i);
                // Each thread is removed from the support before it is closed.
                clusterQueueSupport.removeProducer(pt);
                pt.close();
            }
        }

    }


    public String toString() {
        return ((ConnectionImpl)connection).getLastContactedBrokerAddress();
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        ClusterConnection clusterConn = (ClusterConnection) obj;
        // Equality uses the number, factory and queue support only; the live JMS connection plays
        // no part.
        return ((this.num == clusterConn.getNum())
                && ((this.connectionFactory == clusterConn.getConnectionFactory())
                    || ((this.connectionFactory != null)
                    && this.connectionFactory.equals(
                        clusterConn.getConnectionFactory())))
                && ((this.clusterQueueSupport == clusterConn.getClusterQueueSupport())
                    || ((this.clusterQueueSupport != null)
                    && (this.clusterQueueSupport.equals(
                        clusterConn.getClusterQueueSupport())))));
		
	}
	/**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        int result = 1;
        // Example: num 2 with a null factory and support gives 31 + 2 = 33.
        result = 31 * result
                 + this.num
                 + ((this.connectionFactory == null) ? 0 : this.connectionFactory.hashCode())
                 + ((this.clusterQueueSupport == null) ? 0 : this.clusterQueueSupport.hashCode());

        return result;
    }
    
}
