/*
 * Bridges the cluster exception callback to a JMS ExceptionListener: each ClusterQueueException
 * becomes a JMSException linked to the original, and nothing happens when no listener was given.
 */
package com.pelbevia.tmqi.clusterclient;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public class ClusterExceptionListenerAdapter implements ClusterQueueExceptionListener {
	
	private ExceptionListener listener;

	protected ClusterExceptionListenerAdapter(ExceptionListener listener) {
		this.listener = listener;
	}
	@Override
	public void onException(ClusterQueueException ex) {
		if(listener != null){
			JMSException e = new JMSException(ex.getMessage());
            e.setLinkedException(ex);
			listener.onException(e);
		}
	}
	public ExceptionListener getListener() {
        return listener;
    }
}
