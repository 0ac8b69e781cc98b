package com.pelbevia.tmqi.pool;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.org.apache.commons.pool.KeyedPoolableObjectFactory;
import com.pelbevia.tmqi.AdministeredObject;

import java.util.NoSuchElementException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * One real connection of a {@link PooledConnectionFactory}, shared by the PooledConnections handed out
 * over it, with the pool of its sessions. It closes when it has expired (expiryTimeout after it was
 * made) or stayed unused for idleTimeout, once no PooledConnection uses it any more.
 */
class ConnectionPool implements KeyedPoolableObjectFactory {

    static Logger logger = LoggerFactory.getLogger(ConnectionPool.class);

    private final Connection connection;
    private final SessionPool sessionPool;
    private final int maxSessions;
    private final int idleTimeout;
    private final long expiryTimeout;
    private final long firstUsed = System.currentTimeMillis();
    private long lastUsed = firstUsed;
    private int referenceCount;
    private boolean hasExpired;
    private boolean closed;

    ConnectionPool(Connection connection, int maxSessions, boolean blockIfSessionPoolIsFull, int idleTimeout,
            long expiryTimeout) {
        this.connection = connection;
        this.maxSessions = maxSessions;
        this.idleTimeout = idleTimeout;
        this.expiryTimeout = expiryTimeout;
        this.sessionPool = new SessionPool(this, maxSessions, blockIfSessionPoolIsFull);
    }

    Connection getConnection() {
        return connection;
    }

    /** Lends a session of the kind asked for, an idle one if there is one. */
    PooledSession createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        SessionKey key = new SessionKey(transacted, transacted ? Session.SESSION_TRANSACTED : acknowledgeMode);
        try {
            return new PooledSession(key, (Session) sessionPool.borrowObject(key), sessionPool);
        } catch (JMSException e) {
            throw e;
        } catch (NoSuchElementException e) {
            String errorString = AdministeredObject.cr.getKString("C4140", new Integer(maxSessions));
            throw new com.pelbevia.jms.JMSException(errorString, "C4140");
        } catch (IllegalStateException e) {
            String errorString = AdministeredObject.cr.getKString("C4062");
            throw new javax.jms.IllegalStateException(errorString, "C4062");
        } catch (Exception e) {
            JMSException je = new JMSException(e.toString());
            je.setLinkedException(e);
            throw je;
        }
    }

    synchronized void incrementReferenceCount() {
        referenceCount++;
        lastUsed = System.currentTimeMillis();
    }

    synchronized void decrementReferenceCount() {
        referenceCount--;
        lastUsed = System.currentTimeMillis();
        if (referenceCount == 0 && hasExpired) {
            close();
        }
    }

    /**
     * Tells whether the connection may no longer be handed out, closing it if nobody uses it.
     *
     * @return true if it is closed, has expired, or stayed unused longer than idleTimeout
     */
    synchronized boolean expiredCheck() {
        if (closed) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (expiryTimeout > 0 && now > firstUsed + expiryTimeout) {
            hasExpired = true;
        }
        if (referenceCount == 0 && (hasExpired || (idleTimeout > 0 && now > lastUsed + idleTimeout))) {
            close();
            return true;
        }
        return hasExpired;
    }

    synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        logger.debug("closing pooled connection {}", connection);
        try {
            sessionPool.close();
        } catch (Exception e) {
            logger.debug("closing the sessions of a pooled connection failed", e);
        }
        try {
            connection.close();
        } catch (JMSException e) {
            logger.debug("closing a pooled connection failed", e);
        }
    }

    // ---- KeyedPoolableObjectFactory: the pooled sessions

    public Object makeObject(Object key) throws Exception {
        SessionKey sk = (SessionKey) key;
        return connection.createSession(sk.transacted, sk.acknowledgeMode);
    }

    public void destroyObject(Object key, Object obj) throws Exception {
        ((Session) obj).close();
    }

    public boolean validateObject(Object key, Object obj) {
        return true;
    }

    public void activateObject(Object key, Object obj) throws Exception {
    }

    public void passivateObject(Object key, Object obj) throws Exception {
    }

    /** The kind of a session: transacted, and its acknowledge mode. */
    static class SessionKey {
        final boolean transacted;
        final int acknowledgeMode;

        SessionKey(boolean transacted, int acknowledgeMode) {
            this.transacted = transacted;
            this.acknowledgeMode = acknowledgeMode;
        }

        public boolean equals(Object o) {
            if (!(o instanceof SessionKey)) {
                return false;
            }
            SessionKey k = (SessionKey) o;
            return transacted == k.transacted && acknowledgeMode == k.acknowledgeMode;
        }

        public int hashCode() {
            return acknowledgeMode * 2 + (transacted ? 1 : 0);
        }
    }
}
