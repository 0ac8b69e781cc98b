package com.pelbevia.tmqi.pool;

import com.pelbevia.tmqi.AdministeredObject;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A connection handed out by a {@link PooledConnectionFactory}: a handle on a shared {@link ConnectionPool}.
 * Its sessions come from the pool; closing it gives back the sessions still open and releases the
 * shared connection, which stays open for the next user. stop() leaves the shared connection running.
 */
class PooledConnection implements QueueConnection, TopicConnection {

    private ConnectionPool pool;
    private final List sessions = new ArrayList();

    PooledConnection(ConnectionPool pool) {
        this.pool = pool;
        pool.incrementReferenceCount();
    }

    private synchronized ConnectionPool getPool() throws JMSException {
        if (pool == null) {
            throw closedException();
        }
        return pool;
    }

    private static JMSException closedException() {
        String errorString = AdministeredObject.cr.getKString("C4062");
        return new IllegalStateException(errorString, "C4062");
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        PooledSession session = getPool().createSession(transacted, acknowledgeMode);
        synchronized (this) {
            if (pool != null) {
                session.setOwner(this);
                sessions.add(session);
                return session;
            }
        }
        // the connection was closed meanwhile
        session.close();
        throw closedException();
    }

    synchronized void sessionClosed(PooledSession session) {
        sessions.remove(session);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return (QueueSession) createSession(transacted, acknowledgeMode);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return (TopicSession) createSession(transacted, acknowledgeMode);
    }

    public void close() throws JMSException {
        ConnectionPool p;
        List open;
        synchronized (this) {
            if (pool == null) {
                return;
            }
            p = pool;
            pool = null;
            open = new ArrayList(sessions);
        }
        for (int i = 0; i < open.size(); i++) {
            ((PooledSession) open.get(i)).close();
        }
        p.decrementReferenceCount();
    }

    public void start() throws JMSException {
        getPool().getConnection().start();
    }

    public void stop() throws JMSException {
        // the shared connection keeps running for its other users
        getPool();
    }

    public String getClientID() throws JMSException {
        return getPool().getConnection().getClientID();
    }

    public void setClientID(String clientID) throws JMSException {
        getPool().getConnection().setClientID(clientID);
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        return getPool().getConnection().getMetaData();
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        return getPool().getConnection().getExceptionListener();
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        getPool().getConnection().setExceptionListener(listener);
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return getPool().getConnection().createConnectionConsumer(destination, messageSelector, sessionPool,
                maxMessages);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return ((QueueConnection) getPool().getConnection()).createConnectionConsumer(queue, messageSelector,
                sessionPool, maxMessages);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return ((TopicConnection) getPool().getConnection()).createConnectionConsumer(topic, messageSelector,
                sessionPool, maxMessages);
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return getPool().getConnection().createDurableConnectionConsumer(topic, subscriptionName, messageSelector,
                sessionPool, maxMessages);
    }
}
