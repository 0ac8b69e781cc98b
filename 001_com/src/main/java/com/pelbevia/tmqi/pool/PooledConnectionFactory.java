package com.pelbevia.tmqi.pool;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.ConnectionFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * A javax.jms.ConnectionFactory that shares the connections of a {@link ConnectionFactory} and reuses
 * their sessions. For each user it makes up to maxConnections connections, then hands out the ones it
 * has in turn; each connection lends at most maxSessions sessions at a time, and a closed session goes
 * back to its connection's pool. A connection older than expiryTimeout, or unused for idleTimeout, is
 * not handed out again and closes once its last user has closed it (milliseconds; 0 = never).
 * The connections it hands out are QueueConnections and TopicConnections alike.
 */
public class PooledConnectionFactory implements javax.jms.ConnectionFactory {

    static Logger logger = LoggerFactory.getLogger(PooledConnectionFactory.class);

    private final ConnectionFactory connectionFactory;
    /** ConnectionKey -> LinkedList of ConnectionPool, the next one to hand out first */
    private final Map cache = new HashMap();
    private int maxConnections = 1;
    private int maxSessions = 500;
    private int idleTimeout = 30 * 1000;
    private long expiryTimeout = 0L;
    private boolean blockIfSessionPoolIsFull = true;

    public PooledConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public Connection createConnection() throws JMSException {
        return createConnection(null, null);
    }

    public synchronized Connection createConnection(String userName, String password) throws JMSException {
        ConnectionKey key = new ConnectionKey(userName, password);
        LinkedList pools = (LinkedList) cache.get(key);
        if (pools == null) {
            pools = new LinkedList();
            cache.put(key, pools);
        }
        Iterator it = pools.iterator();
        while (it.hasNext()) {
            if (((ConnectionPool) it.next()).expiredCheck()) {
                it.remove();
            }
        }
        ConnectionPool pool;
        if (pools.size() < maxConnections) {
            Connection connection = userName == null && password == null ? connectionFactory.createConnection()
                    : connectionFactory.createConnection(userName, password);
            pool = new ConnectionPool(connection, maxSessions, blockIfSessionPoolIsFull, idleTimeout, expiryTimeout);
            logger.debug("new pooled connection {} ({} of at most {})", new Object[] {connection,
                    new Integer(pools.size() + 1), new Integer(maxConnections)});
        } else {
            pool = (ConnectionPool) pools.removeFirst();
        }
        pools.addLast(pool);
        return new PooledConnection(pool);
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    /** Sessions a connection lends at a time. */
    public void setMaxSessions(int maxSessions) {
        this.maxSessions = maxSessions;
    }

    /** Milliseconds a connection nobody uses stays available (0 = for ever). */
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /** Milliseconds after which a connection is not handed out again (0 = never). */
    public void setExpiryTimeout(long expiryTimeout) {
        this.expiryTimeout = expiryTimeout;
    }

    /** Whether a session asked for while maxSessions are lent out waits for one (else it fails). */
    public void setBlockIfSessionPoolIsFull(boolean block) {
        this.blockIfSessionPoolIsFull = block;
    }

    /** The user a connection is made for. */
    private static class ConnectionKey {
        private final String userName;
        private final String password;

        ConnectionKey(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        public boolean equals(Object o) {
            if (!(o instanceof ConnectionKey)) {
                return false;
            }
            ConnectionKey k = (ConnectionKey) o;
            return same(userName, k.userName) && same(password, k.password);
        }

        public int hashCode() {
            return (userName == null ? 0 : userName.hashCode()) * 31 + (password == null ? 0 : password.hashCode());
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
