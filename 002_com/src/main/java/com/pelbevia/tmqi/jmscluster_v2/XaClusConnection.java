/*
 * Makes a cluster connection whose sessions always run in XA mode. It marks itself XA, forces each
 * session to be transacted with SESSION_TRANSACTED, and flags the session as XA and ignore-close.
 * createXASession goes through that same path, so the arguments it passes are replaced.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class XaClusConnection extends ClusConnection implements XAConnection {

	private TransactionManager transactionManager;

	public XaClusConnection(ClusConnectionFactory cluConnectionFactory, TransactionManager transactionManager) {
		super(cluConnectionFactory);
		this.transactionManager = transactionManager;
		super.setXA(true);
	}

	public Session createSession(boolean transacted, int ackMode) throws JMSException {
		try {
			boolean isXa = true;
			if (isXa) {
				// XA sessions are always transacted
				transacted = true;
				ackMode = Session.SESSION_TRANSACTED;
			}
			ClusSession session = (ClusSession) super.createSession(transacted, ackMode);
			if (isXa) {
				// Flags the session so a close call is ignored.
				session.setIgnoreClose(true);
				session.setIsXa(true);
			} else {
				session.setIgnoreClose(false);
			}
			return session;
		} catch (JMSException e) {
			// Any JMSException from session creation is rethrown under the message "Rollback
			// Exception", with the original kept as cause.
			JMSException jmsException = new JMSException("Rollback Exception");
			jmsException.initCause(e);
			throw jmsException;
		}
	}

	protected XAResource createXaResource(ClusSession session) throws JMSException {
		return session.getXAResource();
	}

	/**
	 * Both callbacks are empty, so registering it has no effect on completion.
	 */
	protected class Synchronization implements javax.transaction.Synchronization {

		private final ClusSession session;

		private Synchronization(ClusSession session) {
			this.session = session;
		}

		public void beforeCompletion() {
		}

		public void afterCompletion(int status) {
		}
	}

	public XASession createXASession() throws JMSException {
		// The cast succeeds only if the returned session implements XASession.
		return (XASession) createSession(false, Session.AUTO_ACKNOWLEDGE);
	}
}
