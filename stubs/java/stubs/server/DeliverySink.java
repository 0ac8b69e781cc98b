// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

/**
 * Where the broker pushes the messages of a connection: each front end gives one per connection.
 * Called with the broker locked: it must only queue the message, never block.
 */
public interface DeliverySink {

    /**
     * @param consumerKey the key the consumer (or browser) was registered with
     * @param seqId the acknowledgement key of this delivery, unique in the connection
     * @param redeliveryCounter how often the message was given back as redelivered
     * @param browseLast true on the last message of a browser's pull
     */
    void deliver(Object consumerKey, StoredMessage message, long seqId, int redeliveryCounter, boolean browseLast);
}
