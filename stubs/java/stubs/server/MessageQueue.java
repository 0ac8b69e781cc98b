// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.tmqi.util.selector.Selector;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A destination of the broker or a subscription to a topic. A queue or a subscription keeps its
 * waiting messages in arrival order (messages given back return to their place) and its consumers;
 * a topic keeps only its subscriptions.
 */
public class MessageQueue {

    /** A message waiting in a queue or subscription, with its own redelivery count. */
    static class Entry {
        final long order;
        final StoredMessage message;
        int redeliveryCounter;

        Entry(long order, StoredMessage message) {
            this.order = order;
            this.message = message;
        }
    }

    final String name;
    /** Broker.QUEUE or Broker.TOPIC, | Broker.TEMPORARY. */
    final int type;
    /** The connection that made a temporary destination. */
    final BrokerConnection owner;
    boolean deleted;

    /** Long order -> Entry. */
    final TreeMap waiting = new TreeMap();
    /** Broker.Consumer */
    final List consumers = new ArrayList();
    int nextConsumer;

    /** Of a topic: its subscriptions (MessageQueue). */
    final List subscriptions = new ArrayList();

    /** Of a subscription: its topic, selector, noLocal, durable key (null: not durable). */
    MessageQueue topic;
    String selectorText;
    Selector selector;
    boolean noLocal;
    String durableKey;
    /** The connection of the subscriber, for noLocal. */
    BrokerConnection subscriber;

    MessageQueue(String name, int type, BrokerConnection owner) {
        this.name = name;
        this.type = type;
        this.owner = owner;
    }

    public boolean isQueue() {
        return (type & Broker.QUEUE) != 0;
    }

    public String toString() {
        return (topic != null ? "subscription to topic " + topic.name : (isQueue() ? "queue " : "topic ") + name);
    }
}
