/*
 * Exposes the pooling connection factory through the topic-specific JMS interface. The class adds
 * no state of its own: both topic methods delegate to the inherited createConnection variants and
 * cast the result to TopicConnection.
 */
package com.pelbevia.tmqi.pool;

import com.pelbevia.tmqi.ConnectionFactory;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * A JMS ConnectionFactory that pools TopicConnection instances
 * 
 */
public class PooledTopicConnectionFactory extends PooledConnectionFactory
        implements TopicConnectionFactory
{

    public PooledTopicConnectionFactory(ConnectionFactory fac)
    {
        super(fac);
    }

    /** {@inheritDoc}
     * @see javax.jms.TopicConnectionFactory#createTopicConnection()
     */
    public TopicConnection createTopicConnection() throws JMSException
    {
        // The cast throws ClassCastException if the inherited call returns a connection that does
        // not implement TopicConnection.
        return (TopicConnection)createConnection();
    }

    /** {@inheritDoc}
     * @see javax.jms.TopicConnectionFactory#createTopicConnection(java.lang.String, java.lang.String)
     */
    public TopicConnection createTopicConnection(String username,
            String password) throws JMSException
    {
        // Same delegation with credentials, so the same cast rule applies.
        return (TopicConnection)createConnection(username, password);
    }

}
