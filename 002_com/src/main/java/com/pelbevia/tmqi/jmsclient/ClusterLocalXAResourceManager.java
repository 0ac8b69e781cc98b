package com.pelbevia.tmqi.jmsclient;

import com.atomikos.icatch.jta.UserTransactionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class ClusterLocalXAResourceManager {

	UserTransactionManager tm;

	Transaction tx;

	List<XAResource> xaResourceList = new ArrayList<XAResource>();

	Object lock = new Object();

	public ClusterLocalXAResourceManager() throws SystemException,
			NotSupportedException {
		tm = new UserTransactionManager();
		tm.begin();
		tx = tm.getTransaction();
	}

	public List<XAResource> getXAResourceList() {
		return xaResourceList;
	}

	public void addXAResource(XAResource xaResource) throws JMSException {
		synchronized (lock) {
			xaResourceList.add(xaResource);
			try {
				tx.enlistResource(xaResource);
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
	}

	public synchronized void removeXAResource(XAResource xaResource)
			throws JMSException {
		synchronized (lock) {
			xaResourceList.remove(xaResource);
			try {
				tx.delistResource(xaResource, XAResource.TMSUCCESS);
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
	}

	public Transaction getTransaction() {
		return tx;
	}

	public void commit() throws JMSException {
		synchronized (lock) {
			try {
				Iterator<XAResource> xaResources = xaResourceList.iterator();
				while (xaResources.hasNext()) {
					tx.delistResource(xaResources.next(), XAResource.TMSUCCESS);
				}
				tm.commit();
			} catch (Exception e) {
				try {
					tm.rollback();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				throw new JMSException(e.getMessage());
			}

			try {
				tm.begin();
				tx = tm.getTransaction();
				Iterator<XAResource> xaResources = xaResourceList.iterator();
				while (xaResources.hasNext()) {
					tx.enlistResource(xaResources.next());
				}
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
	}

	public void rollback() throws JMSException {
		synchronized (lock) {
			boolean isRollback = false;
			try {
				Iterator<XAResource> xaResources = xaResourceList.iterator();
				while (xaResources.hasNext()) {
					tx.delistResource(xaResources.next(), XAResource.TMSUCCESS);
				}
				isRollback = true;
				tm.rollback();
			} catch (Exception e) {
				try {
					if (!isRollback) {
						tm.rollback();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				throw new JMSException(e.getMessage());
			}

			try {
				tm.begin();
				tx = tm.getTransaction();
				Iterator<XAResource> xaResources = xaResourceList.iterator();
				while (xaResources.hasNext()) {
					tx.enlistResource(xaResources.next());
				}
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
	}

	public void close() {

	}
}
