package com.pelbevia.tmqi.clusterclient;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public class ClusterExceptionListenerAdapter implements ClusterQueueExceptionListener {

	private ExceptionListener listener;
	
	protected ClusterExceptionListenerAdapter(ExceptionListener listener) {
		this.listener = listener;
	}
	
	
	public void onException(ClusterQueueException ex) {
		if (listener != null) {
			JMSException exception = new JMSException(ex.getMessage());
			exception.setLinkedException(ex);
			listener.onException(exception);
		}
	}
	
	public ExceptionListener getListener() {
		return listener;
	}
}
