// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.util.selector.Selector;
import com.pelbevia.tmqi.util.selector.SelectorFormatException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The core of the stand-in server, in memory and independent of the wire: queues, topics with their
 * subscriptions (durable ones kept while the subscriber is away), temporary destinations, consumers
 * with prefetch and selectors, acknowledgement and redelivery, local and XA transactions, browsing.
 * Front ends turn their requests into these calls and get the messages of each connection through
 * its DeliverySink. Every call holds the broker's lock.
 */
public class Broker {

    static Logger logger = LoggerFactory.getLogger(Broker.class);

    /** Destination type bits, as the remote route writes them. */
    public static final int QUEUE = 1;
    public static final int TOPIC = 2;
    public static final int TEMPORARY = 0x10;

    static final int ACTIVE = 0;
    static final int ENDED = 1;
    static final int PREPARED = 2;

    /** A consumer (or a browser) of a connection, reading from a queue or a subscription. */
    static class Consumer {
        final Object key;
        final BrokerConnection connection;
        final int sessionId;
        final MessageQueue queue;
        final Selector selector;
        final int prefetch;
        final boolean browser;
        int inFlight;
        boolean ready;

        Consumer(Object key, BrokerConnection connection, int sessionId, MessageQueue queue, Selector selector,
                int prefetch, boolean browser) {
            this.key = key;
            this.connection = connection;
            this.sessionId = sessionId;
            this.queue = queue;
            this.selector = selector;
            this.prefetch = prefetch;
            this.browser = browser;
        }

        boolean canTake() {
            return ready && connection.started && !connection.closed && inFlight < prefetch
                    && !connection.suspendedSessions.contains(new Integer(sessionId));
        }
    }

    /** A message handed to a consumer and not acknowledged yet. */
    static class Delivery {
        final MessageQueue.Entry entry;
        final MessageQueue queue;
        final Consumer consumer;

        Delivery(MessageQueue.Entry entry, MessageQueue queue, Consumer consumer) {
            this.entry = entry;
            this.queue = queue;
            this.consumer = consumer;
        }
    }

    /** A transaction: the sends it holds back and the deliveries it acknowledged. */
    static class Transaction {
        final long value;
        final Object xid;
        BrokerConnection connection;
        int state = ACTIVE;
        /** Object[] {MessageQueue destination, StoredMessage} */
        final List sends = new ArrayList();
        /** Delivery */
        final List acked = new ArrayList();

        Transaction(long value, Object xid, BrokerConnection connection) {
            this.value = value;
            this.xid = xid;
            this.connection = connection;
        }

        public String toString() {
            return xid == null ? "transaction " + value : "XA transaction " + xid;
        }
    }

    private final String nodeName;
    private final Map queues = new HashMap();
    private final Map topics = new HashMap();
    /** clientId:subscriptionName -> MessageQueue */
    private final Map durables = new HashMap();
    /** Short id -> BrokerConnection */
    private final Map connections = new HashMap();
    /** xid -> Transaction */
    private final Map xaTransactions = new HashMap();
    private long nextOrder = 1;
    private long nextTransaction = 1;
    private int nextConnection = 1;

    public Broker(String nodeName) {
        this.nodeName = nodeName;
    }

    /** @return the name of this server (it names the messages' source node) */
    public String getNodeName() {
        return nodeName;
    }

    // ---- connections and sessions

    /**
     * @param requestedId the id a reconnecting client asks to keep (used if free), else 0 or less
     */
    public synchronized BrokerConnection openConnection(int requestedId, DeliverySink sink) throws BrokerException {
        int id = requestedId;
        if (id < 1 || id > Short.MAX_VALUE || connections.containsKey(new Short((short) id))) {
            id = 0;
            for (int i = 0; i < Short.MAX_VALUE && id == 0; i++) {
                int candidate = nextConnection;
                nextConnection = nextConnection == Short.MAX_VALUE ? 1 : nextConnection + 1;
                if (!connections.containsKey(new Short((short) candidate))) {
                    id = candidate;
                }
            }
            if (id == 0) {
                throw new BrokerException("Too many connections");
            }
        }
        BrokerConnection c = new BrokerConnection((short) id, sink);
        connections.put(new Short(c.id), c);
        logger.debug("opened {}", c);
        return c;
    }

