/*
 * Builds a read-only JNDI context whose bindings are JMS connection factories, queues and topics,
 * created from environment entries and the shared configuration properties. getInitialContext
 * resolves one address list, merges configuration properties into the caller's environment, then
 * fills the static shared map: default factories first, then prefixed factory entries, then
 * queues, then topics. The map is shared by every instance and call, and it is filled while
 * holding a lock on it. A name that is already bound is never replaced, so the first binding for a
 * name stays. The returned context wraps the environment and this same live map.
 */
package com.pelbevia.tmqi.naming;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.jms.util.TongJMSConfig;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.ConnectionFactory;
import com.pelbevia.tmqi.QueueConnectionFactory;
import com.pelbevia.tmqi.TopicConnectionFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class TongJMSInitialContextFactory implements InitialContextFactory {
	static Logger logger = LoggerFactory.getLogger(TongJMSInitialContextFactory.class);
	
    /**
     * Returned by getConnectionFactoryNames when the environment gives no connectionFactoryNames
     * entry or that entry has no tokens.
     */
    private static final String[] DEFAULT_CONNECTION_FACTORY_NAMES = {
        "ConnectionFactory", "QueueConnectionFactory", "TopicConnectionFactory"
    };

    // Prefixes for binding look-up
    private String connectionPrefix = "connection.";
    private String qcfPrefix = "qcf.";
    private String cfPrefix = "cf.";
    private String tcfPrefix = "tcf.";
    private String xaqcfPrefix = "xaqcf.";
    private String xacfPrefix = "xacf.";
    private String xatcfPrefix = "xatcf.";
    /**
     * Each prefix is stripped from an environment key to give the binding name; for example
     * queue.orders=ORDERS binds a Queue named ORDERS under orders.
     */
    private String queuePrefix = "queue.";
    private String topicPrefix = "topic.";
    
    /**
     * Keyed by binding name and static, so bindings from earlier calls persist and later calls
     * only add names that are not yet bound.
     */
    static Map data = new ConcurrentHashMap();

	@Override
	public Context getInitialContext(Hashtable environment) throws NamingException {
		// Locking on the shared map serializes concurrent initializations, so the check-then-put
		// steps below cannot interleave between callers.
		synchronized(data){
			TongJMSConfig conf = TongJMSConfig.getInstance();
			Properties props = conf.getProps();
			// The address is taken from the environment first, then from the configuration
			// properties, then from a local default built from the qcu name.
			String connectionUrl = (String)environment.get("tmqiAddressList");

			if(connectionUrl == null ){
				connectionUrl = (String)props.get("tmqiAddressList");
			}

			//tlclient.properties配置文件 tmqiAddressList 如果为空，则使用默认地址
			if(connectionUrl == null ){
				String qcuName = null;
				try{
					qcuName = TongJMSConfig.getInstance().getQcuName();
					logger.trace("get qucname from tlclient.properties. {}",qcuName);
				}
				catch(Exception e){
					logger.trace("cannot read qucname from tlclient.properties.");
				}
				
				// A failed read and an empty name are both treated as missing and replaced by a
				// fixed default.
				if(qcuName == null || qcuName.length() == 0){
					qcuName = "qcu1";
				}
				connectionUrl = "tlqlocal://localhost/"+qcuName;
			}

			if(logger.isDebugEnabled())		logger.debug("setting props, {},connectionURL:{}",new Integer(props.size()),connectionUrl);
			// Copies configuration properties into the caller's Hashtable in place; a key the
			// caller already set keeps the caller's value.
			Iterator iter = props.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				String key = entry.getKey().toString();
				if(logger.isDebugEnabled())		logger.debug("key {} value {}",key,entry.getValue().toString());
				if(environment.containsKey(key)){
					continue;
				}
				environment.put(key, entry.getValue().toString());
			}

			// Defaults are bound before prefixed entries, so an entry such as cf.ConnectionFactory
			// finds the name taken and is skipped.
			createDefaultConnectionFactory(connectionUrl);                      

			createConnectionFactroys(data,environment,connectionUrl);

			createQueues( data, environment);

			createTopics( data, environment,props);
		}
		// The context receives the live shared map, which later calls may still add to.
		return createContext(environment, data);
	}

	/**
	 * Only the presence of ConnectionFactory gates the whole group of six bindings, and all six
	 * get the same address; a JMSException is rethrown as a NamingException carrying it as root
	 * cause.
	 */
	private void createDefaultConnectionFactory(String connectionUrl) throws NamingException {
		try{
			if (data.get("ConnectionFactory") == null) {
				if(logger.isTraceEnabled())		logger.trace("create factory.");
				ConnectionFactory connectionFactory = null;
				connectionFactory = new ConnectionFactory();
				setConnectionUrl(connectionUrl, connectionFactory);
				data.put("ConnectionFactory", connectionFactory);

				connectionFactory = new QueueConnectionFactory();
				setConnectionUrl(connectionUrl, connectionFactory);
				data.put("QueueConnectionFactory", connectionFactory);

				connectionFactory = new TopicConnectionFactory();
				setConnectionUrl(connectionUrl, connectionFactory);
				data.put("TopicConnectionFactory", connectionFactory);

				connectionFactory = new com.pelbevia.tmqi.XAConnectionFactory();
				setConnectionUrl(connectionUrl, connectionFactory);
				data.put("XAConnectionFactory", connectionFactory);

				connectionFactory = new com.pelbevia.tmqi.XAQueueConnectionFactory();
				setConnectionUrl(connectionUrl, connectionFactory);
				data.put("XAQueueConnectionFactory", connectionFactory);

				connectionFactory = new com.pelbevia.tmqi.XATopicConnectionFactory();
				setConnectionUrl(connectionUrl, connectionFactory);
				data.put("XATopicConnectionFactory", connectionFactory);
			}
		}catch(JMSException e){
			NamingException ne = new NamingException();
			ne.setRootCause(e);
			throw ne;
		}
	}

	/**
	 * Any non-null URL overwrites the factory's address. A null URL with no existing address falls
	 * back to the configured qcu name, and a null URL with an existing address leaves it
	 * unchanged.
	 */
	private void setConnectionUrl(String connectionUrl, ConnectionFactory connectionFactory) throws JMSException {
		String address = connectionFactory.getProperty("tmqiAddressList");
		if(address == null){
			if(connectionUrl == null){
				TongJMSConfig conf = TongJMSConfig.getInstance();
				connectionUrl = "tlqlocal://localhost/"+conf.getQcuName();
			}
			connectionFactory.setProperty("tmqiAddressList", connectionUrl);
		}else if(connectionUrl != null){
			connectionFactory.setProperty("tmqiAddressList", connectionUrl);
		}
	}
	
    public String getTopicPrefix() {
        return topicPrefix;
    }

    /**
     * Prefix changes affect only later getInitialContext calls on this instance; names already in
     * the shared map stay bound.
     */
    public void setTopicPrefix(String topicPrefix) {
        this.topicPrefix = topicPrefix;
    }

    /**
     * @return the queue name prefix
     */
    public String getQueuePrefix() {
        return queuePrefix;
    }

    /**
     * Set the prefix used to create  queue objects
     * @param queuePrefix
     */
    public void setQueuePrefix(String queuePrefix) {
        this.queuePrefix = queuePrefix;
    }

    /**
     * Overridable hook; the context it returns is what getInitialContext hands back.
     */
    protected ReadOnlyContext createContext(Hashtable environment, Map data) {
        return new ReadOnlyContext(environment, data);
    }
    
	/**
	 * Splits on commas and trims each token, so "qcf1, tcf1" gives {"qcf1","tcf1"}; a value such
	 * as "," yields no tokens and falls back to the defaults.
	 */
	protected String[] getConnectionFactoryNames(Map environment) {
        String factoryNames = (String) environment.get("connectionFactoryNames");
        if (factoryNames != null) {
            List list = new ArrayList();
            for (StringTokenizer enumeration = new StringTokenizer(factoryNames, ","); enumeration.hasMoreTokens();) {
                list.add(enumeration.nextToken().trim());
            }
            int size = list.size();
            if (size > 0) {
                String[] answer = new String[size];
                list.toArray(answer);
                return answer;
            }
        }
        return DEFAULT_CONNECTION_FACTORY_NAMES;
    }
    
	/**
	 * The text after the prefix is the binding name, and the entry's value is the queue name.
	 */
	protected void createQueues(Map data, Hashtable environment) {
		for (Iterator iter = environment.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			String key = entry.getKey().toString();
			if (key.startsWith(queuePrefix)) {
				String jndiName = key.substring(queuePrefix.length());
				if (data.get(jndiName) == null) {
					data.put(jndiName, createQueue(entry.getValue().toString()));
					if(logger.isTraceEnabled())		logger.trace("create new queue obj, {}, {}",jndiName,entry.getValue().toString());
				}
			}
		}
	}

	/**
	 * Topic entries come from the merged environment, but their .SUB and .PUB settings are read
	 * only from the configuration properties passed as prop.
	 */
	protected void createTopics(Map data, Hashtable environment, Properties prop) {
		for (Iterator iter = environment.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			String key = entry.getKey().toString();
			if (key.startsWith(topicPrefix)) {
				String jndiName = key.substring(topicPrefix.length());
				if (data.get(jndiName) == null) {
					data.put(jndiName, createTopic(entry.getValue().toString(),prop));
					if(logger.isTraceEnabled())		logger.trace("create new queue obj, {}, {}",jndiName,entry.getValue().toString());
				}
			}
		}
	}
	
    /**
     * The unchecked exception aborts the rest of getInitialContext, while bindings made before it
     * remain in the shared map.
     */
    protected Queue createQueue(String name) {
        try {
			return new com.pelbevia.tmqi.Queue(name);
		} catch (JMSException ex) {
			ex.printStackTrace();
			throw new RuntimeException("create Queue fail.");
		}
    }

    protected Topic createTopic(String name,Properties prop) {
        try {
			com.pelbevia.tmqi.Topic topic =  new com.pelbevia.tmqi.Topic(name);

			// For a topic named NEWS, the property NEWS.SUB sets the subscribe queue name and
			// NEWS.PUB sets the publish queue name; missing or empty values leave the topic
			// unchanged.
			String subQueue = (String)prop.get(name+".SUB");
			if(subQueue != null && !subQueue.equals("") ){
				topic.setProperty("tmqiTopicSubQueueName", subQueue);
			}

			String pubQueue = (String)prop.get(name+".PUB");
			if(pubQueue != null && !pubQueue.equals("") ){
				topic.setProperty("tmqiTopicPubQueueName", pubQueue);
			}
			return topic;
		} catch (JMSException ex) {
			// The original JMSException is not attached, so its cause is lost here.
			throw new RuntimeException("create Topic fail.");
		}
    }
    
    public String getConnectionPrefix() {
        return connectionPrefix;
    }

    public void setConnectionPrefix(String connectionPrefix) {
        this.connectionPrefix = connectionPrefix;
    }

	/**
	 * A single try surrounds the loop, so one JMSException stops the remaining entries; it is
	 * printed and swallowed, and initialization goes on to queues and topics.
	 */
	private void createConnectionFactroys(Map data, Hashtable environment,String connectionUrl) {
		try{
			for (Iterator iter = environment.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				String key = entry.getKey().toString();
				ConnectionFactory connectionFactory = null;
				// The first matching prefix decides the factory type; for example, a key beginning
				// qcf. does not start with cf., so it reaches the queue-factory branch.
				if (key.startsWith(cfPrefix)) {
					String jndiName = key.substring(cfPrefix.length());
					if (data.get(jndiName) == null) {
						connectionFactory = new ConnectionFactory();
						setConnectionUrl(connectionUrl, connectionFactory);
						data.put(jndiName, connectionFactory);
					}
				} else if (key.startsWith(qcfPrefix)) {
					String jndiName = key.substring(qcfPrefix.length());

					if (data.get(jndiName) == null) {
						connectionFactory = new QueueConnectionFactory();
						setConnectionUrl(connectionUrl, connectionFactory);
						data.put(jndiName, connectionFactory);
					}
				} else if (key.startsWith(tcfPrefix)) {
					String jndiName = key.substring(tcfPrefix.length());
					if (data.get(jndiName) == null) {
						connectionFactory = new TopicConnectionFactory();
						setConnectionUrl(connectionUrl, connectionFactory);
						data.put(jndiName, connectionFactory);
					}
				} else if (key.startsWith(xacfPrefix)) {
					String jndiName = key.substring(xacfPrefix.length());
					if (data.get(jndiName) == null) {
						connectionFactory = new com.pelbevia.tmqi.XAConnectionFactory();
						setConnectionUrl(connectionUrl, connectionFactory);
						data.put(jndiName, connectionFactory);
					}
				} else if (key.startsWith(xaqcfPrefix)) {
					String jndiName = key.substring(xaqcfPrefix.length());
					if (data.get(jndiName) == null) {
						connectionFactory = new com.pelbevia.tmqi.XAQueueConnectionFactory();
						setConnectionUrl(connectionUrl, connectionFactory);
						data.put(jndiName, connectionFactory);
					}
				} else if (key.startsWith(xatcfPrefix)) {
					String jndiName = key.substring(xatcfPrefix.length());
					if (data.get(jndiName) == null) {
						connectionFactory = new com.pelbevia.tmqi.XATopicConnectionFactory();
						setConnectionUrl(connectionUrl, connectionFactory);
						data.put(jndiName, connectionFactory);
					}
				}
				// Runs for every environment key, whether or not it matched a prefix or created a
				// binding.
				if(logger.isDebugEnabled())		logger.debug("create new queue obj, {}, {}",key,entry.getValue().toString());
			}
		}catch(JMSException e){
			e.printStackTrace();
		}
	}
	
}
