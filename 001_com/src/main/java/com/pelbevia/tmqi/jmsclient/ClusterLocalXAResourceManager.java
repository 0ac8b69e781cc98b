/*
 * Keeps one open JTA transaction, begun through an Atomikos UserTransactionManager, in which added
 * XA resources are enlisted. commit and rollback delist every listed resource, finish the
 * transaction, begin a new one and enlist the same resources again, so after success the same set
 * works under a fresh transaction. List changes and the switch of transactions happen while
 * holding lock.
 */
package com.pelbevia.tmqi.jmsclient;

import com.atomikos.icatch.jta.UserTransactionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

public class ClusterLocalXAResourceManager {

	UserTransactionManager tm;
	javax.transaction.Transaction tx;
	List<XAResource> xaResourceList = new ArrayList<XAResource>();
	Object lock = new Object();
	
	public ClusterLocalXAResourceManager() throws SystemException, NotSupportedException {
		tm = new UserTransactionManager();
		// A transaction is begun at once, so resources can be enlisted right after construction.
		tm.begin();
		tx = tm.getTransaction();
	}
	
	public List<XAResource> getXAResourceList() {
		return xaResourceList;
	}
	
	public void addXAResource(XAResource resource) throws JMSException {
		synchronized(lock) {
			xaResourceList.add(resource);
			try {
				tx.enlistResource(resource);
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
	}
	
	public synchronized void removeXAResource(XAResource resource) throws JMSException {
		synchronized(lock) {
			xaResourceList.remove(resource);
			try {
				tx.delistResource(resource, XAResource.TMSUCCESS);
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
	}
	
	public javax.transaction.Transaction getTransaction() {
		return tx;
	}
	
	public void commit() throws JMSException {
		
		synchronized(lock) {
			try {
				Iterator<XAResource> it = xaResourceList.iterator();
				while (it.hasNext()) {
					// Each resource is delisted with TMSUCCESS, ending its work in tx before the
					// commit.
					tx.delistResource(it.next(), XAResource.TMSUCCESS);
				}
				tm.commit();
				// The new transaction is fetched into tx so later add, remove and re-enlist calls
				// target it.
				tm.begin();
				tx = tm.getTransaction();
			} catch (Exception e) {
				// On failure a rollback is tried, its own error only printed, and no new
				// transaction is begun.
				try { tm.rollback(); } catch (Exception e1) { e1.printStackTrace(); }
				throw new JMSException(e.getMessage());
			}

			try {
				Iterator<XAResource> it = xaResourceList.iterator();
				while (it.hasNext()) {
					tx.enlistResource(it.next());
				}
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
			
		}
	}
	
	public void rollback() throws JMSException {
		
		synchronized(lock) {
			// Set just before tm.rollback: if a delist fails the handler rolls back, but if
			// tm.rollback itself throws it is not tried again.
			boolean rollbackFlag = false;
			try {
				Iterator<XAResource> it = xaResourceList.iterator();
				while (it.hasNext()) {
					tx.delistResource(it.next(), XAResource.TMSUCCESS);
				}
				rollbackFlag = true;
				tm.rollback();
				tm.begin();
				tx = tm.getTransaction();
			} catch (Exception e) {
				try {
					if (!rollbackFlag) tm.rollback();
				} catch (Exception e1) { e1.printStackTrace(); }
				throw new JMSException(e.getMessage());
			}
			
			try {
				Iterator<XAResource> it = xaResourceList.iterator();
				while (it.hasNext()) {
					tx.enlistResource(it.next());
				}
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
			
		}
	}
	
	public void close() {
		
	}
	
}