    /**
     * Ends a connection: its consumers go (their unacknowledged messages back to their queues), its
     * open transactions are rolled back (prepared XA ones stay), its temporary destinations are deleted.
     */
    public synchronized void closeConnection(BrokerConnection c) {
        if (c.closed) {
            return;
        }
        c.closed = true;
        connections.remove(new Short(c.id));
        Iterator it = new ArrayList(c.consumers.keySet()).iterator();
        while (it.hasNext()) {
            removeConsumer(c, it.next());
        }
        it = new LinkedHashSet(c.transactions.values()).iterator();
        while (it.hasNext()) {
            Transaction tx = (Transaction) it.next();
            if (tx.xid != null && tx.state == PREPARED) {
                tx.connection = null;
            } else {
                finish(tx, false);
            }
        }
        c.transactions.clear();
        it = new ArrayList(c.temporaries).iterator();
        while (it.hasNext()) {
            delete((MessageQueue) it.next());
        }
        logger.debug("closed {}", c);
    }

    public synchronized void setClientId(BrokerConnection c, String clientId) throws BrokerException {
        Iterator it = connections.values().iterator();
        while (it.hasNext()) {
            BrokerConnection other = (BrokerConnection) it.next();
            if (other != c && clientId != null && clientId.equals(other.clientId)) {
                throw new BrokerException("Client ID " + clientId + " is already in use by another connection");
            }
        }
        c.clientId = clientId;
    }

    /** Starts or stops the delivery of messages to the connection. */
    public synchronized void setStarted(BrokerConnection c, boolean started) {
        c.started = started;
        if (started) {
            dispatchConnection(c);
        }
    }

    /**
     * @param requestedId the session id a reconnecting client asks to keep, else 0 or less
     * @return the session id (the server numbers the sessions of a connection from 1)
     */
    public synchronized int createSession(BrokerConnection c, int requestedId) {
        int id = requestedId > 0 ? requestedId : c.nextSession;
        if (id >= c.nextSession) {
            c.nextSession = id + 1;
        }
        c.sessions.add(new Integer(id));
        return id;
    }

    /** Removes a session with its consumers, browsers and producers. */
    public synchronized void closeSession(BrokerConnection c, int sessionId) {
        Iterator it = new ArrayList(c.consumers.values()).iterator();
        while (it.hasNext()) {
            Consumer con = (Consumer) it.next();
            if (con.sessionId == sessionId) {
                removeConsumer(c, con.key);
            }
        }
        it = c.producers.values().iterator();
        while (it.hasNext()) {
            if (((Integer) it.next()).intValue() == sessionId) {
                it.remove();
            }
        }
        c.sessions.remove(new Integer(sessionId));
        c.suspendedSessions.remove(new Integer(sessionId));
    }

    /** Holds back (or lets go again) the delivery to the consumers of one session. */
    public synchronized void setSessionSuspended(BrokerConnection c, int sessionId, boolean suspended) {
        if (suspended) {
            c.suspendedSessions.add(new Integer(sessionId));
        } else {
            c.suspendedSessions.remove(new Integer(sessionId));
            dispatchConnection(c);
        }
    }

    // ---- destinations and producers

    /** Creates a destination if it does not exist; a temporary one belongs to the connection. */
    public synchronized void createDestination(BrokerConnection c, String name, int type) {
        MessageQueue d = find(name, type);
        if (d == null) {
            create(name, type, c);
        }
    }

    /** Deletes a destination with its waiting messages; refused while it has consumers. */
    public synchronized void deleteDestination(BrokerConnection c, String name, int type) throws BrokerException {
        MessageQueue d = find(name, type);
        if (d == null) {
            return;
        }
        boolean inUse = !d.consumers.isEmpty();
        for (int i = 0; i < d.subscriptions.size(); i++) {
            inUse |= !((MessageQueue) d.subscriptions.get(i)).consumers.isEmpty();
        }
        if (inUse) {
            throw new BrokerException("Cannot delete " + d + ": it has active consumers");
        }
        delete(d);
    }

    public synchronized void addProducer(BrokerConnection c, Object key, int sessionId, String name, int type)
            throws BrokerException {
        lookup(name, type);
        c.producers.put(key, new Integer(sessionId));
    }

