package pelbevia.jms.jndi;

import com.pelbevia.backport.java.util.Arrays;
import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.Queue;
import com.pelbevia.tmqi.QueueConnectionFactory;
import com.pelbevia.tmqi.Topic;
import com.pelbevia.tmqi.TopicConnectionFactory;
import com.pelbevia.tmqi.XAConnectionFactory;
import com.pelbevia.tmqi.XAQueueConnectionFactory;
import com.pelbevia.tmqi.XATopicConnectionFactory;
import com.pelbevia.tmqi.clusterclient.ClusterQueue;
import com.pelbevia.tmqi.jmscluster_v2.ClusConnectionFactory;
import com.pelbevia.tmqi.naming.ReadOnlyContext;
import com.pelbevia.tmqi.pool.PooledConnectionFactory;
import com.pelbevia.tmqi.pool.PooledQueueConnectionFactory;
import com.pelbevia.tmqi.pool.PooledTopicConnectionFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class JmsContextFactory implements InitialContextFactory {
    static Logger logger = LoggerFactory.getLogger(JmsContextFactory.class);
    /**
     * Looked up first as an environment variable, then as a JVM system property; its value is the
     * directory that holds the JNDI file.
     */
    protected static final String TLQCONFDIR = "TLQCONFDIR";
    protected static final String JNDI_FILE_NAME = "tlqjndi.conf";

    /**
     * Section and key names in the INI file; each occurrence of a section header starts a new
     * Properties record, so repeating a section defines several factories, queues or topics.
     */
    protected static final String FACTORY_RECORD = "FactoryRecord";
    protected static final String FACTORY_NAME = "FactoryName";
    protected static final String FACTORY_TYPE = "FactoryType";

    protected static final String QUEUE_RECORD = "JndiQueueRecord";
    protected static final String TLQ_QUEUE_NAME = "TlqQueueName";
    protected static final String QUEUE_JNDI_NAME = "JndiQueueName";

    protected static final String TOPIC_RECORD = "JndiTopicRecord";
    protected static final String TLQ_TOPIC_NAME = "TlqTopicName";
    protected static final String TOPIC_JNDI_NAME = "JndiTopicName";
    protected static final String TOPIC_PUB_QUEUE = "TopicPubQueue";
    protected static final String TOPIC_SUB_QUEUE = "TopicSubQueue";

    /**
     * Accepted values of FactoryType; any other value makes createConnectionFactoryByProperties
     * throw a RuntimeException.
     */
    protected static final String qcfPrefix = "qf";// QueueConnectionFactory
    protected static final String cfPrefix = "cf";// ConnectionFactory
    protected static final String tcfPrefix = "tf";// TopicConnectionFactory
    protected static final String xaqcfPrefix = "xqf";// XAQueueConnectionFactory

    protected static final String xacfPrefix = "xcf";// XAConnectionFactory
    protected static final String xatcfPrefix = "xtf";// XATopicConnectionFactory

    /**
     * Pool keys are read only when usePooledConnection is exactly "true"; the two timeout values
     * are given in seconds and converted to milliseconds.
     */
    protected static final String POOLED_FACTORY = "usePooledConnection";
    private static final String POOL_MAX_CONNECTIONS = "maxConnections";
    private static final String POOL_MAX_SESSIONS = "maxSessions";
    private static final String POOL_IDLE_TIME = "idleTimeout";
    private static final String POOL_SESSION_BLOCK = "blockIfSessionIsFull";
    private static final String POOL_EXPIRY_TIME = "expiryTimeout";

    private static final String CLUSTER_URL_SEPARATE = ",";

    /**
     * Cluster keys are applied only when the address list has more than one entry and pooling is
     * off.
     */
    private static final String CLUSTER_STRATEGY = "strategy";
    private static final String CLUSTER_MAXCONNSPERCLUSTERMEMBER = "maxConnsPerClusterMember";

    /**
     * Maps each JNDI name to its factory, queue or topic; the local-file path fills it and hands
     * it to ReadOnlyContext, so a later call on the same instance adds to these entries and
     * overwrites any that share a name.
     */
    private Map data = new ConcurrentHashMap();

    @Override
    public Context getInitialContext(Hashtable env) throws NamingException {
        // Try to connect to a remote server if required
        String providerUrl = (String) env.get(Context.PROVIDER_URL);
        if (providerUrl == null || providerUrl.equals("") || providerUrl.startsWith("tlqlocal://")) {
            return HandleLocalFileJndi(env);
        } else if (providerUrl.startsWith("tlq://") || providerUrl.startsWith("tlkq://") || providerUrl.startsWith("http://")) {
            return HandleRemoteJndi(env, providerUrl);
        } else {
            throw new NamingException("Illegal address. Unknown address scheme : " + providerUrl);
        }

    }

    private Context HandleLocalFileJndi(Hashtable env) {
        String confDir = null;

        // get 'TLQCONFDIR' from system environment
        confDir = Env.getEnvVariable(TLQCONFDIR);
        // The environment variable wins; the system property is consulted only when the variable
        // is absent or empty.
        if (confDir == null || confDir.equals("")) {
            logger.debug("Can't load 'TLQCONFDIR' from env ,Will try to load from System Property ");

            // get 'TLQCONFDIR' from java VM property
            confDir = System.getProperty(TLQCONFDIR);
        }

        if (confDir == null || confDir.equals("")) {
            // Reported as an unchecked exception rather than a NamingException, so callers of
            // getInitialContext see it unwrapped.
            throw new RuntimeException("Can't load " + TLQCONFDIR + " ,Please set the '" + TLQCONFDIR + "' environment !");
        } else {
            INIParser parser = null;
            try {
                // read jndi info file
                parser = new INIParser(confDir + File.separator + JNDI_FILE_NAME);
                List factoryList = parser.getSectionAsPropertiesList(FACTORY_RECORD);
                // Each section that is absent is skipped, so a file may define only factories,
                // only queues, or any mix.
                if (factoryList != null)
                    // create factories from record
                    createConnectionFactories(factoryList, env);

                List queueList = parser.getSectionAsPropertiesList(QUEUE_RECORD);
                if (queueList != null)
                    createQueues(queueList, env);

                List topicList = parser.getSectionAsPropertiesList(TOPIC_RECORD);
                if (topicList != null)
                    createTopics(topicList, env);
            } catch (FileNotFoundException ff) {
                // Any other failure, including a bad FactoryType or a non-numeric pool or cluster
                // value, is wrapped unchanged as the cause.
                throw new RuntimeException("Can't find " + JNDI_FILE_NAME + " file in " + TLQCONFDIR + " dir [" + confDir + "]!");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Built only after all three sections have been loaded into the shared map.
            return new ReadOnlyContext(env, this.data);
        }
    }

    private Context HandleRemoteJndi(Hashtable env, String url) throws NamingException {
        boolean canUsed = false;
        try {
            // 多集群地址
            String[] urls = null;
            if (url.indexOf(',') > 0) {
                urls = url.split(CLUSTER_URL_SEPARATE);
            }

            if (urls != null && urls.length > 0) {
                // 为每个地址创建一个连接
                SocketNamingContext[] contexts = new SocketNamingContext[urls.length];
                // 记录每个地址的异常信息，最终只抛出第一个异常
                Exception[] me = new Exception[urls.length];
                // Each address is tried on its own; a failure is recorded and leaves a null slot,
                // so the multi-address context gets an array of the same length with gaps for the
                // servers that could not be reached.
                for (int i = 0; i < urls.length; i++) {
                    try {
                        contexts[i] = new SocketNamingContext(env, urls[i]);
                        canUsed = true;
                    } catch (Exception e) {
                        me[i] = e;
                        contexts[i] = null;
                    }
                }

                if (!canUsed) {
                    // Reached only when every address failed, so me[0] holds the first address's
                    // exception and becomes the cause.
                    throw new Exception("all jndi server cant used!", me[0]);
                }

                MutilUrlSocketNamingContext context = new MutilUrlSocketNamingContext(env, contexts);

                return context;
            } else {
                return new SocketNamingContext(env, url);
            }

        } catch (Exception e) {
            // Every failure, including the all-failed case above, becomes the root cause of a
            // NamingException.
            NamingException ex = new NamingException();
            ex.setRootCause(e);
            logger.debug("Jndi exception :", e);
            throw ex;
        }
    }

    /**
     * create topic objects from the tlqjndi.conf records and add to Map data.
     */
    private void createTopics(List topicList, Hashtable env) throws JMSException {
        for (int i = 0; i < topicList.size(); i++) {
            Properties props = (Properties) topicList.get(i);
            String jndiName = props.getProperty(TOPIC_JNDI_NAME);
            // A later record with the same JndiTopicName replaces the earlier one.
            this.data.put(jndiName, createTopicByProperties(props));
        }
    }

    protected static Topic createTopicByProperties(Properties props) throws JMSException {
        String topicName = props.getProperty(TLQ_TOPIC_NAME);
        // default topic PUB queue
        String pubQueue = props.getProperty(TOPIC_PUB_QUEUE, "TLQ.SYS.BROKER.SYN");
        // default topic SUB queue
        String subQueue = props.getProperty(TOPIC_SUB_QUEUE, "TLQ.SYS.BROKER.SUB");
        Topic topic = new Topic(topicName);

        // An explicitly empty value leaves the matching topic property unset instead of falling
        // back to the default.
        if (pubQueue != null && !pubQueue.equals("")) {
            topic.setProperty("tmqiTopicPubQueueName", pubQueue);
        }
        if (subQueue != null && !subQueue.equals("")) {
            topic.setProperty("tmqiTopicSubQueueName", subQueue);
        }
        return topic;
    }

    /**
     * create Queue objects from the tlqjndi.conf records and add to Map data.
     */
    private void createQueues(List queueList, Hashtable env) throws JMSException {
        for (int i = 0; i < queueList.size(); i++) {
            Properties props = (Properties) queueList.get(i);
            String jndiName = props.getProperty(QUEUE_JNDI_NAME);
            this.data.put(jndiName, createQueueByProperties(props));
        }
    }

    protected static Queue createQueueByProperties(Properties props) throws JMSException {
        // TlqQueueName is the only key used to build the queue.
        String queueName = props.getProperty(TLQ_QUEUE_NAME);
        return new Queue(queueName);
    }

    /**
     * create ConnectionFactory objects from the tlqjndi.conf records and add to
     * Map data.
     */
    private void createConnectionFactories(List factoryList, Hashtable env) {
        for (int i = 0; i < factoryList.size(); i++) {
            Properties props = (Properties) factoryList.get(i);
            String jndiName = props.getProperty(FACTORY_NAME);
            // A later record with the same FactoryName replaces the earlier one.
            this.data.put(jndiName, createConnectionFactoryByProperties(props));
        }
    }

    protected static ConnectionFactory createConnectionFactoryByProperties(Properties props) {
        String facType = props.getProperty(FACTORY_TYPE);
        String jndiName = props.getProperty(FACTORY_NAME);
        com.pelbevia.tmqi.ConnectionFactory fac = null;
        ClusConnectionFactory clusterfac = null;
        String[] urls = null;
        boolean cluster_v2_flag = false;

        if (props != null) {
            // tmqiAddressList holds comma-separated server addresses; for example "a,b" splits
            // into two entries and turns on the cluster wrapper below.
            String jmsserverURLs = props.getProperty("tmqiAddressList");
            if (jmsserverURLs != null) {
                urls = jmsserverURLs.split(CLUSTER_URL_SEPARATE);
            }
        }

        if (cfPrefix.equals(facType)) {
            fac = new com.pelbevia.tmqi.ConnectionFactory();
        } else if (qcfPrefix.equals(facType)) {
            fac = new com.pelbevia.tmqi.QueueConnectionFactory();
        } else if (tcfPrefix.equals(facType)) {
            fac = new com.pelbevia.tmqi.TopicConnectionFactory();
        } else if (xacfPrefix.equals(facType)) {
            fac = new com.pelbevia.tmqi.XAConnectionFactory();
        } else if (xaqcfPrefix.equals(facType)) {
            fac = new com.pelbevia.tmqi.XAQueueConnectionFactory();
        } else if (xatcfPrefix.equals(facType)) {
            fac = new com.pelbevia.tmqi.XATopicConnectionFactory();
        } else {
            throw new RuntimeException(FACTORY_TYPE + " set error in [" + FACTORY_RECORD + "]," + FACTORY_NAME + " :'" + jndiName
                    + "'");
        }

        // One address, or none, keeps the plain factory; two or more wrap it in
        // ClusConnectionFactory, which also takes the provider URL and factory name from the same
        // record.
        if (urls != null && urls.length > 1) {
            clusterfac = new ClusConnectionFactory(fac);
            cluster_v2_flag = true;

            String jndiurl = props.getProperty(Context.PROVIDER_URL);
            if (jndiurl != null && jndiurl.length() > 0) {
                clusterfac.setJndiURLS(jndiurl);
            }

            String factoryName = props.getProperty(FACTORY_NAME);
            if (factoryName != null && factoryName.length() > 0) {
                clusterfac.setFactoryName(factoryName);
            }
        }

        // A blank tmqiFileRcvDir is removed before the record is copied, so the factory
        // configuration gets no empty directory entry.
        if (props != null && props.getProperty("tmqiFileRcvDir") != null && props.getProperty("tmqiFileRcvDir").trim().equals("")) {
            props.remove("tmqiFileRcvDir");
        }

        // Should be passing all the needed properties here, even if
        // that not every property is used on every connection type
        // we need to validate in each factory which ones it uses.
        fac.getConfiguration().putAll(props);

        String usePool = props.getProperty(POOLED_FACTORY);
        // Only the exact lower-case value "true" turns pooling on; "TRUE" or "yes" leave it off.
        if (usePool != null && !usePool.equals("") && usePool.equals("true")) {
            PooledConnectionFactory pool = null;
            // The topic type is checked first, then the queue type; every other factory gets the
            // generic pool.
            if (fac instanceof com.pelbevia.tmqi.TopicConnectionFactory) {
                pool = new PooledTopicConnectionFactory(fac);
            } else if (fac instanceof com.pelbevia.tmqi.QueueConnectionFactory) {
                pool = new PooledQueueConnectionFactory(fac);
            } else {
                pool = new PooledConnectionFactory(fac);
            }
            String connctions = props.getProperty(POOL_MAX_CONNECTIONS);
            String sessions = props.getProperty(POOL_MAX_SESSIONS);
            String idleTime = props.getProperty(POOL_IDLE_TIME);
            String expiryTime = props.getProperty(POOL_EXPIRY_TIME);
            String blockSession = props.getProperty(POOL_SESSION_BLOCK);

            if (connctions != null) {
                pool.setMaxConnections(Integer.parseInt(connctions));
            }
            if (sessions != null) {
                pool.setMaxSessions(Integer.parseInt(sessions));
            }
            if (idleTime != null) {
                // Seconds become milliseconds: idleTimeout=30 gives 30000; the idle value is
                // multiplied as an int and the expiry value as a long.
                pool.setIdleTimeout(Integer.parseInt(idleTime) * 1000);
            }
            if (expiryTime != null) {
                pool.setExpiryTimeout(Integer.parseInt(expiryTime) * 1000L);
            }
            // Boolean(String) is true only for "true", ignoring case, so a missing
            // blockIfSessionIsFull sets false.
            pool.setBlockIfSessionPoolIsFull(new Boolean(blockSession));
            return pool;
        } else {
            // Cluster settings are applied only when pooling is off; when it is on, the pool wraps
            // the plain factory and the cluster wrapper is not returned.
            if (cluster_v2_flag) {
                String strategy = props.getProperty(CLUSTER_STRATEGY);
                if (strategy != null) {
                    // Parsed as an int; a non-numeric value throws NumberFormatException.
                    clusterfac.setStrategy(Integer.parseInt(strategy));
                }
                String maxConnsPerClusterMemberstr = props.getProperty(CLUSTER_MAXCONNSPERCLUSTERMEMBER);
                if (maxConnsPerClusterMemberstr != null) {
                    clusterfac.setMaxConnsPerClusterMember(Integer.parseInt(maxConnsPerClusterMemberstr));
                }

                // construct cluster multi url-address info(array[] or list)
                clusterfac.setUrls(Arrays.asList(urls));
                return clusterfac;
            }

            return fac;
        }
    }

    /**
     * 根据多组属性创建集群队列
     * 
     * @param props
     * @return
     */
    protected static ClusterQueue createClusterQueueByProperties(Properties[] props) throws JMSException {
        // Builds one factory per property set and registers each under its FactoryName; the queue
        // name comes only from ClusterQueueName in the first set.
        ClusterQueue queue = new ClusterQueue();
        ConnectionFactory[] cfs = new com.pelbevia.tmqi.ConnectionFactory[props.length];
        for (int i = 0; i < props.length; i++) {
            ConnectionFactory cf = createConnectionFactoryByProperties(props[i]);
            cfs[i] = cf;
            queue.addFactory(props[i].getProperty(FACTORY_NAME), cf);
        }

        String name = props[0].getProperty("ClusterQueueName");

        Properties qProperties = new Properties();
        qProperties.put(TLQ_QUEUE_NAME, name);

        queue.setBrokerConnectionFactories(cfs);
        // The cluster name is copied into TlqQueueName so that the ordinary queue builder can be
        // reused.
        queue.setQueue(createQueueByProperties(qProperties));
        return queue;
    }
}
