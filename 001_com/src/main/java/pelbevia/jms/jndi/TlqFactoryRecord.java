/*
 * Holds the settings for one factory node: a description and a remote address, timing values, flow
 * limits, a file receive directory, a send weight, a record id and a cache size. Each field has a
 * plain getter and setter with no range checks, so the defaults below apply only until a setter
 * overrides them.
 */
package pelbevia.jms.jndi;

public class TlqFactoryRecord {
		
	private String factoryDescription;
	
	private String remoteAddress;
	
	private int pingInterval=30;
	
	/**
	 * Defaults to 60000; the unit is not fixed by this record.
	 */
	private int responseTimeout=60000;
	
	private int consumerFlowlimit=10;
	
	private int consumerFlowThreshold=50;
	
	private int producerFlowBytesLimit=1000000;
	
	/**
	 * Defaults to an empty string rather than null.
	 */
	private String fileReceiveDirectory="";
	
	private int sendMessageWeight=1;
	
	/**
	 * Same default of 30 as the reconnect interval in TlqClusterFactoryRecord.
	 */
	private int reconnectInterval=30;
	
	/**
	 * No initializer, so the id is 0 until set.
	 */
	private int recordId;
	
	/**
	 * Defaults to 1 here, whereas the cluster factory record defaults to 10000.
	 */
	private int consumerCacheSize=1;

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public int getPingInterval() {
		return pingInterval;
	}

	public void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	public int getConsumerFlowlimit() {
		return consumerFlowlimit;
	}

	public void setConsumerFlowlimit(int consumerFlowlimit) {
		this.consumerFlowlimit = consumerFlowlimit;
	}

	public int getConsumerFlowThreshold() {
		return consumerFlowThreshold;
	}

	public void setConsumerFlowThreshold(int consumerFlowThreshold) {
		this.consumerFlowThreshold = consumerFlowThreshold;
	}

	public int getProducerFlowBytesLimit() {
		return producerFlowBytesLimit;
	}

	public void setProducerFlowBytesLimit(int producerFlowBytesLimit) {
		this.producerFlowBytesLimit = producerFlowBytesLimit;
	}

	public String getFileReceiveDirectory() {
		return fileReceiveDirectory;
	}

	public void setFileReceiveDirectory(String fileReceiveDirectory) {
		this.fileReceiveDirectory = fileReceiveDirectory;
	}

	public int getSendMessageWeight() {
		return sendMessageWeight;
	}

	public void setSendMessageWeight(int sendMessageWeight) {
		this.sendMessageWeight = sendMessageWeight;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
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