    public synchronized void removeProducer(BrokerConnection c, Object key) {
        c.producers.remove(key);
    }

    // ---- consumers and browsers

    /**
     * Registers a consumer; it gets messages only after startConsumer, so that the front end can answer
     * the request first. On a topic it gets a subscription of its own, or the durable subscription
     * clientId:subscriptionName (made anew if the topic, selector or noLocal changed).
     *
     * @param prefetch the most messages it may hold unacknowledged; 0 or less: no limit
     */
    public synchronized void addConsumer(BrokerConnection c, Object key, int sessionId, String name, int type,
            String selector, boolean noLocal, String subscriptionName, int prefetch) throws BrokerException {
        if (c.consumers.containsKey(key)) {
            throw new BrokerException("Consumer " + key + " exists already");
        }
        Selector compiled = compile(selector);
        MessageQueue d = lookup(name, type);
        MessageQueue q = d;
        if (!d.isQueue()) {
            if (subscriptionName == null) {
                q = subscribe(d, selector, compiled, noLocal, null);
            } else {
                String durableKey = c.clientId + ":" + subscriptionName;
                q = (MessageQueue) durables.get(durableKey);
                if (q != null && !q.consumers.isEmpty()) {
                    throw new BrokerException("Durable subscription " + subscriptionName + " of client "
                            + c.clientId + " is in use");
                }
                if (q != null && (q.topic != d || q.noLocal != noLocal
                        || !(selector == null ? q.selectorText == null : selector.equals(q.selectorText)))) {
                    removeSubscription(q);
                    q = null;
                }
                if (q == null) {
                    q = subscribe(d, selector, compiled, noLocal, durableKey);
                    durables.put(durableKey, q);
                }
            }
            q.subscriber = c;
            // a subscription selects when a message is published
            compiled = null;
        }
        Consumer con = new Consumer(key, c, sessionId, q, compiled, prefetch > 0 ? prefetch : Integer.MAX_VALUE,
                false);
        q.consumers.add(con);
        c.consumers.put(key, con);
    }

    /** Lets messages flow to a consumer registered with addConsumer. */
    public synchronized void startConsumer(BrokerConnection c, Object key) {
        Consumer con = (Consumer) c.consumers.get(key);
        if (con != null && !con.browser) {
            con.ready = true;
            dispatch(con.queue);
        }
    }

    /**
     * Removes a consumer or browser: its unacknowledged messages go back to their queue, in order,
     * as redelivered; a non-durable subscription ends with it, a durable one stays.
     */
    public synchronized void removeConsumer(BrokerConnection c, Object key) {
        Consumer con = (Consumer) c.consumers.remove(key);
        if (con == null || con.browser) {
            return;
        }
        MessageQueue q = con.queue;
        q.consumers.remove(con);
        Iterator it = c.inFlight.values().iterator();
        while (it.hasNext()) {
            Delivery d = (Delivery) it.next();
            if (d.consumer == con) {
                it.remove();
                putBack(d, true);
            }
        }
        if (q.topic != null && q.durableKey == null) {
            removeSubscription(q);
        } else {
            dispatch(q);
        }
    }

    /** Removes the durable subscription clientId:name; refused while a subscriber uses it. */
    public synchronized void unsubscribe(BrokerConnection c, String clientId, String name) throws BrokerException {
        String id = clientId != null ? clientId : c.clientId;
        MessageQueue q = (MessageQueue) durables.get(id + ":" + name);
        if (q == null) {
            throw new BrokerException("No durable subscription " + name + " of client " + id);
        }
        if (!q.consumers.isEmpty()) {
            throw new BrokerException("Durable subscription " + name + " of client " + id + " is in use");
        }
        removeSubscription(q);
    }

    /**
     * Registers a browser of a queue.
     *
     * @return the ids of the messages waiting in it that the selector selects, oldest first
     */
    public synchronized List browse(BrokerConnection c, Object key, int sessionId, String name, int type,
            String selector) throws BrokerException {
        Selector compiled = compile(selector);
        MessageQueue q = lookup(name, type);
        removeConsumer(c, key);
        c.consumers.put(key, new Consumer(key, c, sessionId, q, compiled, 0, true));
        List ids = new ArrayList();
        long now = System.currentTimeMillis();
        Iterator it = q.waiting.values().iterator();
        while (it.hasNext()) {
            StoredMessage m = ((MessageQueue.Entry) it.next()).message;
            if (!m.isExpired(now) && matches(compiled, m)) {
                ids.add(m.messageId);
            }
        }
        return ids;
    }

