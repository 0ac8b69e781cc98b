/*
 * Routes each XA call to one cluster member's XAResourceImpl, chosen once per transaction. start
 * reuses the session's current connection key or asks ConntionMemberKey for the next one, looks
 * that key up in xaResources, starts the member branch and records the key on the session. end,
 * prepare, commit, rollback and forget then go to the member under that recorded key, so start
 * must come first or they throw XAException. commit and rollback clear the key and reset the
 * session's transacted count to 0. With no key set, recover and setTransactionTimeout fan out to
 * every member and isSameRM falls back to identity.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.jmsclient.XAResourceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class  ClusXAResourceImpl implements XAResource {
	static Logger logger = LoggerFactory.getLogger(ClusXAResourceImpl.class);
	/**
	 * Maps a connection key to its XAResourceImpl; every routed call looks up the session's
	 * current key here, and a missing entry makes the call throw.
	 */
	public ConcurrentHashMap xaResources = new ConcurrentHashMap();
	private ConntionMemberKey conntionMemberkey;
	private  ClusSession clusSession=null;
	public ClusXAResourceImpl(ClusSession clusSession, ConntionMemberKey conntionMemberkey) throws JMSException {
		 this.clusSession =clusSession;
		 this.conntionMemberkey = conntionMemberkey;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null)
			throw new XAException("trans is not begain!");
		logger.trace(" start  trans on connkey="+key+" ok,xid="+xid);
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else{	
		    xaResource.commit(xid, onePhase);
			// Runs only when the member commit returns normally, so a failed commit leaves the key
			// bound for a later rollback or retry on the same member.
			clusSession.setCurrentTransConntionKey(null);
			clusSession.setHaveTransedNum(0);
			logger.trace(" end  trans on connkey="+key+" ok,xid="+xid);
		}
		
	}
	

	/**
	 * The key is deliberately kept here, since prepare and commit must reach the same member that
	 * did the work.
	 */
	public void end(Xid xid, int flags) throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else{
			xaResource.end(xid, flags);
		}
	}
	public void forget(Xid xid) throws XAException{
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else
		    xaResource.forget(xid);
	}

	
	public int getTransactionTimeout() throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else
		    return xaResource.getTransactionTimeout();
	
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null)
			return xares == this;
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else
		    return xaResource.isSameRM(xares);
		
	}

	public int prepare(Xid xid) throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else
		    return xaResource.prepare(xid);

		
	}
	public Xid[] recover(int flag) throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null){
			// Merges the in-doubt xids of all members, skipping null arrays; two members returning
			// 2 xids and null give an array of length 2.
			List all = new ArrayList();
			for (Iterator it = xaResources.values().iterator(); it.hasNext();) {
				Xid[] xids = ((XAResourceImpl) it.next()).recover(flag);
				if (xids != null)
					for (int i = 0; i < xids.length; i++)
						all.add(xids[i]);
			}
			return (Xid[]) all.toArray(new Xid[all.size()]);
		}
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else
		    return xaResource.recover(flag);
		
	}

	public void rollback(Xid xid)   throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null)
			throw new XAException("trans is not begain!");
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else{
			 xaResource.rollback(xid);
			 clusSession.setCurrentTransConntionKey(null);
			 clusSession.setHaveTransedNum(0);
				logger.trace("rollback end  trans on connkey="+key+" ok");
		}
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		String key =clusSession.getCurrentTransConntionKey();
		if(key == null){
			// Starts false on an empty map, so with no members the call reports failure.
			boolean ok = !xaResources.isEmpty();
			for (Iterator it = xaResources.values().iterator(); it.hasNext();) {
				// The loop does not stop on a refusal, so every member still receives the timeout
				// and one refusal makes the result false.
				if (!((XAResourceImpl) it.next()).setTransactionTimeout(seconds))
					ok = false;
			}
			return ok;
		}
		XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(key);
		if(xaResource==null)
			throw new XAException("current XAResourceImpl is notexit!");
		else
		    return xaResource.setTransactionTimeout(seconds);
	
	}
	public void start(Xid xid, int flags) throws XAException {
		String connkey;
		// A key already bound means this start joins or resumes the transaction on the same
		// member.
		if(this.clusSession.getCurrentTransConntionKey() != null)
				connkey=clusSession.getCurrentTransConntionKey();
			else{
				try
				{
					connkey = conntionMemberkey.getNextconnkey();
				}catch (JMSException e) {
					// getErrorCode returns a String, so the JMS error code becomes the
					// XAException's message.
					throw new XAException(e.getErrorCode());
				}
		    }
		    logger.trace("will start new trans on connkey="+connkey);
			XAResourceImpl xaResource = (XAResourceImpl) xaResources.get(connkey);
			if(xaResource==null)
				throw new XAException("current connkey{"+connkey+"} XAResourceImpl is notexit!");
			else{
				 xaResource.start(xid, flags);
			}
		    // Recorded only after the member start succeeds; if it throws, the session keeps its
		    // previous key.
		    clusSession.setCurrentTransConntionKey(connkey);
			logger.trace("start new trans on connkey="+connkey+" ok");
		
	}
	

}
