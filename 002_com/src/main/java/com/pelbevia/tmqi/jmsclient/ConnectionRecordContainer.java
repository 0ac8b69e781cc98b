/*
 * Pairs one factory record, holding a cluster connection's settings, with that connection's
 * sessions keyed by id.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.HashMap;

import pelbevia.jms.jndi.TlqFactoryRecord;

/**
 * 保存某个簇连接对应的配置信息和Session列表
 */

public class ConnectionRecordContainer {
	/** 连接配置信息 */
	private TlqFactoryRecord factoryRecord;
	/** 某一簇连接的Session列表 */
	private HashMap<Integer, ClusterSessionImpl> sessions;
	
	public ConnectionRecordContainer(TlqFactoryRecord factoryRecord) {
		this.factoryRecord = factoryRecord;
		
		// The session map starts empty.
		this.sessions = new HashMap<Integer, ClusterSessionImpl>();
	}

	public TlqFactoryRecord getFactoryRecord() {
		return factoryRecord;
	}

	public void setFactoryRecord(TlqFactoryRecord factoryRecord) {
		this.factoryRecord = factoryRecord;
	}
	
	public void addSession(Integer sessionGid, ClusterSessionImpl session) {
		// A second session under the same id replaces the first.
		sessions.put(sessionGid, session);
	}
	
	public ClusterSessionImpl getSession(Integer sessionGid) {
		// Null when no session has that id.
		return sessions.get(sessionGid);
	}
	
	public HashMap<Integer, ClusterSessionImpl> getSessions() {
		// Returns the live map, so changes made through it affect this container.
		return sessions;
	}
}