    /**
     * Hands a browser copies of the named messages that still wait in its queue; they stay queued.
     *
     * @throws BrokerException (its text holds 315) if none of them is there any more
     */
    public synchronized void pull(BrokerConnection c, Object key, List messageIds) throws BrokerException {
        Consumer b = (Consumer) c.consumers.get(key);
        List found = new ArrayList();
        if (b != null && b.browser) {
            Iterator it = b.queue.waiting.values().iterator();
            while (it.hasNext()) {
                MessageQueue.Entry e = (MessageQueue.Entry) it.next();
                if (messageIds.contains(e.message.messageId)) {
                    found.add(e);
                }
            }
        }
        if (found.isEmpty()) {
            throw new BrokerException("Message " + messageIds + " is no longer in the queue, error 315");
        }
        for (int i = 0; i < found.size(); i++) {
            MessageQueue.Entry e = (MessageQueue.Entry) found.get(i);
            c.sink.deliver(key, e.message, c.nextSeqId++, e.redeliveryCounter, i == found.size() - 1);
        }
    }

    // ---- messages

    /**
     * Sends a message to a queue or topic (made on first use; a temporary one must exist). With the
     * value of an open transaction of the connection it waits for the commit.
     */
    public synchronized void send(BrokerConnection c, String name, int type, StoredMessage m, long transaction)
            throws BrokerException {
        MessageQueue d = lookup(name, type);
        m.destinationName = d.name;
        m.destinationType = d.type;
        m.origin = c;
        m.expiresAt = m.expiration > 0 ? System.currentTimeMillis() + m.expiration * 1000L : 0L;
        Transaction tx = transaction(c, transaction, null);
        if (tx != null) {
            tx.sends.add(new Object[] {d, m});
        } else {
            route(d, m);
        }
    }

    /**
     * Acknowledges deliveries of the connection; with the value of an open transaction they are
     * consumed at its commit and come back at its rollback. Unknown seqIds are skipped.
     */
    public synchronized void acknowledge(BrokerConnection c, long[] seqIds, long transaction) {
        Transaction tx = transaction(c, transaction, null);
        Set touched = new LinkedHashSet();
        for (int i = 0; i < seqIds.length; i++) {
            Delivery d = (Delivery) c.inFlight.remove(new Long(seqIds[i]));
            if (d != null) {
                d.consumer.inFlight--;
                if (tx != null) {
                    tx.acked.add(d);
                }
                touched.add(d.queue);
            }
        }
        dispatch(touched);
    }

    /** Gives deliveries back to their queues; redelivered counts them as redelivered. */
    public synchronized void redeliver(BrokerConnection c, long[] seqIds, boolean redelivered) {
        Set touched = new LinkedHashSet();
        for (int i = 0; i < seqIds.length; i++) {
            Delivery d = (Delivery) c.inFlight.remove(new Long(seqIds[i]));
            if (d != null) {
                d.consumer.inFlight--;
                putBack(d, redelivered);
                touched.add(d.queue);
            }
        }
        dispatch(touched);
    }

    // ---- transactions: a local one is named by its value in the connection, an XA one by its xid

    /**
     * Begins a transaction of the connection. A local one gets the next number; an XA one (xid not
     * null; joined if it exists) keeps the client's value, by which the client's sends and
     * acknowledgements name it.
     *
     * @return the value of the transaction
     */
    public synchronized long beginTransaction(BrokerConnection c, Object xid, long value) {
        Transaction tx;
        if (xid == null) {
            value = nextTransaction++;
            tx = new Transaction(value, null, c);
        } else {
            tx = (Transaction) xaTransactions.get(xid);
            if (tx == null) {
                tx = new Transaction(value, xid, c);
                xaTransactions.put(xid, tx);
            }
            tx.connection = c;
            tx.state = ACTIVE;
        }
        c.transactions.put(new Long(value), tx);
        return value;
    }

    public synchronized void endTransaction(BrokerConnection c, long value, Object xid) throws BrokerException {
        existing(c, value, xid).state = ENDED;
    }

