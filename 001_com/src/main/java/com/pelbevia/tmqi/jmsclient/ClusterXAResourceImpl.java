/*
 * Presents a group of member XA resources as one XAResource by relaying each transaction call to
 * every member in list order. Membership changes and relayed calls hold the same lock, so adding
 * or removing a member waits for any relay in progress. Member results are combined only in
 * isSameRM and recover, and the timeout methods never consult members.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class ClusterXAResourceImpl implements XAResource {
	
	/**
	 * Members receive calls in insertion order, and a resource added twice receives each call
	 * twice.
	 */
	List<XAResource> xaResourceList;
	
	/**
	 * Monitor held during add, remove and each relayed call over the member list.
	 */
	Object lock = new Object();
	
	public ClusterXAResourceImpl(){
		xaResourceList = new ArrayList<XAResource>();
	}
	
	public List<XAResource> getXAResourceList() {
		return xaResourceList;
	}

	public void addXAResource(XAResource xaResource){
		synchronized(lock){
			xaResourceList.add(xaResource);
		}
	}
	
	public synchronized void removeXAResource(XAResource xaResource){
		synchronized(lock){
			xaResourceList.remove(xaResource);
		}
	}

	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		synchronized(lock){
			// An XAException from a member ends the loop and propagates, so members after it are
			// not committed.
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource xaResource = iter.next();
				xaResource.commit(xid,onePhase);
			}
		}
	}
	
	
	@Override
	public void end(Xid xid, int flags) throws XAException {
		synchronized(lock){
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource xaResource = iter.next();
				xaResource.end(xid,flags);
			}
		}
	}
	
	@Override
	public void forget(Xid xid) throws XAException {
		synchronized(lock){
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource xaResource = iter.next();
				xaResource.forget(xid);
			}
		}
	}

	@Override
	public int getTransactionTimeout() throws XAException {
		return 0;
	}

	@Override
	public boolean isSameRM(XAResource xaResource) throws XAException {
		// true only if every member resource reports the same resource manager
		boolean flag = false;
		synchronized(lock){
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource tmpXaResource = iter.next();
				if(tmpXaResource.isSameRM(xaResource)){
					flag = true;
				} else {
					// One mismatch decides the result, and with no members the loop never runs, so
					// the result stays false.
					flag = false;
					break;
				}
			}
		}
		return flag;
	}

	@Override
	public int prepare(Xid xid) throws XAException {
		synchronized(lock){
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource xaResource = iter.next();
				// Each member's vote is discarded, and 0 (XAResource.XA_OK) is returned whatever
				// the members reported.
				xaResource.prepare(xid);
			}
		}
		return 0;
	}

	@Override
	public Xid[] recover(int flag) throws XAException {
		// The set merges Xids reported by several members according to Xid equality, and a member
		// returning null adds nothing.
		Set<Xid> xidSet = new HashSet<Xid>();
		synchronized(lock){
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource xaResource = iter.next();
				Xid[] xidArr = xaResource.recover(flag);
				if(xidArr == null) {
					continue;
				}
				for(int i=0; i<xidArr.length; i++) {
					xidSet.add(xidArr[i]);
				}
			}
		}
		if(xidSet.size()>0) {
			Xid[] tmpXidArr = new Xid[xidSet.size()];
			xidSet.toArray(tmpXidArr);
			return tmpXidArr;
		} else {
			// When no member reports an Xid, including when the list is empty, the result is null
			// rather than an empty array.
			return null;
		} 
	}

	@Override
	public void rollback(Xid xid) throws XAException {
		synchronized(lock){
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource xaResource = iter.next();
				xaResource.rollback(xid);
			}
		}		
	}

	@Override
	public boolean setTransactionTimeout(int seconds) throws XAException {
		return false;
	}

	@Override
	public void start(Xid xid, int flags) throws XAException {
		synchronized(lock){
			Iterator<XAResource> iter = xaResourceList.iterator();
			while(iter.hasNext()){
				XAResource xaResource = iter.next();
				xaResource.start(xid, flags);
			}
		}
	}
	
}
