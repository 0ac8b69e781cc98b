/*
 * Wraps each connection factory of a ClusterQueue in a ClusterConnectionFactory, keyed by the same
 * name in clusterFactories, and passes every lifecycle call (connect, start, stop, create
 * consumers or producers, set listener, close) on to all of them. Static lookups resolve the
 * ClusterQueue through JNDI, trying URLs in order until one succeeds. One producer and one
 * consumer are created lazily and shared. Idle producer threads wait in a blocking queue, and
 * sends run on a thread pool. The connectionStarted and listenerSetted flags record what has been
 * applied, so that DynamicLookupThread, which edits clusterFactories, can bring newly found
 * factories to the same state.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.backport.java.util.concurrent.BoundedPriorityBlockingQueue;
import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.backport.java.util.concurrent.LinkedBlockingQueue;
import com.pelbevia.backport.java.util.concurrent.ThreadFactory;
import com.pelbevia.backport.java.util.concurrent.ThreadPoolExecutor;
import com.pelbevia.backport.java.util.concurrent.TimeUnit;
import com.pelbevia.backport.java.util.concurrent.atomic.AtomicInteger;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.Queue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.CRC32;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ClusterQueueSupport {
	static Logger logger = LoggerFactory.getLogger(ClusterQueueSupport.class);
	protected Map clusterFactories;
	private ClusterQueue queue;
	private int sessionNum;
	private int connectionNum;
	private ClusterQueueProducer clusterQueueProdcuer;
	private ClusterQueueConsumer clusterQueueConsumer;
	protected boolean isClosed;
	/**消息缓冲区**/
	protected BoundedPriorityBlockingQueue recvMessagePriorityQueue = new BoundedPriorityBlockingQueue(10000, new Comparator() {
		
		 // Returns msg2 minus msg1, so higher JMS priority sorts first: priorities 9 and 4 give
		 // 4-9=-5, and the 9 is taken first. If reading a priority fails, the pair is treated as
		 // equal. The buffer holds at most 10000 messages.
		 public int compare(Object o1, Object o2) {
			 Message msg1 = (Message)o1;
			 Message msg2 = (Message)o2;
			 try {
				 return msg2.getJMSPriority()-msg1.getJMSPriority();
			 } catch (JMSException e) {
				 logger.trace("error ", e);
			 }
			return 0;
		}
	});
	/**
	 * Count of registered producer threads; isProducerThreadAllinQueue compares it with the number
	 * currently idle.
	 */
	protected AtomicInteger producerSize = new AtomicInteger();
		
	
	/**
	 * Pool settings for sExecutor; KEEP_ALIVE is in seconds because TimeUnit.SECONDS is passed
	 * with it.
	 */
	private static final int CORE_POOL_SIZE = 5; //核心池容量
	private static final int MAXIMUM_POOL_SIZE = 128; //最大池容量 
	private static final int KEEP_ALIVE = 10; //超过核心池的任务线程存活时间
	
	//克隆的生产者队列
	private LinkedBlockingQueue clusterProducers;
	/**
	 * Read by DynamicLookupThread so that a factory added after connectionStart is also started.
	 */
	private boolean connectionStarted;
	/**
	 * Read by DynamicLookupThread so that a factory added after setMessageListener also gets the
	 * listener.
	 */
	private boolean listenerSetted;
	private final BlockingQueue sWorkQueue = new LinkedBlockingQueue();
	/**
	 * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on, with a counter kept per support
	 * instance.
	 */
	private final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    private final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
    		CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
	/**
	 * Assigned only in startLookupThread; closeNotWait closes it when it is non-null.
	 */
	private DynamicLookupThread lookupThread;
	private boolean isConnectionCreated;
	private ClusterQueueExceptionListener exceptionListener;
	/** Exception listeners of the connections made on this support, by connection. */
	private Map exceptionListeners = new ConcurrentHashMap();

	/**
	 * Only builds the support. clusterFactories stays empty until createConnection runs, so start,
	 * producer and consumer calls made before it reach no broker.
	 */
	public static ClusterQueueSupport createSupport(ClusterQueue clusterQueue) throws NamingException, JMSException {
		ClusterQueueSupport support = new ClusterQueueSupport(clusterQueue);
		return support;
	}
	
	/**
	 * Builds the ClusterQueue directly from a queue name and a broker address list, without JNDI.
	 */
	public static ClusterQueueSupport createSupport(String queueName, String[] addressList) throws JMSException {
		ClusterQueue cq = new ClusterQueue();
		cq.setQueue(new Queue(queueName));
		cq.setBrokerConnectionFactories(addressList);
		return new ClusterQueueSupport(cq);
	}
	
	private ClusterQueueSupport(ClusterQueue clusterQueue) throws JMSException {
		this.queue = clusterQueue;
		this.clusterProducers = new LinkedBlockingQueue();
		this.clusterFactories = new ConcurrentHashMap();
	}
	
	private void startLookupThread() {
		lookupThread = new DynamicLookupThread(this.queue, this);
		new Thread(lookupThread, "LookupThread"+System.currentTimeMillis()).start();
	}
	
	/**
	 * For each name-to-factory entry, wraps the factory, stores it under the same key, then opens
	 * its connection. If one connection throws, factories stored earlier stay in the map and
	 * isConnectionCreated stays false.
	 */
	public void createConnection(int sessionNum, int connectionNum, int queueSize) throws JMSException {
		this.sessionNum = sessionNum;
		this.connectionNum = connectionNum;
		
		Iterator iter = queue.getNameFactoryObject().entrySet().iterator();
		
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			
			ClusterConnectionFactory factory = new ClusterConnectionFactory(this, (ConnectionFactory)val);
			this.clusterFactories.put(key, factory);
			factory.createConnection();
		}
		isConnectionCreated = true;
	}
	
	public void createConnection(int sessionNum, int connectionNum) throws JMSException {
		createConnection(sessionNum, connectionNum, 0);
	}
	
	/**
	 * Defaults to one session, one connection and 1000 for queueSize.
	 */
	public void createConnection() throws JMSException {
		createConnection(1, 1, 1000);
	}
	
	public int getConnectionNum() {
		return connectionNum;
	}
	
	/**
	 * Splits on commas only when the first comma is past index 0: "a,b" becomes ["a","b"], but
	 * ",a" is kept as one URL.
	 */
	public static ClusterQueue lookupClusterQueue(String jndiUrl, String queueName) throws NamingException {
		String[] urls;
		if (jndiUrl.indexOf(',') > 0) {
			urls = jndiUrl.split(",");
		} else {
			urls = new String[] {jndiUrl};
		}
		return ClusterQueueSupport.lookupClusterQueue(urls, queueName);
	}
	
	/**
	 * Sets up a JNDI context with the provider's context factory and the lookupMultiCluster flag.
	 * It records the URL and name on the result so that DynamicLookupThread can repeat the same
	 * lookup.
	 */
	private static ClusterQueue lookupClusterQueueByUrl(String jndiUrl, String queueName) throws NamingException {
		Properties pro = new Properties();
		pro.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
		pro.setProperty(Context.PROVIDER_URL, jndiUrl);
		pro.setProperty("lookupMultiCluster", "true");
		
		Context ctx = new InitialContext(pro);
		logger.info("Looking up cluster queue :[{}], url :[{}]", queueName, jndiUrl);
		ClusterQueue clusterQueue = (ClusterQueue)ctx.lookup(queueName);
		
		clusterQueue.setJndiUrl(jndiUrl);
		clusterQueue.setQueueName(queueName);
		
		return clusterQueue;
	}
	
	/**
	 * The first URL that resolves wins, and a NamingException moves on to the next. If urls is
	 * null or every URL fails, a NamingException is thrown. Other exceptions are not caught.
	 */
	public static ClusterQueue lookupClusterQueue(String[] urls, String queueName) throws NamingException {
		if (urls != null) {
			for (int i = 0, size = urls.length; i < size; i++) {
				try {
					return ClusterQueueSupport.lookupClusterQueueByUrl(urls[i], queueName);
				} catch(NamingException e) {
					continue;
				}
			}
		}
		throw new NamingException("Can't find out cluster queue name :[" + queueName + "] in all the jndi servers");
	}
	
	/**
	 * The flag lets factories added later by the lookup thread receive the listener too.
	 */
	protected void setMessageListener() throws JMSException {
		this.listenerSetted = true;
		
		Iterator iter = clusterFactories.values().iterator();
		
		while (iter.hasNext()) {
			ClusterConnectionFactory factory = (ClusterConnectionFactory) iter.next();
			factory.setMessageListener();
		}
	}
	
	/**
	 * The flag lets factories added later by the lookup thread be started too.
	 */
	public void connectionStart() throws JMSException {
		this.connectionStarted = true;
		Iterator iter = clusterFactories.values().iterator();
		
		while (iter.hasNext()) {
			ClusterConnectionFactory factory = (ClusterConnectionFactory) iter.next();
			factory.start();
		}
	}
	
	public void connectionStop() throws JMSException {
		this.connectionStarted = false;
		Iterator iter = clusterFactories.values().iterator();
		
		while (iter.hasNext()) {
			ClusterConnectionFactory factory = (ClusterConnectionFactory) iter.next();
			factory.stop();
		}
	}
	
	/**
	 * Lazily creates one producer. Later calls return the same instance.
	 */
	public ClusterQueueProducer createClusterQueueProducer() throws JMSException {
		if (this.clusterQueueProdcuer == null) {
			this.clusterQueueProdcuer = new ClusterQueueProducer(this);
		}
		
		return this.clusterQueueProdcuer;
	}
	
	public ClusterQueueConsumer createClusterQueueConsumer() throws JMSException {
		return createClusterQueueConsumer(null);
	}
	
	/**
	 * The selector applies only when the consumer is first created. Later calls, including the
	 * priority variant, which shares this field, return the existing consumer unchanged.
	 */
	public ClusterQueueConsumer createClusterQueueConsumer(String selector) throws JMSException {
		if (this.clusterQueueConsumer == null) {
			this.clusterQueueConsumer = new ClusterQueueConsumer(this, selector, false);
			this.clusterQueueConsumer.createConsumers();
		}
		
		return this.clusterQueueConsumer;
	}
	
	public ClusterQueueConsumer createClusterQueuePriorityConsumer() throws JMSException {
		return createClusterQueuePriorityConsumer(null);
	}
	
	/**
	 * Same as createClusterQueueConsumer but passes true for priority mode. Whichever of the two
	 * runs first decides the consumer's mode.
	 */
	public ClusterQueueConsumer createClusterQueuePriorityConsumer(String selector) throws JMSException {
		if (this.clusterQueueConsumer == null) {
			this.clusterQueueConsumer = new ClusterQueueConsumer(this, selector, true);
			this.clusterQueueConsumer.createConsumers(); 
		}
		
		return this.clusterQueueConsumer;
	}

	public ClusterQueue getQueue() {
		return queue;
	}
	
	public int getSessionNum() {
		return sessionNum;
	}
	
	public ClusterQueueProducer getClusterQueueProdcuer() {
		return clusterQueueProdcuer;
	}

	public ClusterQueueConsumer getClusterQueueConsumer() {
		return clusterQueueConsumer;
	}
	
	/**
	 * The isClosed guard makes repeat calls do nothing. shutdown rejects new sends but lets tasks
	 * already queued run. The order is producer, lookup thread, then every factory. The consumer
	 * is not closed here.
	 */
	public void closeNotWait() {  
		if (isClosed) return;
		this.isClosed = true;
		
		sExecutor.shutdown();
		
		if (this.clusterQueueProdcuer != null) {
			this.clusterQueueProdcuer.closeNotWait();
		}
		
		if (lookupThread != null) {
			lookupThread.close();
		}
		
		Iterator iter = clusterFactories.values().iterator();
		
		while (iter.hasNext()) {
			ClusterConnectionFactory factory = (ClusterConnectionFactory) iter.next();
			factory.close();
		}

		
	}
	
	/**
	 * Closes the producer and consumer first, which may block and throw InterruptedException, then
	 * calls closeNotWait. isClosed is set only inside closeNotWait, so an interrupted call can be
	 * retried.
	 */
	public void close() throws InterruptedException {
		if (isClosed) return;
		
		if (this.clusterQueueProdcuer != null) {
			this.clusterQueueProdcuer.close();
		}
		
		if (this.clusterQueueConsumer != null) {
			this.clusterQueueConsumer.close();
		}
		closeNotWait();
		
	}
	
	protected void addProducer(ProducerThread pt) {
		clusterProducers.add(pt);
	}
	
	protected void removeProducer(ProducerThread pt) {
		clusterProducers.remove(pt);
	}
	
	/**
	 * A negative timeout blocks until a producer thread is free. Otherwise it waits up to timeout
	 * ms and returns null if none becomes free; 0 only checks once.
	 */
	protected ProducerThread getProducerThread(long timeout) throws InterruptedException {
		ProducerThread thread;
		if (timeout < 0) {
			thread = (ProducerThread)clusterProducers.take();
		} else {
			thread = (ProducerThread)clusterProducers.poll(timeout, TimeUnit.MILLISECONDS);
		}
		return thread;
	}

	/**
	 * Once closeNotWait has shut the pool down, the standard executor rejects new commands.
	 */
	protected void executeSend(Runnable command) {
		sExecutor.execute(command);
	}
	
	/**
	 * Producer threads sitting in clusterProducers are the ones not currently sending.
	 */
	protected int getProducerThreadSizeNotWork() {
		return clusterProducers.size();
	}
	
	/**
	 * True when every registered producer thread is idle, e.g. producerSize 3 with 3 threads
	 * queued.
	 */
	protected boolean isProducerThreadAllinQueue() {
		return producerSize.get() == getProducerThreadSizeNotWork();
	}
	
	protected void createConsumers() throws JMSException {
		
		Iterator iter = clusterFactories.values().iterator();
		
		while (iter.hasNext()) {
			ClusterConnectionFactory factory = (ClusterConnectionFactory) iter.next();
			factory.createConsumers();
		}
	}
	
	protected void closeConsumers() {
		
		Iterator iter = clusterFactories.values().iterator();
		
		while (iter.hasNext()) {
			ClusterConnectionFactory factory = (ClusterConnectionFactory) iter.next();
			factory.closeConsumers();
		}
	}
	
	protected void createProducers() throws JMSException {
		Iterator iter = clusterFactories.values().iterator();
		
		while (iter.hasNext()) {
			ClusterConnectionFactory factory = (ClusterConnectionFactory) iter.next();
			factory.createProducers();
		}
		
	}

	protected boolean isConnectionStarted() {
		return connectionStarted;
	}

	protected boolean isListenerSetted() {
		return listenerSetted;
	}
	
	/**
	 * Returns the support-wide listener. The overload that takes a connection reads the
	 * per-connection map.
	 */
	public ClusterQueueExceptionListener getExceptionLinstener() {
		return this.exceptionListener;
	}
	
	public void setExceptionListener(ClusterQueueExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}
	
	public ClusterQueueExceptionListener getExceptionLinstener(Object connection) {
		return (ClusterQueueExceptionListener) exceptionListeners.get(connection);
	}
	
	public void setExceptionListener(Object connection, ClusterQueueExceptionListener exceptionListener) {
		exceptionListeners.put(connection, exceptionListener);
	}
	
	/**
	 * Demo: prints a CRC32 of the local address, looks up queue "cq1", sends byte payloads with
	 * random priorities, sets listeners, waits briefly, then closes everything in the finally
	 * block.
	 */
	public static void main(String[] argv) {
		ClusterQueueProducer producer = null;
		ClusterQueueConsumer consumer = null;
		ClusterQueueSupport support = null;
		try {
			 
			CRC32 crc = new CRC32();
            // The address text is copied into a zero-padded 48-byte buffer. Text longer than 48
            // bytes would throw from arraycopy, and the outer catch would handle it.
            byte[] ip = new byte[48];
            try{
                byte[] addr = InetAddress.getLocalHost()
                		.getHostAddress().getBytes();
                System.arraycopy(addr, 0, ip, 0, addr.length);
                crc.update(ip);
                System.out.println(Long.toHexString(crc.getValue()));
            }catch(UnknownHostException e){
                e.printStackTrace();
            }

			
			ClusterQueue clusterQueue = ClusterQueueSupport.lookupClusterQueue("tlq://localhost:10024", "cq1");
			
			support = ClusterQueueSupport.createSupport(clusterQueue);
			support.createConnection(1, 1, 1000);
			support.connectionStart();
			
			producer = support.createClusterQueueProducer();
			consumer = support.createClusterQueueConsumer();
			Random r=new Random();
			for (int i = 0; i < Integer.MAX_VALUE; i++) {
				// Each send uses a fresh Random seeded from r. nextInt(10) gives 0 to 9, the JMS
				// priority range.
				producer.send(new byte[] {0,1,2}, new Random(r.nextLong()).nextInt(10));
			}
			
			support.setExceptionListener(new ClusterQueueExceptionListener() {
				public void onException(ClusterQueueException ex) {
					return;
				}
			});
			
			consumer.setMessageListener(new MessageListener() {
				public void onMessage(Message msg) {
					try {
						System.out.println(msg.getJMSPriority());
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			});
			
			try {
				// wait needs the consumer's monitor, so it is held here; this pauses for 10 ms.
				synchronized(consumer) {
					consumer.wait(10L);
				}
			} catch(InterruptedException e) {
				logger.trace("exception:", e);
			}
			
		} catch (NamingException e) {
			e.printStackTrace();
			logger.trace("exception:", e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("exception:", e);
		} finally {
			try {
				if (consumer != null) {
					consumer.close();
				}
				if (producer != null) {
					producer.close();
				}
				if (support != null) {
					support.close();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
