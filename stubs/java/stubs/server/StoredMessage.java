// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A message as the stand-in server keeps it, whatever route it came by: the header fields, the
 * properties in the TLQ properties format and the body. The front end that receives a message fills
 * the public fields; the broker sets the rest when the message is sent. It does not change once stored.
 */
public class StoredMessage {

    public String messageId;
    public int messageType;
    public String correlationId;
    public String groupId;
    public int groupSequence;
    public boolean persistent;
    /** Time to live in seconds as the sender gave it; 0: never expires. */
    public long expiration;
    public byte priority;
    /** Reply-to destination and its type (Broker.QUEUE/TOPIC, | Broker.TEMPORARY); null: none. */
    public String replyToName;
    public int replyToType;
    public long timestamp;
    public boolean compressed;
    public byte[] usrContext;
    /** Encoded properties (TlqKnlMessagePropertiesUtil format) and their number. */
    public byte[] properties;
    public int propertyCount;
    public byte[] body;

    String destinationName;
    int destinationType;
    /** The connection that sent it (noLocal). */
    BrokerConnection origin;
    /** When it expires (ms), 0: never. */
    long expiresAt;

    private Map selectorValues;

    public String getDestinationName() {
        return destinationName;
    }

    public int getDestinationType() {
        return destinationType;
    }

    boolean isExpired(long now) {
        return expiresAt != 0 && expiresAt <= now;
    }

    /**
     * @return the values a selector sees: the properties and the header fields JMSDeliveryMode,
     *         JMSPriority, JMSMessageID, JMSTimestamp, JMSCorrelationID (JMSType is a property)
     */
    Map getSelectorValues() {
        if (selectorValues == null) {
            Map values = new HashMap();
            if (properties != null) {
                values.putAll(TlqKnlMessagePropertiesUtil.getProperties(properties, properties.length));
            }
            values.put("JMSDeliveryMode", persistent ? "PERSISTENT" : "NON_PERSISTENT");
            values.put("JMSPriority", new Integer(priority));
            values.put("JMSMessageID", messageId);
            values.put("JMSTimestamp", new Long(timestamp));
            if (correlationId != null) {
                values.put("JMSCorrelationID", correlationId);
            }
            selectorValues = values;
        }
        return selectorValues;
    }
}
