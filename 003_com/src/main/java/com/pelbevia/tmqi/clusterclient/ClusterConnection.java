/*
 * Keeps one JMS connection to the cluster queue, with its per-session producers and consumers, and
 * rebuilds them after a connection failure. The state in mState (disconnected, connecting,
 * connected, disconnecting) is guarded by mLock and coordinates a caller's close with a background
 * reconnect thread. Every state change notifies waiters on mLock. Setup runs createConnection
 * first, which moves to CONNECTED, then createProducers and createConsumers, which do nothing in
 * any other state. A provider exception closes everything and starts a thread that retries with
 * growing delays until it reconnects or isClosed is set.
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

public class ClusterConnection implements ExceptionListener{
	Logger logger = LoggerFactory.getLogger(ClusterConnection.class);
	public static final int DISCONNECTED = 0;

	public static final int CONNECTING = 1;

	public static final int CONNECTED = 2;

	public static final int DISCONNECTING = 3;

	/**
	 * Monitor for mState and isClosed; close and the reconnect loop wait on it, and setState wakes
	 * them.
	 */
	private Object mLock = new Object();

	private int mState = DISCONNECTED;

	private Connection connection;
	
	private List producers;
	
	private List consumers;
	private ClusterConnectionFactory connectionFactory;
	private ClusterQueueSupport clusterQueueSupport;
	private int num;
	/**
	 * Set by close while a reconnect is connecting; the reconnect loop checks it before and after
	 * each wait and stops when it is set.
	 */
	private boolean isClosed;

	public ClusterConnection(ClusterConnectionFactory factory,int num) throws JMSException {
		this.connectionFactory = factory;
		this.num = num;
		this.clusterQueueSupport = factory.getClusterQueueSupport();
	}
	
	protected void createConnection() throws JMSException{
		connection = connectionFactory.getConnectionFactory().createConnection();
		// Registering this object routes provider failures to onException, which starts
		// reconnection.
		connection.setExceptionListener(this);
		ClusterQueueExceptionListener clusterQueueExceptionListener =  new ClusterExceptionListenerAdapter(this);
		clusterQueueSupport.setExceptionListener(clusterQueueExceptionListener);
		// Must come before createProducers and createConsumers, which return early unless the
		// state is CONNECTED.
		setState(CONNECTED);
	}
	
	protected void createProducers() throws JMSException {
		synchronized (mLock) {
			if (mState != CONNECTED)
				return;
		}
		int sessionNum = connectionFactory.getClusterQueueSupport().getSessionNum();
		producers = new ArrayList(sessionNum);
		// One non-transacted session per configured session count, each with its own producer
		// wrapped in a ProducerThread. The thread is registered with the shared support object,
		// whose producerSize counter grows by one per producer.
		for(int i = 0; i < sessionNum; i++){
			Session session =connection.createSession(false, 0);
			MessageProducer plainProducer = session.createProducer(connectionFactory.getClusterQueueSupport().getQueue().getQueue());
			ProducerThread thread = new ProducerThread(this,plainProducer,session,clusterQueueSupport);
			producers.add(thread);
			logger.trace("Add send thread: " + connection + " " + plainProducer);
			clusterQueueSupport.addProducer(thread);
			clusterQueueSupport.producerSize.addAndGet(1);
		}
	}

	protected void createConsumers() throws JMSException {
		synchronized (mLock) {
			if (mState != CONNECTED)
				return;
		}
		int sessionNum = connectionFactory.getClusterQueueSupport().getSessionNum();
		consumers = new ArrayList(sessionNum);
		for(int i = 0; i < sessionNum; i++){
			Session session =connection.createSession(false, 0);
			MessageConsumer plainConsumer;
			String selector =connectionFactory.getClusterQueueSupport().getClusterQueueConsumer().getSelector();
			try{
				if(selector != null)
					plainConsumer = session.createConsumer(connectionFactory.getClusterQueueSupport().getQueue().getQueue(), selector);
				else
					plainConsumer = session.createConsumer(connectionFactory.getClusterQueueSupport().getQueue().getQueue());
				ConsumerObject consumer = new ConsumerObject(plainConsumer,session);
				consumers.add(consumer);
			}catch (JMSException e) {
				logger.trace("exception:", e);
				// Only the session whose consumer failed is closed here; consumers already added
				// stay in the list, and the exception goes to the caller.
				session.close();
				throw e;
			}
		}
	}

	protected void start() throws JMSException {
		// Does nothing before the first createConnection.
		if(connection != null)
			connection.start();
	}
	protected void stop() throws JMSException {
		if(connection != null)
			connection.stop();
	}	
	
	public ClusterConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
	
	/**
	 * Gives every created consumer the cluster consumer's listener; does nothing if no consumers
	 * exist yet.
	 */
	public void setMessageListener() throws JMSException {	
		if(consumers != null)
		for(int i = 0; i < consumers.size(); i++){
			ConsumerObject consumer = (ConsumerObject)consumers.get(i);
			consumer.setMessageListener(connectionFactory.getClusterQueueSupport().getClusterQueueConsumer().getMessageListener());
		}
	}

	protected int getNum() {
		return num;
	}
	
	public void onException(JMSException ex) {
		logger.debug("handleException {}", connection);
		handleException(ex);
	}

	/**
	 * Teardown runs synchronously, then reconnection runs on a separate thread so the provider's
	 * callback is not held by the retry waits.
	 */
	protected void handleException(JMSException ex) {
		close();

		new Thread(new Runnable() {
			public void run() {
				tryConnectUntilSuccess();
			}
		}, "Reconnect Thread").start();

	}
	
	protected void tryConnectUntilSuccess() {
		int curStatus;
		synchronized (mLock) {
			curStatus = mState;
		}
		if (curStatus == DISCONNECTING) {
			setState(CONNECTING);
		}
		// Delays are in seconds. The first wait is 5 s. After failure n (counting from 0) the next
		// wait is dts[n], so failures 0 to 3 give 5 s, failure 4 gives 10 s, and every later
		// failure stays at 10 s.
		int[] dts = { 5, 5, 5, 5, 10 };
		int attempt = 0;
		int dt = dts[0];
		while (true) {
		
			// Check if client wanted to close the connection completely
			synchronized (mLock) {	
				logger.trace("Status:"+mState+"isClosed : "+ isClosed);
				if (isClosed) {
					setState(DISCONNECTED);
					return;
				}
			}
			
			// Set connection state to CONNECTING
			setState(CONNECTING);
			logger.trace("after conn Status:"+mState);
			// Wait before connecting
			try {
				synchronized (mLock) {
					// The timed wait releases mLock so close can run; any setState call wakes it,
					// so the pause can end before dt seconds.
					mLock.wait(dt * 1000);
					logger.trace("Status:"+mState+"isClosed : "+ isClosed);
					// Check if client wanted to close the connection while
					// waiting
					if (isClosed) {
						setState(DISCONNECTED);
						return;
					}
				}
 
				createConnection();
				try {
					createProducersAndConsumersStartConnectionIfNeeded();
				} catch (Exception e) {
					// A partial setup is torn down before rethrowing, so the next attempt starts
					// again with a new connection.
					closeProducers();
					closeConsumers();
					closeConnections();
					throw e;
				}
				setState(CONNECTED);

				return;
			} catch (Exception e) {
				logger.trace("exception:", e);
				// Problem while reconnecting: pick the next back-off delay
				if (attempt < dts.length) {
					dt = dts[attempt];
				} else {
					dt = dts[dts.length - 1];
				}
				attempt++;
			}
		}
	}
	
	private void createProducersAndConsumersStartConnectionIfNeeded()
			throws JMSException {
		// Only the roles the support object has are rebuilt; the message listener and the started
		// state are restored only if they were set before.
		if (clusterQueueSupport.getClusterQueueProdcuer() != null)
			createProducers();
		if (clusterQueueSupport.getClusterQueueConsumer() != null) {
			createConsumers();
			if (clusterQueueSupport.isListenerSetted()) {
				setMessageListener();
			}
		}
		if (clusterQueueSupport.isConnectionStarted()) {
			connection.start();
		}
	}

	private void setState(int s) {
		synchronized (mLock) {
			mState = s;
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
     * Loops under mLock until it can act. It returns if already disconnected, or if closed and not
     * connected. While connecting, it marks isClosed and waits until the reconnect thread gives up
     * or finishes. While disconnecting, it waits for that to end. Only CONNECTED breaks out, and
     * resources are then released outside the lock. An interrupt is logged and the loop goes on.
     */
    protected void close(){
    	while(true){
    		
			synchronized (mLock) {
				try {
					if (isClosed && mState != CONNECTED) {
						return;
					}
					logger.trace("close status "+mState+"isClosed :"+isClosed);

					if (mState == DISCONNECTED) {
						return;
					} else if (mState == CONNECTING) {
						isClosed = true;
						// 等待连接到tc,然后再关闭连接
						mLock.wait();
					} else if (mState == CONNECTED) {
						setState(DISCONNECTING);
						break;
					} else { // mState == DISCONNECTING

						// 等待直到状态处于DISCONNECTED或者CONNECTED
						mLock.wait();
					}
				} catch (InterruptedException e) {
					logger.trace("exception:", e);
				}
			}

		}

		closeProducers();
		closeConsumers();
		closeConnections();
		setState(DISCONNECTED);
	}

   

	/**
	 * Close errors are only logged, so the caller's remaining teardown steps still run.
	 */
	private void closeConnections() {
		try {
			connection.close();
		} catch (JMSException e) {
			logger.trace("exception:", e);
		}
		
	}
 
	protected void closeConsumers(){
		if(consumers != null)
		for(int i = 0; i < consumers.size(); i++){
			ConsumerObject consumer = (ConsumerObject)consumers.get(i);
			try {
				consumer.close();
			} catch (JMSException e) {
				logger.trace("exception:", e);
			}
		}
	}
	
	
	protected void closeProducers() {
		if(producers != null){
			ProducerThread pt;
			for(int i =0,length=producers.size();i<length;i++){
				pt = (ProducerThread)producers.get(i);
				clusterQueueSupport.removeProducer(pt);
				pt.close();
			}
		}

	}

	public String toString(){
		// Describes the connection by the last broker address its ConnectionImpl reports; the cast
		// requires that implementation class.
		return ((ConnectionImpl)connection).getLastContactedBrokerAddress();
	}
}
