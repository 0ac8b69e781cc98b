/*
 * Holds three string settings for a cluster queue: a JNDI name, a node queue name and a cluster
 * factory reference. Each starts as null and has a plain getter and setter with no validation.
 */
package pelbevia.jms.jndi;

public class TlqClusterQueueRecord {
	
	private String clusterQueueJndiName;
	
	private String nodeQueueName;
	
	private String clusterFactoryRef;

	public String getClusterQueueJndiName() {
		return clusterQueueJndiName;
	}

	public void setClusterQueueJndiName(String clusterQueueJndiName) {
		this.clusterQueueJndiName = clusterQueueJndiName;
	}

	public String getNodeQueueName() {
		return nodeQueueName;
	}

	public void setNodeQueueName(String nodeQueueName) {
		this.nodeQueueName = nodeQueueName;
	}

	public String getClusterFactoryRef() {
		return clusterFactoryRef;
	}

	public void setClusterFactoryRef(String clusterFactoryRef) {
		this.clusterFactoryRef = clusterFactoryRef;
	}
	
	
	
	
}