    public synchronized void prepare(BrokerConnection c, long value, Object xid) throws BrokerException {
        existing(c, value, xid).state = PREPARED;
    }

    /** Applies the held back sends and consumes the acknowledged messages. */
    public synchronized void commit(BrokerConnection c, long value, Object xid) throws BrokerException {
        finish(existing(c, value, xid), true);
    }

    /** Drops the held back sends; the acknowledged messages go back, as redelivered. Unknown: nothing. */
    public synchronized void rollback(BrokerConnection c, long value, Object xid) {
        Transaction tx = transaction(c, value, xid);
        if (tx != null) {
            finish(tx, false);
        }
    }

    /** @return the xids of the prepared XA transactions */
    public synchronized List recover() {
        List xids = new ArrayList();
        Iterator it = xaTransactions.values().iterator();
        while (it.hasNext()) {
            Transaction tx = (Transaction) it.next();
            if (tx.state == PREPARED) {
                xids.add(tx.xid);
            }
        }
        return xids;
    }

    // ---- monitor and file messages

    /** @return the open connections (BrokerConnection) */
    public synchronized List getConnections() {
        return new ArrayList(connections.values());
    }

    /** Takes a message out of the queues and subscriptions where it waits; false if it waits nowhere. */
    public synchronized boolean removeWaiting(String messageId) {
        List all = new ArrayList(queues.values());
        Iterator it = topics.values().iterator();
        while (it.hasNext()) {
            all.addAll(((MessageQueue) it.next()).subscriptions);
        }
        boolean removed = false;
        for (int i = 0; i < all.size(); i++) {
            it = ((MessageQueue) all.get(i)).waiting.values().iterator();
            while (it.hasNext()) {
                if (((MessageQueue.Entry) it.next()).message.messageId.equals(messageId)) {
                    it.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    // ---- inside

    private Transaction transaction(BrokerConnection c, long value, Object xid) {
        if (xid != null) {
            return (Transaction) xaTransactions.get(xid);
        }
        return value > 0 ? (Transaction) c.transactions.get(new Long(value)) : null;
    }

    private Transaction existing(BrokerConnection c, long value, Object xid) throws BrokerException {
        Transaction tx = transaction(c, value, xid);
        if (tx == null) {
            throw new BrokerException("Unknown transaction " + (xid != null ? xid : String.valueOf(value)));
        }
        return tx;
    }

    private void finish(Transaction tx, boolean commit) {
        if (tx.xid != null) {
            xaTransactions.remove(tx.xid);
        }
        if (tx.connection != null) {
            tx.connection.transactions.values().removeAll(Collections.singleton(tx));
        }
        if (commit) {
            for (int i = 0; i < tx.sends.size(); i++) {
                Object[] send = (Object[]) tx.sends.get(i);
                route((MessageQueue) send[0], (StoredMessage) send[1]);
            }
        } else {
            Set touched = new LinkedHashSet();
            for (int i = 0; i < tx.acked.size(); i++) {
                Delivery d = (Delivery) tx.acked.get(i);
                putBack(d, true);
                touched.add(d.queue);
            }
            dispatch(touched);
        }
        logger.debug("{} {}", tx, commit ? "committed" : "rolled back");
    }

    private MessageQueue find(String name, int type) {
        return (MessageQueue) ((type & QUEUE) != 0 ? queues : topics).get(name);
    }

    private MessageQueue create(String name, int type, BrokerConnection c) {
        boolean temporary = (type & TEMPORARY) != 0;
        MessageQueue d = new MessageQueue(name, type & (QUEUE | TOPIC | TEMPORARY), temporary ? c : null);
        ((type & QUEUE) != 0 ? queues : topics).put(name, d);
        if (temporary) {
            c.temporaries.add(d);
        }
        logger.debug("created {}", d);
        return d;
    }

    /** The destination; a queue or topic is made on first use, a temporary one must exist. */
    private MessageQueue lookup(String name, int type) throws BrokerException {
        MessageQueue d = find(name, type);
        if (d == null) {
            if ((type & TEMPORARY) != 0) {
                throw new BrokerException("Temporary destination " + name + " does not exist");
            }
            d = create(name, type, null);
        }
        return d;
    }

    private void delete(MessageQueue d) {
        Map map = d.isQueue() ? queues : topics;
        if (map.get(d.name) == d) {
            map.remove(d.name);
        }
        d.deleted = true;
        d.waiting.clear();
        Iterator it = new ArrayList(d.subscriptions).iterator();
        while (it.hasNext()) {
            removeSubscription((MessageQueue) it.next());
        }
        if (d.owner != null) {
            d.owner.temporaries.remove(d);
        }
        logger.debug("deleted {}", d);
    }

    private MessageQueue subscribe(MessageQueue topic, String selector, Selector compiled, boolean noLocal,
            String durableKey) {
        MessageQueue q = new MessageQueue(topic.name, topic.type, null);
        q.topic = topic;
        q.selectorText = selector;
        q.selector = compiled;
        q.noLocal = noLocal;
        q.durableKey = durableKey;
        topic.subscriptions.add(q);
        return q;
    }

    private void removeSubscription(MessageQueue q) {
        q.topic.subscriptions.remove(q);
        q.deleted = true;
        q.waiting.clear();
        if (q.durableKey != null && durables.get(q.durableKey) == q) {
            durables.remove(q.durableKey);
        }
    }

    private static Selector compile(String selector) throws BrokerException {
        try {
            return selector == null ? null : Selector.compile(selector);
        } catch (SelectorFormatException e) {
            throw new BrokerException("Invalid selector: " + e.getMessage());
        }
    }

    private static boolean matches(Selector selector, StoredMessage m) {
        return selector == null || selector.match(m.getSelectorValues());
    }

    /** A queue takes the message; a topic gives each subscription that selects it a copy. */
    private void route(MessageQueue d, StoredMessage m) {
        if (d.deleted) {
            return;
        }
        if (d.isQueue()) {
            add(d, m);
            return;
        }
        Iterator it = new ArrayList(d.subscriptions).iterator();
        while (it.hasNext()) {
            MessageQueue sub = (MessageQueue) it.next();
            if (!(sub.noLocal && sub.subscriber == m.origin) && matches(sub.selector, m)) {
                add(sub, m);
            }
        }
    }

    private void add(MessageQueue q, StoredMessage m) {
        long order = nextOrder++;
        q.waiting.put(new Long(order), new MessageQueue.Entry(order, m));
        dispatch(q);
    }

    private void putBack(Delivery d, boolean redelivered) {
        if (redelivered) {
            d.entry.redeliveryCounter++;
        }
        if (!d.queue.deleted) {
            d.queue.waiting.put(new Long(d.entry.order), d.entry);
        }
    }

    private void dispatchConnection(BrokerConnection c) {
        Set touched = new LinkedHashSet();
        Iterator it = c.consumers.values().iterator();
        while (it.hasNext()) {
            touched.add(((Consumer) it.next()).queue);
        }
        dispatch(touched);
    }

    private void dispatch(Set queues) {
        Iterator it = queues.iterator();
        while (it.hasNext()) {
            dispatch((MessageQueue) it.next());
        }
    }

    /**
     * Hands the waiting messages, oldest first, to the consumers that can take them (started, below
     * their prefetch, selector matching), taking turns; drops expired messages on the way.
     */
    private void dispatch(MessageQueue q) {
        if (q.consumers.isEmpty() || q.deleted) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator it = q.waiting.values().iterator();
        while (it.hasNext()) {
            MessageQueue.Entry e = (MessageQueue.Entry) it.next();
            if (e.message.isExpired(now)) {
                it.remove();
                continue;
            }
            int n = q.consumers.size();
            boolean anyFree = false;
            Consumer target = null;
            for (int i = 0; i < n && target == null; i++) {
                Consumer con = (Consumer) q.consumers.get((q.nextConsumer + i) % n);
                if (con.canTake()) {
                    anyFree = true;
                    if (matches(con.selector, e.message)) {
                        target = con;
                        q.nextConsumer = (q.nextConsumer + i + 1) % n;
                    }
                }
            }
            if (!anyFree) {
                return;
            }
            if (target != null) {
                it.remove();
                BrokerConnection c = target.connection;
                long seqId = c.nextSeqId++;
                c.inFlight.put(new Long(seqId), new Delivery(e, q, target));
                target.inFlight++;
                c.sink.deliver(target.key, e.message, seqId, e.redeliveryCounter, false);
            }
        }
    }
}
