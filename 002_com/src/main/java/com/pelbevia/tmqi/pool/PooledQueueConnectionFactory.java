/*
 * Exposes the pooling connection factory through the queue-specific JMS interface. The class adds
 * no state of its own: both queue methods delegate to the inherited createConnection variants and
 * cast the result to QueueConnection.
 */
package com.pelbevia.tmqi.pool;

import com.pelbevia.tmqi.ConnectionFactory;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * A JMS ConnectionFactory that pools QueueConnection instances.
 */
public class PooledQueueConnectionFactory extends PooledConnectionFactory
    implements QueueConnectionFactory
{

    public PooledQueueConnectionFactory(ConnectionFactory fac)
    {
        super(fac);
    }

    /**
     * {@inheritDoc}
     * @see javax.jms.QueueConnectionFactory#createQueueConnection()
     */
    public QueueConnection createQueueConnection() throws JMSException
    {
        // The cast throws ClassCastException if the inherited call returns a connection that does
        // not implement QueueConnection.
        return (QueueConnection)createConnection();
    }

    /**
     * {@inheritDoc}
     * @see javax.jms.QueueConnectionFactory#createQueueConnection(java.lang.String, java.lang.String)
     */
    public QueueConnection createQueueConnection(String username, String password) throws JMSException
    {
        // Same delegation with credentials, so the same cast rule applies.
        return (QueueConnection)createConnection(username, password);
    }

}
