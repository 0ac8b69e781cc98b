package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * One member of a cluster queue: the connection factory of one broker and the connections
 * (ClusterConnection, getConnectionNum() of them) the cluster queue keeps to it. A connection that cannot
 * be made is retried in the background, so the other members go on working.
 */
public class ClusterConnectionFactory {

    static Logger logger = LoggerFactory.getLogger(ClusterConnectionFactory.class);

    private ClusterQueueSupport support;
    private ConnectionFactory connectionFactory;
    private List connections = new ArrayList();

    public ClusterConnectionFactory(ClusterQueueSupport support, ConnectionFactory connectionFactory) {
        this.support = support;
        this.connectionFactory = connectionFactory;
    }

    public ClusterQueueSupport getClusterQueueSupport() {
        return support;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /** Makes the member's connections; one that fails reconnects in the background. */
    public void createConnection() throws JMSException {
        int num = support.getConnectionNum();
        for (int i = 0; i < num; i++) {
            ClusterConnection connection = new ClusterConnection(this, i);
            synchronized (connections) {
                connections.add(connection);
            }
            try {
                connection.createConnection();
            } catch (JMSException e) {
                logger.warn("cluster member cannot be reached now, retrying: {}", e.getMessage());
                connection.handleException(e);
            }
        }
    }

    public void createProducers() throws JMSException {
        ClusterConnection[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].createProducers();
        }
    }

    public void createConsumers() throws JMSException {
        ClusterConnection[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].createConsumers();
        }
    }

    public void setMessageListener() throws JMSException {
        ClusterConnection[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].setMessageListener();
        }
    }

    public void start() throws JMSException {
        ClusterConnection[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].start();
        }
    }

    public void stop() throws JMSException {
        ClusterConnection[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].stop();
        }
    }

    public void closeConsumers() {
        ClusterConnection[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].closeConsumers();
        }
    }

    /** Closes the member for good: no connection of it reconnects afterwards. */
    public void close() {
        close(true);
    }

    /**
     * Closes the member's connections.
     * @param isExited true when the member is closed for good (its connections stop reconnecting)
     */
    public void close(boolean isExited) {
        ClusterConnection[] all = connections();
        for (int i = 0; i < all.length; i++) {
            all[i].close(isExited);
        }
    }

    private ClusterConnection[] connections() {
        synchronized (connections) {
            return (ClusterConnection[]) connections.toArray(new ClusterConnection[connections.size()]);
        }
    }
}
