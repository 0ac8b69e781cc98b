/*
 * Holds the settings for one cluster connection factory: a JNDI name, a description and a type as
 * strings, a reconnect interval that defaults to 30, and a consumer cache size that defaults to
 * 10000. It also holds a list of per-node TlqFactoryRecord entries. Accessors are plain, with no
 * range or null checks.
 */
package pelbevia.jms.jndi;

import java.util.ArrayList;
import java.util.List;

public class TlqClusterFactoryRecord {
	
	private String clusterFactoryJndiName;
	
	private String clusterFactoryDescription;
	
	private String clusterFactoryType;
	
	private int reconnectInterval=30;
	
	private int consumerCacheSize=10000;
	
	/**
	 * Starts as an empty list; the getter returns this list itself, so callers can add node
	 * records to it directly, and the setter replaces it and may set it to null.
	 */
	private List<TlqFactoryRecord> factoryRecords=new ArrayList<TlqFactoryRecord>();

	public String getClusterFactoryJndiName() {
		return clusterFactoryJndiName;
	}

	public void setClusterFactoryJndiName(String clusterFactoryJndiName) {
		this.clusterFactoryJndiName = clusterFactoryJndiName;
	}

	public String getClusterFactoryDescription() {
		return clusterFactoryDescription;
	}

	public void setClusterFactoryDescription(String clusterFactoryDescription) {
		this.clusterFactoryDescription = clusterFactoryDescription;
	}

	public String getClusterFactoryType() {
		return clusterFactoryType;
	}

	public void setClusterFactoryType(String clusterFactoryType) {
		this.clusterFactoryType = clusterFactoryType;
	}

	public List<TlqFactoryRecord> getFactoryRecords() {
		return factoryRecords;
	}

	public void setFactoryRecords(List<TlqFactoryRecord> factoryRecords) {
		this.factoryRecords = factoryRecords;
	}

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(int reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public int getConsumerCacheSize() {
		return consumerCacheSize;
	}

	public void setConsumerCacheSize(int consumerCacheSize) {
		this.consumerCacheSize = consumerCacheSize;
	}
	
	
	
	
}
