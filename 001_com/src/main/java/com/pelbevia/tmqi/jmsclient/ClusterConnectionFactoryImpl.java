/*
 * Wraps a cluster factory record so it can be used as both a plain and an XA JMS connection
 * factory. Every connection it creates is a ClusterConnectionImpl built from this factory, and the
 * factory passes on the record's member factory list and its XA type.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

import pelbevia.jms.jndi.TlqClusterFactoryRecord;
import pelbevia.jms.jndi.TlqFactoryRecord;

public class ClusterConnectionFactoryImpl implements ConnectionFactory, XAConnectionFactory {
    private TlqClusterFactoryRecord clusterFactory;

    public ClusterConnectionFactoryImpl(TlqClusterFactoryRecord clusterFactory) {
        this.clusterFactory = clusterFactory;
    }

    /**
     * True only when the record's type string is exactly "xacf" or "xaqcf". The check is
     * case-sensitive, and a null type throws NullPointerException.
     */
    public boolean isXAConnectionFactory() {
        if (clusterFactory.getClusterFactoryType().equals("xacf")
                || clusterFactory.getClusterFactoryType().equals("xaqcf")) {
            return true;
        } else {
            return false;
        }
    }

    public Connection createConnection() throws JMSException {
        ClusterConnectionImpl clusterConnection = new ClusterConnectionImpl(this);
        return clusterConnection;
    }

    /**
     * The user name and password are ignored, so this gives the same connection as the no-argument
     * form.
     */
    public Connection createConnection(String userName, String password)
            throws JMSException {
        return createConnection();
    }

    @Override
    public XAConnection createXAConnection() throws JMSException {
        // Both connection paths build the same ClusterConnectionImpl, which therefore implements
        // both Connection and XAConnection.
        ClusterConnectionImpl clusterConnection = new ClusterConnectionImpl(this);
        return clusterConnection;
    }

    @Override
    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        return createXAConnection();
    }

    /**
     * The member factory records come straight from the wrapped cluster record.
     */
    public List<TlqFactoryRecord> getClusterFactories() {
        return clusterFactory.getFactoryRecords();
    }
}
