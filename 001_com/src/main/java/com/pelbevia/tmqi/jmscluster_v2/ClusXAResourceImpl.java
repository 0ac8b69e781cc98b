/*
 * Presents one XAResource that delegates to several per-connection XAResourceImpl objects, held in
 * xaResources under their connection keys. start picks a key, either the session's current
 * transaction key or the next healthy one from ConntionMemberKey, starts the branch on that
 * resource and stores the key in the session. Every later call looks up that same key and
 * delegates to it. commit and rollback clear the key and reset the session's transacted count, so
 * the next start may pick another member. Without a current key, most calls throw, but isSameRM
 * compares identity, recover gathers from every resource and setTransactionTimeout applies to all
 * of them.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.jmsclient.XAResourceImpl;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ClusXAResourceImpl implements XAResource {
	static Logger logger = LoggerFactory.getLogger(ClusXAResourceImpl.class);

	/**
	 * This class only reads the map. Each key that start can choose must already have an entry, or
	 * start throws.
	 */
	public ConcurrentHashMap xaResources = new ConcurrentHashMap();
	private ConntionMemberKey conntionMemberkey;
	private ClusSession clusSession;

	public ClusXAResourceImpl(ClusSession clusSession,
			ConntionMemberKey conntionMemberkey) throws JMSException {
		super();
		this.clusSession = clusSession;
		this.conntionMemberkey = conntionMemberkey;
	}
	
	public void commit(Xid xid, boolean onePhase) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null)
			throw new XAException("trans is not begain!");
		logger.trace(" start  trans on connkey=" + key + " ok,xid=" + xid);
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");

		xar.commit(xid, onePhase);
		// Runs only when the delegate commit returns normally. A thrown XAException leaves the key
		// and count set, so the session stays bound to that member.
		clusSession.setCurrentTransConntionKey(null);
		clusSession.setHaveTransedNum(0);
		logger.trace(" end  trans on connkey=" + key + " ok,xid=" + xid);
	}

	public void end(Xid xid, int flags) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		xar.end(xid, flags);
	}

	public void forget(Xid xid) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		xar.forget(xid);
	}

	public int getTransactionTimeout() throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		return xar.getTransactionTimeout();
	}

	public boolean isSameRM(XAResource other) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null)
			return other == this;
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		return xar.isSameRM(other);
	}

	public int prepare(Xid xid) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		return xar.prepare(xid);
	}

	public Xid[] recover(int flag) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		// With no bound member, recovery falls back to asking every member.
		if (key == null)
			return recoverAll(flag);
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		return xar.recover(flag);
	}

	/**
	 * Concatenates the arrays from each delegate and skips null results. For example, delegates
	 * returning 2 xids and null give an array of 2, and an empty map gives an empty array.
	 */
	private Xid[] recoverAll(int flag) throws XAException {
		List result = new ArrayList();
		Iterator it = xaResources.values().iterator();
		while (it.hasNext()) {
			Xid[] xids = ((XAResourceImpl) it.next()).recover(flag);
			if (xids != null)
				result.addAll(Arrays.asList(xids));
		}
		return (Xid[]) result.toArray(new Xid[result.size()]);
	}

	public void rollback(Xid xid) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		xar.rollback(xid);
		clusSession.setCurrentTransConntionKey(null);
		clusSession.setHaveTransedNum(0);
		logger.trace("rollback end  trans on connkey=" + key + " ok");
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		String key = clusSession.getCurrentTransConntionKey();
		if (key == null) {
			// Starts as false on an empty map, so the call reports failure when there is nothing
			// to configure. One delegate returning false makes the result false, but the loop
			// still applies the timeout to the rest.
			boolean ok = !xaResources.isEmpty();
			Iterator it = xaResources.values().iterator();
			while (it.hasNext()) {
				if (!((XAResourceImpl) it.next()).setTransactionTimeout(seconds))
					ok = false;
			}
			return ok;
		}
		XAResourceImpl xar = (XAResourceImpl) xaResources.get(key);
		if (xar == null)
			throw new XAException("current XAResourceImpl is notexit!");
		return xar.setTransactionTimeout(seconds);
	}

	public void start(Xid xid, int flags) throws XAException {
		String connkey = null;
		// A start while a transaction is already bound stays on the same member instead of picking
		// a new one.
		if (clusSession.getCurrentTransConntionKey() != null)
			connkey = clusSession.getCurrentTransConntionKey();
		else {
			try {
				connkey = conntionMemberkey.getNextconnkey();
			} catch (JMSException e) {
				// JMSException.getErrorCode returns a String, so the code becomes the XAException
				// message.
				throw new XAException(e.getErrorCode());
			}
		}

		logger.trace("will start new trans on connkey=" + connkey);

		XAResourceImpl xar = (XAResourceImpl) xaResources.get(connkey);
		if (xar == null)
			throw new XAException("current connkey{" + connkey
					+ "} XAResourceImpl is notexit!");
		xar.start(xid, flags);
		// The key is recorded only after the delegate start succeeds, so a failed start leaves the
		// session unbound.
		clusSession.setCurrentTransConntionKey(connkey);
		logger.trace("start new trans on connkey=" + connkey + " ok");

	}

}
