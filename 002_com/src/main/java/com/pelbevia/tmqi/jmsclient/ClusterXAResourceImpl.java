/*
 * Presents a list of XAResources as one by forwarding each XA call to every member under a shared
 * lock. prepare records, per Xid, which members voted read-only; commit and rollback skip those
 * members and drop the record. If every member votes read-only the combined vote is XA_RDONLY,
 * otherwise 0. ClusterReceiver.close removes its session's resource from this list.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA事务的资源，将多个XAResource封装为一个
 *   
 */
public class ClusterXAResourceImpl implements XAResource{

	/** 被封装的XAResource列表 */
	List<XAResource> xaResourceList;
	/**
	 * Guards xaResourceList and readOnlyMap; getXAResourceList hands out the live list without
	 * taking it.
	 */
	Object lock = new Object();
	/** 在prepare阶段返回只读的XAResource */
	Map<Xid, Set<XAResource>> readOnlyMap = new HashMap<Xid, Set<XAResource>>();
	
	public ClusterXAResourceImpl() {
		xaResourceList = new ArrayList<XAResource>();
	}
	
	public List<XAResource> getXAResourceList() {
		return xaResourceList;
	}
	public void addXAResource(XAResource xaResource) {
		synchronized(lock) {
			xaResourceList.add(xaResource);
		}
	}
	
	public synchronized void removeXAResource(XAResource xaResource) {
		synchronized(lock) {
			xaResourceList.remove(xaResource);
		}
	}
	
	@Override
	public void commit(Xid xid, boolean isonephase) throws XAException {
		synchronized(lock) {
			// Removing the entry keeps the map from growing across transactions. An exception from
			// one member stops the loop, and the members after it are not committed.
			Set<XAResource> readOnly = readOnlyMap.remove(xid);
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()) {
				XAResource xar = iter.next();
				if (readOnly != null && readOnly.contains(xar)) {
					continue;
				}
				
				xar.commit(xid, isonephase);
			}
		}
	}
	@Override
	public void end(Xid xid, int flag) throws XAException {
		synchronized(lock) {
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()) {
				XAResource xar = iter.next();
				
				xar.end(xid, flag);
			}
		}
	}
	
	@Override
	public void forget(Xid xid) throws XAException {
		synchronized(lock) {
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()) {
				XAResource xar = iter.next();
				
				xar.forget(xid);
			}
		}
	}
	
	@Override
	public int getTransactionTimeout() throws XAException {
		// Timeouts are not forwarded: the getter reports 0 and the setter reports false.
		return 0;
	}
	
	@Override
	public boolean isSameRM(XAResource resourceManager) throws XAException {
		// True only if every member says true, and false for an empty list; with members [A,B], A
		// true and B false gives false.
		boolean result = false;
		synchronized(lock) {
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()) {
				XAResource xar = iter.next();
				
				result = xar.isSameRM(resourceManager);
				if (!result) {
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public int prepare(Xid xid) throws XAException {
		synchronized(lock) {
			Set<XAResource> readOnly = new HashSet<XAResource>();
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()) {
				XAResource xar = iter.next();
				
				if (xar.prepare(xid) == XA_RDONLY) {
					readOnly.add(xar);
				}
			}
			// Three members all read-only returns XA_RDONLY and stores nothing; one read-only of
			// three stores that one and returns 0. An empty list returns 0.
			if (!xaResourceList.isEmpty() && readOnly.size() == xaResourceList.size()) {
				return XA_RDONLY;
			}
			if (!readOnly.isEmpty()) {
				readOnlyMap.put(xid, readOnly);
			}
		}
		
		return 0;
	}
	
	@Override
	public Xid[] recover(int flag) throws XAException {
		// Gathering into a set removes Xids reported by more than one member; when none are
		// pending, null is returned rather than an empty array.
		Set pendingXids = new HashSet();
		Xid xids[];
		synchronized(lock) {
			for(Iterator<XAResource> i = xaResourceList.iterator(); i.hasNext();) {
				XAResource xar = (XAResource)i.next();
				Xid xidArr[] = xar.recover(flag);
				for(int j = 0; j < xidArr.length; j++) {
					pendingXids.add(xidArr[j]);
				}
			}
			
			
		}
		if(pendingXids.size() > 0) {
			xids = new Xid[pendingXids.size()];
			pendingXids.toArray(xids);
			return xids;
		} else {
			return null;
		}
	}
	
	@Override
	public void rollback(Xid xid) throws XAException {
		synchronized(lock) {
			// Skips the members that voted read-only, as commit does.
			Set<XAResource> readOnly = readOnlyMap.remove(xid);
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()) {
				XAResource xar = iter.next();
				if (readOnly != null && readOnly.contains(xar)) {
					continue;
				}
				
				xar.rollback(xid);
			}
		}
	}
	@Override
	public boolean setTransactionTimeout(int xx) throws XAException {
		return false;
	}
	
	@Override
	public void start(Xid xid, int flag) throws XAException {
		synchronized(lock) {
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()) {
				XAResource xar = iter.next();
				
				// Each member gets the same Xid and flag; an exception stops the loop at the
				// failing member.
				xar.start(xid, flag);
			}
		}
	}
}
