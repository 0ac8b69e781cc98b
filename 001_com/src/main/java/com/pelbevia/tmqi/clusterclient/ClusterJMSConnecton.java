/*
 * Presents a ClusterQueueSupport as a JMS Connection. Building one immediately has the support
 * create its broker connections; start, stop and close are passed on to the support. Sessions are
 * new ClusterSession objects tied to this connection, and the exception listener is stored in the
 * support keyed by this connection, wrapped in an adapter. Connection-consumer, client ID and
 * metadata calls return null or do nothing.
 */
package com.pelbevia.tmqi.clusterclient;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class ClusterJMSConnecton implements Connection{
	protected ClusterQueueSupport support;
	protected ClusterJMSConnecton(ClusterQueueSupport support) throws JMSException{
		this.support = support;
		support.createConnection();
	}
	/**
	 * An InterruptedException from the support's close is caught and ignored, so close returns
	 * normally.
	 */
	@Override
	public void close() throws JMSException {
		try {
			support.close();
		} catch (InterruptedException e) {
			
		} 

	}

	@Override
	public ConnectionConsumer createConnectionConsumer(Destination arg0,
			String arg1, ServerSessionPool arg2, int arg3) throws JMSException {
		return null;
	}

	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic arg0,
			String arg1, String arg2, ServerSessionPool arg3, int arg4)
			throws JMSException {
		return null;
	}

	/**
	 * Both arguments are ignored; each call returns a new ClusterSession bound to this connection.
	 */
	@Override
	public Session createSession(boolean arg0, int arg1) throws JMSException {
		ClusterSession session = new ClusterSession(this);
		return session;
	}
	@Override
	public String getClientID() throws JMSException {
		return null;
	}
	/**
	 * Unwraps the user listener from the adapter that setExceptionListener stored for this
	 * connection; the cast relies on that adapter type being stored.
	 */
	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		ClusterQueueExceptionListener listener = support.getExceptionLinstener(this);
		if (listener != null) {
        	ExceptionListener userListener = ((ClusterExceptionListenerAdapter)listener).getListener();
            return userListener;
        }
		return null;
	}
	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		return null;
	}
	@Override
	public void setClientID(String arg0) throws JMSException {
	}
	@Override
	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		ClusterExceptionListenerAdapter adapter = new ClusterExceptionListenerAdapter(listener);
		support.setExceptionListener(this, adapter);
	}
	public ClusterQueueSupport getClusterQueueSupport() {
		return support;
	}
	public void start() throws JMSException {
		support.connectionStart();
	}
	@Override
	public void stop() throws JMSException {
		support.connectionStop();
	}
	/**
	 * Two wrappers are equal when they share the same or an equal support. hashCode below is 31
	 * plus the support's hash, which keeps the two methods consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        ClusterJMSConnecton clusterConn = (ClusterJMSConnecton) obj;
        return ((support == clusterConn.getClusterQueueSupport())
                || ((support != null)
                    && (support.equals(
                        clusterConn.getClusterQueueSupport()))));
	}
	
	@Override
    public int hashCode() {
        int result = 1;
        result = 31 * result
                 + ((this.support == null) ? 0 : this.support.hashCode());

        return result;
    }
	
}
