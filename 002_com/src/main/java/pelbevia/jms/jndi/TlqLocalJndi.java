/*
 * Loads a local JNDI description from an XML file into two maps. The first holds cluster factory
 * records keyed by JNDI name, each with a list of per-server factory records; the second holds
 * cluster queue records keyed by queue JNDI name. The constructor does all parsing and validation
 * up front and fails with TlqLocalJndiException on the first bad value. Each value is read through
 * getElementText, which also stores that element's lineNumber attribute in g_lineno. The check
 * helpers then append that line through appendLineNo, so each check must run right after reading
 * the value it refers to.
 */
package pelbevia.jms.jndi;

import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TlqLocalJndi {
	private String description;
	private Hashtable<String, TlqClusterFactoryRecord> clusterFactoryRecords;
	private Hashtable<String, TlqClusterQueueRecord> clusterQueues;
	/**
	 * Line of the element last read by getElementText, or -1 when that lookup found nothing; error
	 * messages read it to point at the offending line.
	 */
	private int g_lineno;

	public TlqLocalJndi(String filePath) throws TlqLocalJndiException {
		clusterFactoryRecords = new Hashtable<String, TlqClusterFactoryRecord>();
		clusterQueues = new Hashtable<String, TlqClusterQueueRecord>();
		g_lineno = 0;
		try {
			// Every element read below must carry a lineNumber attribute, because getElementText
			// parses it.
			Document xmldoc = TlqLocalJndiSAX.readXml(filePath);

			/* read all cluster-factory-records */
			NodeList children = xmldoc
					.getElementsByTagName("cluster-factory-record");
			// At least one cluster factory record is required, and getElementsByTagName searches
			// the whole document, so records may sit at any depth.
			if (children.getLength() == 0) {
				throw new TlqLocalJndiException("can't find cluster-factory-record");
			}
			// parse children
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element clusterFactoryRecordNode = (Element) node;
				TlqClusterFactoryRecord clusterFactoryRecord = new TlqClusterFactoryRecord();

				String jndiName = getElementText(clusterFactoryRecordNode,
						"cluster-factory-jndi-name");
				checkNotNull(jndiName, "cluster-factory-jndi-name");
				// The duplicate message reuses g_lineno from the jndi-name read just above, so it
				// reports the line of the second occurrence.
				if (clusterFactoryRecords.containsKey(jndiName)) {
					throw new TlqLocalJndiException("duplicated " + jndiName + " for " + 
							"cluster-factory-jndi-name" + appendLineNo());
				}
				clusterFactoryRecord.setClusterFactoryJndiName(jndiName);
				
				String qcftype = getElementText(
						clusterFactoryRecordNode, "cluster-factory-type");
				checkNotNull(qcftype, "cluster-factory-type");
				// Matching is case-insensitive, but the type is stored with its original casing.
				checkValidQcf(qcftype);
				clusterFactoryRecord.setClusterFactoryType(qcftype);
				
				// getElementText searches all descendants, so this tag must appear exactly once
				// anywhere under the cluster record. A second copy inside a factory-record makes
				// it read as absent.
				String reconnectInterval = getElementText(
						clusterFactoryRecordNode, "reconnect-interval");
				// Only an absent tag skips this block; an empty element yields "", which
				// checkInteger rejects, unlike the per-server values below, which also skip empty
				// text.
				if (reconnectInterval != null) {
					int rc = checkInteger(reconnectInterval);
					checkGreaterEqualThan(rc, 0, "reconnect-interval");
					clusterFactoryRecord.setReconnectInterval(rc);
				}
				
				String csz = getElementText(clusterFactoryRecordNode, 
					"consumer-cache-size");
				if (csz != null) {
					int rc = checkInteger(csz);
					// Cache size must be at least 1, while reconnect-interval accepts 0.
					checkGreaterEqualThan(rc, 1, "consumer-cache-size");
					clusterFactoryRecord.setConsumerCacheSize(rc);
				}
								
				// The record is stored before its factory records are parsed; any later exception
				// aborts the constructor, so a partly built object is never handed out.
				clusterFactoryRecords.put(jndiName, clusterFactoryRecord);
				
				/*read detail factory records*/				
				NodeList factoryRecordNodes = clusterFactoryRecordNode.getElementsByTagName("factory-record");	
				// The search covers all descendants, so each cluster record needs at least one
				// factory-record element somewhere beneath it.
				if (factoryRecordNodes.getLength() == 0) {
					throw new TlqLocalJndiException("can't find factory-record in " + jndiName);
				}
				
				List<TlqFactoryRecord> factoryRecords = clusterFactoryRecord.getFactoryRecords();
				
				for (int j = 0; j < factoryRecordNodes.getLength(); j++) {
					node = factoryRecordNodes.item(j);
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element factoryRecordNode = (Element) node;
					TlqFactoryRecord factoryRecord = new TlqFactoryRecord();
					
					String remoteAddress = getElementText(factoryRecordNode, "remote-address");
					checkNotNull(remoteAddress, "remote-address");
					factoryRecord.setRemoteAddress(remoteAddress);
					
					String pi = getElementText(factoryRecordNode, "ping-interval");
					// Each optional per-server integer is skipped when absent or empty and
					// otherwise parsed and bounded. ping-interval, response-timeout and
					// consumer-flow-limit allow 0; the flow threshold, byte limit and send weight
					// need at least 1.
					if (pi!=null && !pi.equals("")){
						int rc = checkInteger(pi);
						checkGreaterEqualThan(rc, 0, "ping-interval");
						factoryRecord.setPingInterval(rc);
					}
					
					String rt = getElementText(factoryRecordNode, "response-timeout");
					if (rt!=null && !rt.equals("")){
						int rc = checkInteger(rt);
						checkGreaterEqualThan(rc, 0, "response-timeout");
						factoryRecord.setResponseTimeout(rc);
					}
					
					String flowLimit = getElementText(factoryRecordNode, "consumer-flow-limit");
					if (flowLimit!=null && !flowLimit.equals("")){
						int rc = checkInteger(flowLimit);
						checkGreaterEqualThan(rc, 0, "consumer-flow-limit");
						factoryRecord.setConsumerFlowlimit(rc);
					}
					
					String flowThreshold = getElementText(factoryRecordNode, "consumer-flow-threshold");
					if (flowThreshold!=null && !flowThreshold.equals("")){
						int rc = checkInteger(flowThreshold);
						checkGreaterEqualThan(rc, 1, "consumer-flow-threshold");
						factoryRecord.setConsumerFlowThreshold(rc);
					}
					
					String flowBytesLimit = getElementText(factoryRecordNode, "producer-flow-bytes-limit");
					if (flowBytesLimit!=null && !flowBytesLimit.equals("")){
						int rc = checkInteger(flowBytesLimit);
						checkGreaterEqualThan(rc, 1, "producer-flow-bytes-limit");
						factoryRecord.setProducerFlowBytesLimit(rc);
					}
					
					String sendMsgWeight = getElementText(factoryRecordNode, "send-message-weight");
					if (sendMsgWeight!=null && !sendMsgWeight.equals("")){
						int rc = checkInteger(sendMsgWeight);
						checkGreaterEqualThan(rc, 1, "send-message-weight");
						factoryRecord.setSendMessageWeight(rc);
					}
					
					//copy parent parameters to child
					factoryRecord.setReconnectInterval(clusterFactoryRecord.getReconnectInterval());
					// Parent values are copied onto every child; when the parent tags were absent,
					// whatever the parent record held by default is copied instead.
					factoryRecord.setConsumerCacheSize(clusterFactoryRecord.getConsumerCacheSize());
					
					// recordId is the index j within this cluster record's factory-record list, so
					// ids restart at 0 for each cluster record.
					factoryRecord.setRecordId(j);
					factoryRecords.add(factoryRecord);
				}
			}
			
			/*read all cluster-queue-records*/
			children = xmldoc
					.getElementsByTagName("cluster-queue-record");
			// At least one cluster queue record is also required, found anywhere in the document.
			if (children.getLength() == 0) {
				throw new TlqLocalJndiException("can't find cluster-queue-record");
			}
			// parse children
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element clusterQueueRecordNode = (Element) node;
				String queueJndiName = getElementText(clusterQueueRecordNode,
						"cluster-queue-jndi-name");
				checkNotNull(queueJndiName, "cluster-queue-jndi-name");
				// Unlike the factory duplicate check, this message carries no line suffix.
				if (clusterQueues.containsKey(queueJndiName)) {
					throw new TlqLocalJndiException("duplicated " + queueJndiName + " for " + 
							"cluster-queue-jndi-name");
				}
				
				String queueName = getElementText(clusterQueueRecordNode, 
						"node-queue-name");
				checkNotNull(queueName, "node-queue-name");				
				TlqClusterQueueRecord clusterQueueRecord = new TlqClusterQueueRecord();
				clusterQueueRecord.setClusterQueueJndiName(queueJndiName);
				clusterQueueRecord.setNodeQueueName(queueName);
				clusterQueues.put(queueJndiName, clusterQueueRecord);
			}			
		} catch (Exception e) {
			// A TlqLocalJndiException from the checks passes through unchanged. Any other
			// exception, such as a parse failure or a NumberFormatException from a missing
			// lineNumber attribute, is rewrapped keeping only its message.
			if(e instanceof TlqLocalJndiException) {
				throw (TlqLocalJndiException)e;
			}
			throw new TlqLocalJndiException(e.getMessage());
		}
	}

	/**
	 * Returns the trimmed text of the single tagName element under parent, searching all
	 * descendants, or null when there is none or more than one. It also sets g_lineno to that
	 * element's lineNumber, or to -1 when it returns null. For example, an element with lineNumber
	 * 9 and text " value " gives "value" and g_lineno 9.
	 */
	public String getElementText(Element parent, String tagName) {
		NodeList nodeList;
		Node node;
		Element child;
		String text;

		nodeList = parent.getElementsByTagName(tagName);
		// Prevent absence of tag
		if (nodeList == null) {
			g_lineno = -1;
			return null;
		}

		// Prevent absence or more than one occurrences of tag
		if (nodeList.getLength() == 0 || nodeList.getLength() > 1) {
			g_lineno = -1;
			return null;
		}

		node = nodeList.item(0);

		// Prevent missing node
		if (node == null) {
			g_lineno = -1;
			return null;
		}

		// Prevent non-element node
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			g_lineno = -1;
			return null;
		}

		child = (Element) node;
		// If the element lacks a lineNumber attribute, getAttribute returns "" and parseInt throws
		// NumberFormatException.
		g_lineno = Integer.parseInt(child.getAttribute("lineNumber"));
		text = child.getTextContent();
		return text.trim();
	}

	/**
	 * Performs the same lookup as getElementText but only returns the line number, or -1, and
	 * leaves g_lineno unchanged.
	 */
	public int getElementLineNo(Element parent, String tagName) {
		NodeList nodeList;
		Node node;
		Element child;
		nodeList = parent.getElementsByTagName(tagName);
		// Prevent absence of tag
		if (nodeList == null) {
			return -1;
		}

		// Prevent absence or more than one occurrences of tag
		if (nodeList.getLength() == 0 || nodeList.getLength() > 1) {
			return -1;
		}

		node = nodeList.item(0);

		// Prevent missing node
		if (node == null) {
			return -1;
		}

		// Prevent non-element node
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return -1;
		}
		child = (Element) node;
		return Integer.parseInt(child.getAttribute("lineNumber"));
	}

	public void setElementLineNo(Element parent, String tagName) {
		NodeList nodeList;
		Node node;
		Element child;
		nodeList = parent.getElementsByTagName(tagName);
		// Prevent absence of tag
		if (nodeList == null) {
			g_lineno = -1;
		}

		// Prevent absence or more than one occurrences of tag
		if (nodeList.getLength() == 0 || nodeList.getLength() > 1) {
			g_lineno = -1;
		}

		node = nodeList.item(0);

		// Prevent missing node
		if (node == null) {
			g_lineno = -1;
		}

		// Prevent non-element node
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			g_lineno = -1;
		}
		child = (Element) node;
		g_lineno = Integer.parseInt(child.getAttribute("lineNumber"));
	}

	/**
	 * Rejects only null; unlike checkNotNull, an empty string passes.
	 */
	public void checkMustExist(String value, String tagName)
			throws TlqLocalJndiException {
		if(value == null)
			throw new TlqLocalJndiException("can't find " + tagName);
	}

	/**
	 * Example: g_lineno 12 gives ",lineno = 12", while -1 after a failed lookup gives an empty
	 * suffix.
	 */
	public String appendLineNo() {
		return g_lineno >= 0 ? ",lineno = " + g_lineno : "";

	}

	public void checkNotNull(String value, String tagName)
			throws TlqLocalJndiException {
		// Treats empty as missing; because getElementText trims, whitespace-only text is rejected
		// too.
		if (value == null || value.equals(""))
			throw new TlqLocalJndiException("null value of " + tagName
					+ " not allowed" + appendLineNo());
	}

	public void checkSendMessageWeight(String value, String tagName)
			throws TlqLocalJndiException {

		// Rejects 0 or less; non-numeric input throws NumberFormatException from parseInt rather
		// than TlqLocalJndiException.
		if (Integer.parseInt(value) <= 0)
			throw new TlqLocalJndiException("value of " + tagName
					+ " should be greater than 0" + appendLineNo());
	}

	/**
	 * Accepts cf, qcf, xacf or xaqcf in any case; for example "XAQCF" lowercases to "xaqcf" and
	 * returns, while anything else falls out of the loop to the exception.
	 */
	public void checkValidQcf(String clusterFactoryType) throws TlqLocalJndiException {
		String qcftemp = clusterFactoryType.toLowerCase();
		String[] validQcfs = { "cf", "qcf", "xacf", "xaqcf" };
		for (int i = 0; i < validQcfs.length; i++) {
			if (!qcftemp.equals(validQcfs[i])) {
				continue;
			} else
				return;
		}
		throw new TlqLocalJndiException(clusterFactoryType + " is not valid for " + 
				"cluster-factory-type" + appendLineNo());
	}

	public void checkValidClusterFactoryRef(String ref) throws TlqLocalJndiException {
		// Looks the reference up among cluster factory JNDI names, so it only finds names after
		// the constructor has filled the map.
		if (!this.getClusterFactoryRecords().containsKey(ref))
			throw new TlqLocalJndiException("can't find " + ref + " in " + 
					"cluster-factory-jndi-name" + appendLineNo());
	}

	public int checkInteger(String value) throws TlqLocalJndiException {
		int result = -1;
		try {
			// Parse failures become TlqLocalJndiException; for example "abc" with g_lineno 7 gives
			// "abc is not integer,lineno = 7", so the -1 start value is never returned.
			result = Integer.parseInt(value);
		} catch (NumberFormatException ne) {
			throw new TlqLocalJndiException(value + " is not integer"
					+ appendLineNo());
		}
		return result;
	}

	public void checkGreaterEqualThan(int value, int lower)
			throws TlqLocalJndiException {
		if (value < lower)
			throw new TlqLocalJndiException(value + " is less than " + lower
					+ appendLineNo());
	}
	
	public void checkGreaterEqualThan(int value, int lower, String tag)
			throws TlqLocalJndiException {
		// The bound is inclusive and the message is prefixed with the tag: consumer-cache-size 0
		// against lower 1 fails with "consumer-cache-size 0 is less than 1" plus the line suffix.
		if (value < lower)
			throw new TlqLocalJndiException(tag + " " + value + " is less than " + lower
					+ appendLineNo());
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the clusterFactoryRecords
	 */
	public Hashtable<String, TlqClusterFactoryRecord> getClusterFactoryRecords() {
		// Returns the live map, not a copy, so changes made by callers affect later lookups.
		return clusterFactoryRecords;
	}

	/**
	 * @param clusterFactoryRecords the clusterFactoryRecords to set
	 */
	public void setClusterFactoryRecords(
			Hashtable<String, TlqClusterFactoryRecord> clusterFactoryRecords) {
		this.clusterFactoryRecords = clusterFactoryRecords;
	}

	/**
	 * @return the clusterQueues
	 */
	public Hashtable<String, TlqClusterQueueRecord> getClusterQueues() {
		return clusterQueues;
	}

	/**
	 * @param clusterQueues the clusterQueues to set
	 */
	public void setClusterQueues(Hashtable<String, TlqClusterQueueRecord> clusterQueues) {
		this.clusterQueues = clusterQueues;
	}
	
	public TlqClusterFactoryRecord getClusterFactoryRecord(String name) {
		// Returns null for an unknown name; a null name makes Hashtable throw
		// NullPointerException.
		return clusterFactoryRecords.get(name);
	}
	
	public TlqClusterQueueRecord getClusterQueueRecord(String name) {
		return clusterQueues.get(name);
	}
}
