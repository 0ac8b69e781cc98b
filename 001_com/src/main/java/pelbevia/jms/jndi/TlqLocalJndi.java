/*
 * Builds an in-memory lookup of cluster connection factories and cluster queues from the XML
 * configuration named by config. The constructor parses the document with TlqLocalJndiSAX, walks
 * every cluster-factory-record and then every cluster-queue-record, validates each child value
 * with the check helpers, and stores the results in two hashtables keyed by JNDI name.
 * getElementText records the source line of the element it last read in g_lineno, and appendLineNo
 * adds that line to error messages. Each check must therefore run right after the read of the
 * value it checks. Any failure ends construction with a TlqLocalJndiException.
 */
package pelbevia.jms.jndi;

import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  class TlqLocalJndi {
	private String description;
	/**
	 * Keyed by cluster-factory-jndi-name; each record also carries the factory records read from
	 * its nested factory-record elements.
	 */
	private Hashtable<String, TlqClusterFactoryRecord> clusterFactoryRecords = new Hashtable<String, TlqClusterFactoryRecord>();
	/**
	 * Keyed by cluster-queue-jndi-name; each entry maps that name to a node queue name.
	 */
	private Hashtable<String, TlqClusterQueueRecord> clusterQueues = new Hashtable<String, TlqClusterQueueRecord>();
	
	// line number of the element last read, -1 if unknown
	private int g_lineno = 0;

	public TlqLocalJndi(String config) throws TlqLocalJndiException {
		try {
			Document doc = TlqLocalJndiSAX.readXml(config);

			// cluster factory record
			NodeList clusterRecords = doc
					.getElementsByTagName(TlqLocalJndiConstant.cluster_factory_record);

			// The count covers the whole document, since getElementsByTagName searches all
			// descendants.
			if (clusterRecords.getLength() == 0) {
				throw new TlqLocalJndiException("can't find "
						+ TlqLocalJndiConstant.cluster_factory_record);
			}

			for (int i = 0; i < clusterRecords.getLength(); i++) {
				Node clusterRecord = clusterRecords.item(i);
				if (clusterRecord.getNodeType() == Node.ELEMENT_NODE) {

					Element clusterRecordElement = (Element) clusterRecord;

					TlqClusterFactoryRecord clusterFactory = new TlqClusterFactoryRecord();

					// cluster_factory_jndi_name
					String cluster_factory_jndi_name = getElementText(
							clusterRecordElement, TlqLocalJndiConstant.cluster_factory_jndi_name);
					// getElementText returns null when the tag is absent or appears more than once
					// under this record, including inside nested factory-record elements, so both
					// cases fail here as a null value.
					checkNotNull(cluster_factory_jndi_name,
							TlqLocalJndiConstant.cluster_factory_jndi_name);
					if (clusterFactoryRecords
							.containsKey(cluster_factory_jndi_name)) {
						// The line number appended is that of the name element just read, e.g. a
						// second record naming "jms/cf" fails with "duplicated jms/cf for
						// cluster-factory-jndi-name,lineno = 40".
						throw new TlqLocalJndiException("duplicated "
								+ cluster_factory_jndi_name + " for "
								+ TlqLocalJndiConstant.cluster_factory_jndi_name + appendLineNo());
					} else {
						clusterFactory
								.setClusterFactoryJndiName(cluster_factory_jndi_name);
					}

					// cluster_factory_type
					String cluster_factory_type = getElementText(
							clusterRecordElement, TlqLocalJndiConstant.cluster_factory_type);
					checkNotNull(cluster_factory_type, TlqLocalJndiConstant.cluster_factory_type);
					// Matching ignores case, so "QCF" is accepted, but the value is stored as
					// written.
					checkValidQcf(cluster_factory_type);

					clusterFactory.setClusterFactoryType(cluster_factory_type);

					// reconnect interval
					String reconnect_interval = getElementText(
							clusterRecordElement,
							TlqLocalJndiConstant.reconnect_interval);
					// Only a missing or repeated tag skips this block; an empty element gives ""
					// and then fails checkInteger, whereas the factory-level values below also
					// skip "".
					if (reconnect_interval != null) {
						// Example: " 30 " is trimmed by getElementText to "30", parsed to 30, and
						// passes the check against 0.
						int i_reconnect_interval = checkInteger(reconnect_interval);
						checkGreaterEqualThan(i_reconnect_interval, 0,
								TlqLocalJndiConstant.reconnect_interval);
						clusterFactory
								.setReconnectInterval(i_reconnect_interval);
					}

					// consumer cache size
					String consumer_cache_size = getElementText(
							clusterRecordElement,
							TlqLocalJndiConstant.consumer_cache_size);
					if (consumer_cache_size != null) {
						int i_consumer_cache_size = checkInteger(consumer_cache_size);
						// A cache size of 0 fails with "consumer-cache-size 0 is less than 1" plus
						// the line number.
						checkGreaterEqualThan(i_consumer_cache_size, 1,
								TlqLocalJndiConstant.consumer_cache_size);
						clusterFactory
								.setConsumerCacheSize(i_consumer_cache_size);
					}

					// The record is stored before its factory records are read; they are added
					// afterwards to the list taken from it.
					clusterFactoryRecords.put(cluster_factory_jndi_name,
							clusterFactory);

					// Searches all descendants of this cluster record, and at least one
					// factory-record is required.
					NodeList factoryRecords = clusterRecordElement
							.getElementsByTagName(TlqLocalJndiConstant.factory_record);
					if (factoryRecords.getLength() == 0) {
						throw new TlqLocalJndiException("can't find "
								+ TlqLocalJndiConstant.factory_record + " in "
								+ cluster_factory_jndi_name);
					}

					List<TlqFactoryRecord> factoryList = clusterFactory
							.getFactoryRecords();
					for (int j = 0; j < factoryRecords.getLength(); j++) {
						Node factoryRecord = factoryRecords.item(j);
						if (factoryRecord.getNodeType() == Node.ELEMENT_NODE) {
							Element factoryRecordElement = (Element) factoryRecord;

							TlqFactoryRecord factory = new TlqFactoryRecord();

							// remote address
							String remote_address = getElementText(
									factoryRecordElement, TlqLocalJndiConstant.remote_address);
							checkNotNull(remote_address, TlqLocalJndiConstant.remote_address);
							factory.setRemoteAddress(remote_address);

							// ping_interval
							String ping_interval = getElementText(
									factoryRecordElement, TlqLocalJndiConstant.ping_interval);
							// An absent, repeated or empty value leaves the factory's own default
							// untouched; the same holds for the optional values below.
							if (ping_interval != null
									&& !ping_interval.equals("")) {
								int i_ping_interval = checkInteger(ping_interval);
								checkGreaterEqualThan(i_ping_interval, 0,
										TlqLocalJndiConstant.ping_interval);
								factory.setPingInterval(i_ping_interval);
							}

							// response timeout
							String response_timeout = getElementText(
									factoryRecordElement,
									TlqLocalJndiConstant.response_timeout);
							if (response_timeout != null
									&& !response_timeout.equals("")) {
								int i_response_timeout = checkInteger(response_timeout);
								checkGreaterEqualThan(i_response_timeout, 0,
										TlqLocalJndiConstant.response_timeout);
								factory.setResponseTimeout(i_response_timeout);
							}

							// consumer_flow_limit
							String consumer_flow_limit = getElementText(
									factoryRecordElement,
									TlqLocalJndiConstant.consumer_flow_limit);
							if (consumer_flow_limit != null
									&& !consumer_flow_limit.equals("")) {
								int i_consumer_flow_limit = checkInteger(consumer_flow_limit);
								checkGreaterEqualThan(i_consumer_flow_limit, 0,
										TlqLocalJndiConstant.consumer_flow_limit);
								factory.setConsumerFlowlimit(i_consumer_flow_limit);
							}

							// consumer_flow_thresshold
							String consumer_flow_thresshold = getElementText(
									factoryRecordElement,
									TlqLocalJndiConstant.consumer_flow_threshold);
							if (consumer_flow_thresshold != null
									&& !consumer_flow_thresshold.equals("")) {
								int i_consumer_flow_thresshold = checkInteger(consumer_flow_thresshold);
								// Threshold, bytes limit and weight must be at least 1, while ping
								// interval, timeout and flow limit may be 0.
								checkGreaterEqualThan(
										i_consumer_flow_thresshold, 1,
										TlqLocalJndiConstant.consumer_flow_threshold);
								factory.setConsumerFlowThreshold(i_consumer_flow_thresshold);
							}

							// producer_flow_bytes_limit
							String producer_flow_limit = getElementText(
									factoryRecordElement,
									TlqLocalJndiConstant.producer_flow_bytes_limit);
							if (producer_flow_limit != null
									&& !producer_flow_limit.equals("")) {
								int i_producer_flow_limit = checkInteger(producer_flow_limit);
								checkGreaterEqualThan(i_producer_flow_limit, 1,
										TlqLocalJndiConstant.producer_flow_bytes_limit);
								factory.setProducerFlowBytesLimit(i_producer_flow_limit);
							}

							// send_message_weight
							String send_message_weight = getElementText(
									factoryRecordElement,
									TlqLocalJndiConstant.send_message_weight);
							if (send_message_weight != null
									&& !send_message_weight.equals("")) {
								int i_send_message_weight = checkInteger(send_message_weight);
								checkGreaterEqualThan(i_send_message_weight, 1,
										TlqLocalJndiConstant.send_message_weight);
								factory.setSendMessageWeight(i_send_message_weight);
							}

							// copy cluster-level settings to each factory
							factory.setReconnectInterval(clusterFactory
									.getReconnectInterval());
							factory.setConsumerCacheSize(clusterFactory
									.getConsumerCacheSize());
							// j = record number
							factory.setRecordId(j);

							// Factories are appended in document order, so the record id set above
							// equals the position in this list, starting at 0.
							factoryList.add(factory);
						}
					}
				}
			}

			NodeList clusterQueueRecords = doc
					.getElementsByTagName(TlqLocalJndiConstant.cluster_queue_record);
			// A configuration must define at least one cluster queue.
			if (clusterQueueRecords.getLength() == 0) {
				throw new TlqLocalJndiException("can't find "
						+ TlqLocalJndiConstant.cluster_queue_record);
			}

			for (int i = 0; i < clusterQueueRecords.getLength(); i++) {
				Node clusterQueueRecord = clusterQueueRecords.item(i);

				if (clusterQueueRecord.getNodeType() == Node.ELEMENT_NODE) {
					Element clusterQueueRecordElement = (Element) clusterQueueRecord;

					String cluster_queue_jndi_name = getElementText(
							clusterQueueRecordElement,
							TlqLocalJndiConstant.cluster_queue_jndi_name);
					checkNotNull(cluster_queue_jndi_name,
							TlqLocalJndiConstant.cluster_queue_jndi_name);

					// Unlike the factory duplicate check, this message carries no line number.
					if (clusterQueues.containsKey(cluster_queue_jndi_name)) {
						throw new TlqLocalJndiException("duplicated "
								+ cluster_queue_jndi_name + " for "
								+ TlqLocalJndiConstant.cluster_queue_jndi_name);
					}

					String node_queue_name = getElementText(
							clusterQueueRecordElement,
							TlqLocalJndiConstant.node_queue_name);
					checkNotNull(node_queue_name,
							TlqLocalJndiConstant.node_queue_name);

					TlqClusterQueueRecord clusterQueue = new TlqClusterQueueRecord();

					clusterQueue.setClusterQueueJndiName(cluster_queue_jndi_name);
					clusterQueue.setNodeQueueName(node_queue_name);

					// node-queue-name need not be unique, so several JNDI names may map to the
					// same node queue.
					clusterQueues.put(cluster_queue_jndi_name, clusterQueue);

				}
			}

		} catch (Exception e) {
			// Other exceptions, such as parse errors or a lineNumber attribute that is not an
			// integer, pass on only their message to the new exception.
			if (e instanceof TlqLocalJndiException)
				throw ((TlqLocalJndiException) e);
			else {
				throw new TlqLocalJndiException(e.getMessage());
			}
		}
	}

	/**
	 * Returns the trimmed text of the single tagName element found anywhere below element, or null
	 * when there are none or several, and sets g_lineno to that element's lineNumber attribute or
	 * to -1.
	 */
	public String getElementText(Element element, String tagName) {
		NodeList nodes = element.getElementsByTagName(tagName);
		if (nodes == null) {
			g_lineno = -1;
			return null;
		}

		if (nodes.getLength() == 0 || nodes.getLength() > 1) {
			g_lineno = -1;
			return null;
		}

		Node node = nodes.item(0);
		if (node == null) {
			g_lineno = -1;
			return null;
		}

		if (node.getNodeType() != Node.ELEMENT_NODE) {
			g_lineno = -1;
			return null;
		}

		Element nodeElement = (Element) node;
		// DOM getAttribute returns "" for a missing attribute, so an element without a numeric
		// lineNumber makes parseInt throw NumberFormatException, which the constructor wraps.
		g_lineno = Integer.parseInt(nodeElement
				.getAttribute(TlqLocalJndiConstant.xml_line_no));
		return nodeElement.getTextContent().trim();
	}

	/**
	 * Same lookup as getElementText, but returns the line number and leaves g_lineno unchanged; -1
	 * means not found or not unique.
	 */
	public int getElementLineNo(Element element, String tagName) {
		NodeList nodes = element.getElementsByTagName(tagName);
		if (nodes == null) {
			return -1;
		}

		if (nodes.getLength() == 0 || nodes.getLength() > 1) {
			return -1;
		}

		Node node = nodes.item(0);
		if (node == null) {
			return -1;
		}

		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return -1;
		}

		Element nodeElement = (Element) node;
		return Integer.parseInt(nodeElement
				.getAttribute(TlqLocalJndiConstant.xml_line_no));
	}

	/**
	 * Points g_lineno at a tag without reading its text, so a following check can report that
	 * line.
	 */
	public void setElementLineNo(Element element, String tagName) {
		NodeList nodes = element.getElementsByTagName(tagName);
		if (nodes == null) {
			g_lineno = -1;
			return;
		}

		if (nodes.getLength() == 0 || nodes.getLength() > 1) {
			g_lineno = -1;
			return;
		}

		Node node = nodes.item(0);
		if (node == null) {
			g_lineno = -1;
			return;
		}

		if (node.getNodeType() != Node.ELEMENT_NODE) {
			g_lineno = -1;
			return;
		}

		Element nodeElement = (Element) node;
		g_lineno = Integer.parseInt(nodeElement
				.getAttribute(TlqLocalJndiConstant.xml_line_no));
	}

	/**
	 * Rejects only null, so an empty element passes here, unlike in checkNotNull.
	 */
	public void checkMustExist(String result, String tagName)
			throws TlqLocalJndiException {
		if (result == null) {
			throw new TlqLocalJndiException("can't find " + tagName);
		}
	}

	/**
	 * Example: with g_lineno 12 it returns ",lineno = 12"; after a failed lookup sets it to -1 it
	 * returns "".
	 */
	public String appendLineNo() {
		if (g_lineno >= 0)
			return ",lineno = " + g_lineno;
		else
			return "";
	}

	public void checkNotNull(String result, String tagName)
			throws TlqLocalJndiException {
		// getElementText trims, so a whitespace-only element arrives as "" and fails here.
		if (result == null || result.equals("")) {
			throw new TlqLocalJndiException("null value of " + tagName
					+ " not allowed" + appendLineNo());
		}
	}

	public void checkSendMessageWeight(String result, String tagName)
			throws TlqLocalJndiException {
		// A non-numeric value throws NumberFormatException here rather than TlqLocalJndiException;
		// 0 and negatives are rejected.
		int val = Integer.parseInt(result);
		if (val <= 0) {
			throw new TlqLocalJndiException("value of " + tagName
					+ " should be greater than 0" + appendLineNo());
		}
	}

	/**
	 * result must not be null; the comparison uses its default-locale lower case.
	 */
	public void checkValidQcf(String result) throws TlqLocalJndiException {
		String lowerResult = result.toLowerCase();
		String[] validQcf = {
				TlqLocalJndiConstant.cluster_factory_type_cf,
				TlqLocalJndiConstant.cluster_factory_type_qcf,
				TlqLocalJndiConstant.cluster_factory_type_xacf,
				TlqLocalJndiConstant.cluster_factory_type_xaqcf };
		for (int i = 0; i < validQcf.length; i++) {
			if (lowerResult.equals(validQcf[i])) {
				return;
			}
		}
		throw new TlqLocalJndiException(result + " is not valid for "
				+ TlqLocalJndiConstant.cluster_factory_type + appendLineNo());
	}

	public void checkValidClusterFactoryRef(String result)
			throws TlqLocalJndiException {
		// Meaningful only once the constructor has loaded the cluster factory records; a null name
		// makes Hashtable throw NullPointerException.
		if (!getClusterFactoryRecords().containsKey(result)) {
			throw new TlqLocalJndiException("can't find " + result + " in "
					+ TlqLocalJndiConstant.cluster_factory_jndi_name + appendLineNo());
		}
	}

	/**
	 * Example: "12a", or "3000000000", which overflows int, both fail with "is not integer" plus
	 * the line number.
	 */
	public int checkInteger(String result) throws TlqLocalJndiException {
		int res = -1;
		try {
			res = Integer.parseInt(result);
		} catch (NumberFormatException e) {
			throw new TlqLocalJndiException(result + " is not integer"
					+ appendLineNo());
		}
		return res;
	}

	/**
	 * The bound is inclusive; the message lacks a property name, unlike the three-argument form.
	 */
	public void checkGreaterEqualThan(int num, int compareInt)
			throws TlqLocalJndiException {
		if (num < compareInt) {
			throw new TlqLocalJndiException(num + " is less than " + compareInt
					+ appendLineNo());
		}
	}

	/**
	 * Example: num -1, compareInt 0 and propName "ping-interval" give "ping-interval -1 is less
	 * than 0" plus the line number.
	 */
	public void checkGreaterEqualThan(int num, int compareInt, String propName)
			throws TlqLocalJndiException {
		if (num < compareInt) {
			throw new TlqLocalJndiException(propName + " " + num
					+ " is less than " + compareInt + appendLineNo());
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the map held by this object, so changes made by callers affect later lookups.
	 */
	public Hashtable<String, TlqClusterFactoryRecord> getClusterFactoryRecords() {
		return clusterFactoryRecords;
	}

	/**
	 * Replaces the map wholesale; getClusterFactoryRecord and checkValidClusterFactoryRef then
	 * read the new one.
	 */
	public void setClusterFactoryRecords(
			Hashtable<String, TlqClusterFactoryRecord> clusterFactoryRecords) {
		this.clusterFactoryRecords = clusterFactoryRecords;
	}

	public Hashtable<String, TlqClusterQueueRecord> getClusterQueues() {
		return clusterQueues;
	}

	public void setClusterQueues(
			Hashtable<String, TlqClusterQueueRecord> clusterQueues) {
		this.clusterQueues = clusterQueues;
	}

	/**
	 * Returns null for an unknown name; a null name makes Hashtable throw NullPointerException.
	 */
	public TlqClusterFactoryRecord getClusterFactoryRecord(
			String clusterJndiName) {
		return clusterFactoryRecords.get(clusterJndiName);
	}

	/**
	 * Same null behaviour as getClusterFactoryRecord.
	 */
	public TlqClusterQueueRecord getClusterQueueRecord(String queueJndiName) {
		return clusterQueues.get(queueJndiName);
	}

}
