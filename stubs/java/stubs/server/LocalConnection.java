// Part of the stand-in for the TongLINK/Q message server (not the product): the server side of the
// stand-in for the native kernel library jtlq_direct (stubs/native, stubs.kernel.Kernel).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;
import com.pelbevia.tmqi.io.MessageIDGenerator;
import com.pelbevia.tmqi.io.PacketProperties;
import com.pelbevia.tmqi.io.PacketType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local route front end: serves one kernel connection (one TlqId of basement.ServerKernel) of the
 * native-kernel stand-in from the same Broker as the remote route. The stream starts with the magic
 * "TLQ_KRNL"; then each frame is a typed table (PacketProperties). A request names the kernel call
 * ("call") and gets its result (same "id", "error" if the call fails). What the kernel hands to Jms_Read
 * is pushed as an item for the reply channel (0) or the message channel (1).
 * <p>
 * A packet of the JMS local route (TlqWrapper: MsgOperateInfo set) is served as its type says, with the
 * reply types and statuses TlqLocalProtocolHandler expects; a request is answered only if it asks for it
 * (flag 16), the stop reply and a second goodbye reply on the message channel. The older kernel programs
 * (no MsgOperateInfo) use the old operate types: 0 registers a consumer, 2 puts to a queue, 6 removes
 * the durable subscription named by CorrMsgId; the reply to any of their
 * calls echoes the request's type and answer id (160 for goodbye) and carries JMS_TONG_Status in the TLQ
 * property block; their messages come with type 1 and answer id "-100", readable with either flag.
 */
public class LocalConnection extends FrontEnd {

    static Logger logger = LoggerFactory.getLogger(LocalConnection.class);

    /** What a kernel connection starts with (stubs.kernel.Kernel writes it). */
    public static final byte[] MAGIC = {'T', 'L', 'Q', '_', 'K', 'R', 'N', 'L'};

    /** JMS header fields that travel as properties in a stored message (as the remote route writes them). */
    private static final List HEADER_PROPERTIES = Arrays.asList(new String[] {"JMS_TONG_MessageType",
            "JMS_TONG_ReplyToClass", "JMSReplyTo", "JMSType", "JMSExpiration", "JMSTimestamp", "JMSDestination",
            "JMSCorrelationID"});

    /** Subscriber id (given at SUBSCRIBE) -> String[] {client id, durable name}, for all connections. */
    private static final Map durableSubscribers = Collections.synchronizedMap(new HashMap());
    private static int nextSubscriber = 1;

    private final DataInputStream in;
    private final MessageIDGenerator messageIds;
    /** Deliveries made while a request is served; they follow its reply. */
    private final List held = new ArrayList();
    private boolean holding;

    /** Session id of the client (Long) or of a kernel handle (Integer) -> Integer broker session. */
    private final Map sessions = new HashMap();
    /** Long interest id -> Integer broker session of the consumer. */
    private final Map consumerSessions = new HashMap();
    /** Consumer and browser keys of this connection. */
    private final Set consumers = new HashSet();
    private final Set browsers = Collections.synchronizedSet(new HashSet());
    /** Subscriber id -> String[] {client id, durable name or null} of the subscriptions made here. */
    private final Map subscriptions = new HashMap();
    /** Names of the temporary destinations made here (they stay temporary once deleted). */
    private final Set temporaries = new HashSet();
    /** "interest id/message id" (JMS consumers) or message id (old consumers) -> Long seqId. */
    private final Map delivered = Collections.synchronizedMap(new HashMap());
    /** Transaction id given to an old program (Integer) -> Long broker transaction in use. */
    private final Map kernelTransactions = new HashMap();
    private int nextTemporary = 1;

    /** @param input the socket's input stream, buffered, at its start */
    public LocalConnection(StandInServer server, Broker broker, Socket socket, InputStream input) throws IOException {
        super(server, broker, socket, socket.getOutputStream());
        this.in = new DataInputStream(input);
        this.messageIds = new MessageIDGenerator(broker.getNodeName(), "0001", server.getQueueManagerName());
    }

    void readRequests() throws IOException {
        in.readFully(new byte[MAGIC.length]);
        while (true) {
            serve(PacketProperties.parseProperties(in));
        }
    }

    void writeItem(Object o) throws IOException {
        PacketProperties.write(o instanceof Outgoing ? item((Outgoing) o) : (Map) o, out);
    }

    public void deliver(Object consumerKey, StoredMessage message, long seqId, int redeliveryCounter,
            boolean browseLast) {
        Outgoing o = new Outgoing(consumerKey, message, seqId, redeliveryCounter, browseLast);
        if (!browsers.contains(consumerKey)) {
            delivered.put(deliveryKey(consumerKey, message.messageId), new Long(seqId));
        }
        synchronized (held) {
            if (holding) {
                held.add(o);
            } else {
                outbox.add(o);
            }
        }
    }

    // ---- requests

    /** Runs one kernel call; its result, then the deliveries it caused, go out. */
    private void serve(Hashtable request) {
        String call = (String) request.get("call");
        Hashtable result = new Hashtable();
        result.put("id", request.get("id"));
        synchronized (held) {
            holding = true;
        }
        try {
            call(call, request, result);
        } catch (BrokerException e) {
            logger.debug("kernel call {} refused: {}", call, e.getMessage());
            result.put("error", e.getMessage());
        } catch (IOException e) {
            result.put("error", "damaged request: " + e);
        } catch (RuntimeException e) {
            logger.error("kernel call " + call + " failed", e);
            result.put("error", "the stand-in server failed on " + call + ": " + e);
        }
        synchronized (held) {
            outbox.add(result);
            outbox.addAll(held);
            held.clear();
            holding = false;
        }
    }

    private void call(String call, Hashtable r, Hashtable result) throws BrokerException, IOException {
        if ("tlqConn".equals(call)) {
            open((String) r.get("qcu"));
            return;
        }
        if ("tlqDisConn".equals(call)) {
            disconnect();
            return;
        }
        BrokerConnection c = connection;
        if (c == null) {
            throw new BrokerException("Not connected to the kernel: the connection was not opened or is closed");
        }
        if ("tlqPutMsg".equals(call) && r.get("info") != null) {
            packet(c, r);
            return;
        }
        int status = 200;
        String error = null;
        Hashtable extra = new Hashtable();
        try {
            old(c, call, r, result);
        } catch (BrokerException e) {
            status = status(e, 400);
            error = e.getMessage();
        }
        int type = "GoodBye".equals(call) ? 160 : intOf(r, "OperateType");
        extra.put("JMS_TONG_Status", new Integer(status));
        if (error != null) {
            extra.put("JMS_TONG_Error", error);
        }
        Hashtable reply = item(0, type, (String) r.get("AnsId"));
        putTlqProperties(reply, tlqProperties(extra), extra.size());
        reply.put("data", new byte[0]);
        outbox.add(reply);
        if ("GoodBye".equals(call)) {
            outbox.add(item(1, 160, (String) r.get("AnsId")));
        }
    }

    private void open(String qcu) throws BrokerException {
        if (!server.getQueueManagerName().equals(qcu)) {
            throw new BrokerException("QCU " + qcu + " does not exist (the stand-in serves "
                    + server.getQueueManagerName() + ")");
        }
        BrokerConnection c = broker.openConnection(-1, this);
        synchronized (this) {
            if (closed || connection != null) {
                broker.closeConnection(c);
                throw new BrokerException(closed ? "Connection closed" : "The kernel connection is open already");
            }
            connection = c;
        }
        logger.debug("{} opened on the local route from {}", c, socket);
    }

    /** Serves a call of the older kernel programs; a refusal is the status of its reply. */
    private void old(BrokerConnection c, String call, Hashtable r, Hashtable result) throws BrokerException {
        Integer handleSession = (Integer) r.get("session");
        if ("tlqPutMsg".equals(call)) {
            int type = intOf(r, "OperateType");
            String queue = (String) r.get("QueName");
            if (type == 0) {
                String key = (String) r.get("ConsumerId");
                broker.addConsumer(c, key, session(c, handleSession), queue, Broker.QUEUE, null, false, null,
                        intOf(r, "GetMsgNum"));
                broker.startConsumer(c, key);
            } else if (type == 2) {
                StoredMessage m = oldMessage(r);
                broker.send(c, queue, Broker.QUEUE, m, kernelTransaction(r));
                result.put("MsgId", bytes(m.messageId));
            } else if (type == 6) {
                String subscriber = trim((byte[]) r.get("CorrMsgId"));
                String[] durable = (String[]) durableSubscribers.get(subscriber);
                if (durable == null) {
                    throw new BrokerException("No durable subscription has the subscriber id " + subscriber);
                }
                broker.unsubscribe(c, durable[0], durable[1]);
                durableSubscribers.remove(subscriber);
            } else {
                throw new BrokerException("Operate type " + type + " is not served by the stand-in kernel");
            }
        } else if ("tlqOpenQCU".equals(call)) {
            Integer s = new Integer(broker.createSession(c, -1));
            sessions.put(s, s);
            result.put("session", s);
        } else if ("tlqCloseQCU".equals(call)) {
            if (handleSession != null && sessions.remove(handleSession) != null) {
                broker.closeSession(c, handleSession.intValue());
            }
        } else if ("tlqAckMsg".equals(call)) {
            Long seqId = (Long) delivered.remove(trim((byte[]) r.get("MsgId")));
            if (seqId == null) {
                throw new BrokerException("Message " + trim((byte[]) r.get("MsgId")) + " was not delivered here");
            }
            broker.acknowledge(c, new long[] {seqId.longValue()}, kernelTransaction(r));
        } else if ("tlqBegin".equals(call)) {
            Long value = new Long(broker.beginTransaction(c, null, -1));
            Integer tx = new Integer(value.intValue());
            kernelTransactions.put(tx, value);
            result.put("tx", tx);
        } else if ("tlqCommit".equals(call) || "tlqRollback".equals(call)) {
            // the id stays valid: the next transaction starts at once under it
            Integer tx = (Integer) r.get("tx");
            Long value = (Long) kernelTransactions.get(tx);
            if (value == null) {
                throw new BrokerException("Unknown transaction " + tx);
            }
            if ("tlqCommit".equals(call)) {
                broker.commit(c, value.longValue(), null);
            } else {
                broker.rollback(c, value.longValue(), null);
            }
            kernelTransactions.put(tx, new Long(broker.beginTransaction(c, null, -1)));
        } else if ("start".equals(call)) {
            broker.setStarted(c, true);
        } else if ("getQue".equals(call)) {
            broker.createDestination(c, (String) r.get("QueName"), Broker.QUEUE);
        } else if ("GetTopic".equals(call)) {
            broker.createDestination(c, (String) r.get("Topic"), Broker.TOPIC);
        } else if ("GoodBye".equals(call)) {
            // after goodbye only the disconnection may follow
            disconnect();
        } else if ("tlqCrtTmpQueue".equals(call)) {
            String name = (String) r.get("text");
            if (name == null) {
                name = "TEMPQ." + broker.getNodeName() + "." + c.getId() + "." + (nextTemporary++);
            }
            broker.createDestination(c, name, Broker.QUEUE | Broker.TEMPORARY);
            result.put("QueName", name);
        } else if ("CreateTempTopic".equals(call)) {
            broker.createDestination(c, (String) r.get("Topic"), Broker.TOPIC | Broker.TEMPORARY);
        } else if ("DeleteTempTopic".equals(call)) {
            broker.deleteDestination(c, (String) r.get("Topic"), Broker.TOPIC | Broker.TEMPORARY);
        } else {
            throw new BrokerException("Kernel call " + call + " is not served by the stand-in");
        }
    }

    /** Serves a packet of the JMS local route (see TlqWrapper for the mapping). */
    private void packet(BrokerConnection c, Hashtable r) throws IOException {
        int type = intOf(r, "OperateType");
        String ans = (String) r.get("AnsId");
        Hashtable h = table((byte[]) r.get("info"));
        Hashtable p = table((byte[]) r.get("props"));
        byte[] body = (byte[]) r.get("data");
        int flags = intOf(h, "flags");
        Hashtable rh = new Hashtable();
        Hashtable rp = new Hashtable();
        byte[] replyBody = null;
        int replyType = PacketType.getReplyType(type);
        int channel = 0;
        int status = 200;
        String error = null;
        try {
            switch (type) {
                case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    rh.put("messageID", send(c, type, h, p, body));
                    break;
                case 117: case 118: case 202:
                    break;
                case 200:
                    consumerSessions.put(new Long(longOf(h, "producerID")),
                            session(c, p.get("JMS_TONG_SessionID")));
                    break;
                case 210:
                    rh.put("fixedMessageID", subscribe(p));
                    break;
                case 14:
                    addConsumer(c, h, p);
                    break;
                case 16:
                    removeConsumer(c, (Long) p.get("JMS_TONG_ConsumerID"));
                    break;
                case 24:
                case 32:
                    acknowledge(c, type, h, p, ans);
                    break;
                case 44:
                    rp.put("JMS_TONG_TransactionID", new Long(broker.beginTransaction(c, null, -1)));
                    break;
                case 46:
                    try {
                        broker.commit(c, transactionOf(h, p), null);
                    } catch (BrokerException e) {
                        status = 400;
                        error = e.getMessage();
                    }
                    break;
                case 48:
                    broker.rollback(c, transactionOf(h, p), null);
                    break;
                case 22:
                    Object session = p.get("JMS_TONG_SessionID");
                    if (session == null) {
                        broker.setStarted(c, false);
                    } else {
                        broker.setSessionSuspended(c, session(c, session).intValue(), true);
                    }
                    channel = 1;
                    break;
                case 20:
                    broker.setStarted(c, true);
                    break;
                case 65:
                    Integer consumerSession = (Integer) consumerSessions.get(new Long(ans));
                    if (consumerSession != null) {
                        broker.setSessionSuspended(c, consumerSession.intValue(), false);
                    }
                    break;
                case 26:
                    replyBody = browse(c, p);
                    break;
                case 42:
                    try {
                        broker.pull(c, p.get("JMS_TONG_ConsumerID"), split(body));
                    } catch (BrokerException e) {
                        status = 404;
                        error = e.getMessage();
                    }
                    break;
                case 34:
                    String name = (String) h.get("destination");
                    boolean temporary = Boolean.TRUE.equals(p.get("JMS_TONG_ISTempDestination"));
                    if (temporary) {
                        temporaries.add(name);
                    }
                    broker.createDestination(c, name, destinationType(name, flags, temporary));
                    break;
                case 36:
                    broker.deleteDestination(c, (String) p.get("JMS_TONG_Destination"),
                            intOf(p, "JMS_TONG_DestType"));
                    break;
                case 211:
                    broker.unsubscribe(c, (String) p.get("JMS_TONG_ClientID"), (String) p.get("JMS_TONG_DurableName"));
                    break;
                case 28:
                    if ((flags & 16) != 0) {
                        rp.put("JMS_TONG_Status", new Integer(200));
                        outbox.add(reply(0, 160, ans, rh, rp, null));
                    }
                    outbox.add(reply(1, 160, ans, rh, rp, null));
                    disconnect();
                    return;
                default:
                    status = 400;
                    error = "Packet type " + PacketType.getString(type) + " is not served by the stand-in kernel";
            }
        } catch (BrokerException e) {
            status = status(e, 500);
            error = e.getMessage();
        }
        if ((flags & 16) != 0) {
            rp.put("JMS_TONG_Status", new Integer(status));
            if (error != null) {
                rp.put("JMS_TONG_Error", error);
            }
            outbox.add(reply(channel, replyType, ans, rh, rp, replyBody));
        } else if (error != null) {
            logger.warn("{} of {} failed: {}", new Object[] {PacketType.getString(type), c, error});
        }
    }

    /** Stores a message sent over the JMS route; returns its id. */
    private String send(BrokerConnection c, int type, Hashtable h, Hashtable p, byte[] body) throws BrokerException {
        int flags = intOf(h, "flags");
        StoredMessage m = new StoredMessage();
        m.messageId = messageIds.nextMessageId();
        m.messageType = type;
        m.correlationId = (String) h.get("correlationID");
        m.persistent = (flags & 4) != 0;
        long ttl = longOf(h, "timeToLive");
        m.expiration = ttl > 0 ? (ttl + 999) / 1000 : 0;
        m.priority = (byte) intOf(h, "priority");
        m.timestamp = longOf(h, "timestamp") > 0 ? longOf(h, "timestamp") : System.currentTimeMillis();
        m.compressed = (flags & 1024) != 0;
        // the header fields the remote route reads from the properties
        Hashtable props = new Hashtable(p);
        props.put("JMS_TONG_MessageType", new Integer(type));
        if (ttl > 0) {
            props.put("JMSExpiration", new Long(longOf(h, "expiration")));
        }
        String replyTo = (String) h.get("replyTo");
        String replyToClass = (String) h.get("replyToClass");
        if (replyTo != null) {
            m.replyToName = replyTo;
            m.replyToType = classType(replyToClass, true);
            props.put("JMSReplyTo", replyTo);
            if (replyToClass != null) {
                props.put("JMS_TONG_ReplyToClass", replyToClass);
            }
        }
        if (h.get("messageType") != null) {
            props.put("JMSType", h.get("messageType"));
        }
        m.properties = tlqProperties(props);
        m.propertyCount = props.size();
        m.body = body;
        String name = (String) h.get("destination");
        int destinationType = destinationType(name, flags, false);
        String destinationClass = (String) h.get("destinationClass");
        if (destinationClass != null) {
            destinationType |= classType(destinationClass, (flags & 1) != 0) & Broker.TEMPORARY;
        }
        broker.send(c, name, destinationType, m, longOf(h, "transactionID"));
        return m.messageId;
    }

    private String subscribe(Hashtable p) {
        String durableName = (String) p.get("JMS_TONG_DurableName");
        String id;
        synchronized (durableSubscribers) {
            id = "SUB:" + broker.getNodeName() + ":" + (nextSubscriber++);
        }
        String[] subscription = new String[] {(String) p.get("JMS_TONG_ClientID"), durableName};
        subscriptions.put(id, subscription);
        if (durableName != null) {
            durableSubscribers.put(id, subscription);
        }
        return id;
    }

    /**
     * ADD_CONSUMER: a consumer of a queue (it names its session) or topic (its subscription comes from
     * SUBSCRIBE); of a queue without a session it registers a browser, which then asks for messages by id.
     */
    private void addConsumer(BrokerConnection c, Hashtable h, Hashtable p) throws BrokerException {
        Long key = (Long) p.get("JMS_TONG_ConsumerID");
        String name = (String) h.get("destination");
        int flags = intOf(h, "flags");
        if ((flags & 1) != 0 && p.get("JMS_TONG_SessionID") == null) {
            browsers.add(key);
            consumers.add(key);
            broker.browse(c, key, 0, name, destinationType(name, flags, false), (String) p.get("JMS_TONG_Selector"));
            return;
        }
        Integer session = p.get("JMS_TONG_SessionID") != null ? session(c, p.get("JMS_TONG_SessionID"))
                : (Integer) consumerSessions.get(key);
        if (session == null) {
            session = new Integer(0);
        }
        String durableName = null;
        if ((flags & 1) == 0) {
            String[] subscription = (String[]) subscriptions.get(h.get("fixedMessageID"));
            if (subscription != null && subscription[1] != null) {
                durableName = subscription[1];
                if (subscription[0] != null && !subscription[0].equals(c.getClientId())) {
                    broker.setClientId(c, subscription[0]);
                }
            }
        }
        Object size = p.get("JMS_TONG_Size");
        broker.addConsumer(c, key, session.intValue(), name, destinationType(name, flags, false),
                (String) p.get("JMS_TONG_Selector"), Boolean.TRUE.equals(p.get("JMS_TONG_NoLocal")), durableName,
                size instanceof Integer ? ((Integer) size).intValue() : 0);
        consumers.add(key);
        consumerSessions.put(key, session);
        // a session stopped for a rollback takes new consumers again
        broker.setSessionSuspended(c, session.intValue(), false);
        broker.startConsumer(c, key);
    }

    private void removeConsumer(BrokerConnection c, Long key) throws BrokerException {
        if (!consumers.remove(key)) {
            throw new BrokerException("Consumer " + key + " does not exist");
        }
        browsers.remove(key);
        broker.removeConsumer(c, key);
        synchronized (delivered) {
            Iterator it = delivered.keySet().iterator();
            while (it.hasNext()) {
                if (((String) it.next()).startsWith(key + "/")) {
                    it.remove();
                }
            }
        }
    }

    /** ACKNOWLEDGE (24) or REDELIVER (32) of one message, named by consumer and message id. */
    private void acknowledge(BrokerConnection c, int type, Hashtable h, Hashtable p, String consumer) {
        Long seqId = (Long) delivered.remove(deliveryKey(new Long(consumer), (String) h.get("messageID")));
        if (seqId == null) {
            logger.debug("{} of message {} not delivered here: ignored", PacketType.getString(type),
                    h.get("messageID"));
            return;
        }
        long[] seqIds = new long[] {seqId.longValue()};
        if (type == 24) {
            broker.acknowledge(c, seqIds, longOf(h, "transactionID"));
        } else {
            broker.redeliver(c, seqIds, Boolean.TRUE.equals(p.get("JMS_TONG_SetRedelivered")));
        }
    }

    /** BROWSE: registers the browser, answers the ids of the waiting messages joined by '|'. */
    private byte[] browse(BrokerConnection c, Hashtable p) throws BrokerException {
        Long key = (Long) p.get("JMS_TONG_ConsumerID");
        browsers.add(key);
        consumers.add(key);
        List ids = broker.browse(c, key, 0, (String) p.get("JMS_TONG_Destination"), intOf(p, "JMS_TONG_DestType"),
                (String) p.get("JMS_TONG_Selector"));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ids.size(); i++) {
            sb.append(i == 0 ? "" : "|").append(ids.get(i));
        }
        return bytes(sb.toString());
    }

    /**
     * The broker session of a client session (Long) or kernel handle session (Integer), made on first use;
     * 0 for none (a browser's consumer checkin names session -1).
     */
    private Integer session(BrokerConnection c, Object clientSession) {
        if (clientSession == null || ((Number) clientSession).longValue() < 0) {
            return new Integer(0);
        }
        Integer s = (Integer) sessions.get(clientSession);
        if (s == null) {
            s = new Integer(broker.createSession(c, -1));
            sessions.put(clientSession, s);
        }
        return s;
    }

    private long kernelTransaction(Hashtable r) {
        Long value = (Long) kernelTransactions.get(r.get("tx"));
        return value == null ? -1L : value.longValue();
    }

    private int destinationType(String name, int flags, boolean temporary) {
        int type = (flags & 1) != 0 ? Broker.QUEUE : Broker.TOPIC;
        return temporary || temporaries.contains(name) ? type | Broker.TEMPORARY : type;
    }

    // ---- items for Jms_Read

    private static Hashtable item(int channel, int type, String ans) {
        Hashtable item = new Hashtable();
        item.put("channel", new Integer(channel));
        item.put("OperateType", new Integer(type));
        if (ans != null) {
            item.put("AnsId", ans);
        }
        return item;
    }

    private static Hashtable reply(int channel, int type, String ans, Hashtable header, Hashtable props, byte[] body)
            throws IOException {
        Hashtable item = item(channel, type, ans);
        item.put("info", encode(header));
        item.put("props", encode(props));
        if (body != null) {
            item.put("data", body);
        }
        return item;
    }

    /** The item of a delivered message: a packet for a JMS consumer (Long key), else an old kernel message. */
    private Hashtable item(Outgoing o) throws IOException {
        StoredMessage s = o.message;
        byte[] body = s.body == null ? new byte[0] : s.body;
        String destinationName = s.getDestinationName();
        boolean queue = (s.getDestinationType() & Broker.QUEUE) != 0;
        if (!(o.consumerKey instanceof Long)) {
            Hashtable item = item(1, 1, "-100");
            item.put("shared", Boolean.TRUE);
            item.put("ConsumerId", o.consumerKey);
            item.put("QueName", destinationName);
            item.put("data", body);
            item.put("MsgId", bytes(s.messageId));
            if (s.correlationId != null) {
                item.put("CorrMsgId", bytes(s.correlationId));
            }
            item.put("SrcNode", broker.getNodeName());
            item.put("DestQName", destinationName);
            item.put("Persistence", new Character(s.persistent ? (char) 1 : (char) 0));
            item.put("Priority", new Character((char) s.priority));
            item.put("Expiry", new Integer(s.expiration > 0 ? (int) s.expiration : -1));
            item.put("RollbackCount", new Integer(o.redeliveryCounter));
            if (s.properties != null) {
                putTlqProperties(item, s.properties, s.propertyCount);
            }
            return item;
        }
        Hashtable props = new Hashtable();
        if (s.properties != null) {
            props.putAll(TlqKnlMessagePropertiesUtil.getProperties(s.properties, s.properties.length));
        }
        Object type = props.get("JMS_TONG_MessageType");
        Object replyTo = props.get("JMSReplyTo");
        Object replyToClass = props.get("JMS_TONG_ReplyToClass");
        Object jmsType = props.get("JMSType");
        props.keySet().removeAll(HEADER_PROPERTIES);
        Hashtable h = new Hashtable();
        h.put("messageID", s.messageId);
        h.put("destination", destinationName);
        if ((s.getDestinationType() & Broker.TEMPORARY) != 0) {
            h.put("destinationClass", temporaryClass(queue));
        }
        int flags = (queue ? 1 : 0) | (o.redeliveryCounter > 0 ? 2 : 0) | (s.persistent ? 4 : 0)
                | (o.browseLast ? 32 : 0) | (s.compressed ? 1024 : 0);
        h.put("flags", new Integer(flags));
        h.put("priority", new Integer(s.priority));
        h.put("timestamp", new Long(s.timestamp));
        h.put("expiration", new Long(s.expiresAt));
        h.put("srcNode", broker.getNodeName());
        if (s.correlationId != null) {
            h.put("correlationID", s.correlationId);
        }
        if (replyTo == null && s.replyToName != null) {
            replyTo = s.replyToName;
        }
        if (replyTo != null) {
            h.put("replyTo", replyTo);
            if (replyToClass == null && (s.replyToType & Broker.TEMPORARY) != 0) {
                replyToClass = temporaryClass((s.replyToType & Broker.QUEUE) != 0);
            }
            if (replyToClass != null) {
                h.put("replyToClass", replyToClass);
            }
        }
        if (jmsType != null) {
            h.put("messageType", jmsType);
        }
        int packetType = type instanceof Integer ? ((Integer) type).intValue()
                : (s.messageType >= 1 && s.messageType <= 7 ? s.messageType : 2);
        return reply(1, packetType, o.consumerKey.toString(), h, props, body);
    }

    // ---- encodings

    private static Hashtable table(byte[] encoded) throws IOException {
        return encoded == null ? new Hashtable() : PacketProperties.parseProperties(new ByteArrayInputStream(encoded));
    }

    private static byte[] encode(Map table) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PacketProperties.write(table, bos);
        return bos.toByteArray();
    }

    /** Properties in the TLQ format the stored messages keep; null for none. */
    private static byte[] tlqProperties(Map props) {
        if (props.isEmpty()) {
            return null;
        }
        JMQByteArrayOutputStream os = new JMQByteArrayOutputStream(new byte[256]);
        TlqKnlMessagePropertiesUtil.getByte(props, os);
        return os.toByteArray();
    }

    /** A TLQ property block as a kernel message carries it: the length the reader parses to is 16 + data length. */
    private static void putTlqProperties(Hashtable item, byte[] block, int count) {
        if (block == null) {
            return;
        }
        item.put("props", block);
        item.put("propLen", new Integer(16 + readInt(block, 8)));
        item.put("propNum", new Integer(count));
    }

    /** A message put by an old kernel program: body and TLQ property block as it gave them. */
    private StoredMessage oldMessage(Hashtable r) {
        StoredMessage m = new StoredMessage();
        m.messageId = messageIds.nextMessageId();
        m.messageType = 2;
        String correlation = trim((byte[]) r.get("CorrMsgId"));
        m.correlationId = correlation.length() == 0 ? null : correlation;
        m.persistent = charOf(r, "Persistence") == 1;
        m.priority = (byte) charOf(r, "Priority");
        m.expiration = intOf(r, "Expiry") > 0 ? intOf(r, "Expiry") : 0;
        m.timestamp = System.currentTimeMillis();
        m.body = (byte[]) r.get("data");
        byte[] props = (byte[]) r.get("props");
        if (props != null && props.length >= 17
                && readInt(props, 0) == TlqKnlMessagePropertiesUtil.PROPERTIES_PREFIX_INT && readInt(props, 12) > 0) {
            int end = Math.min(props.length, 16 + readInt(props, 8) + 1);
            m.properties = new byte[end];
            System.arraycopy(props, 0, m.properties, 0, end);
            m.propertyCount = readInt(props, 12);
        }
        return m;
    }

    /**
     * The status of a refused request, from the broker's reason: 404 for what does not exist, 409 for
     * what is in use, 400 for a bad selector.
     */
    private static int status(BrokerException e, int other) {
        String reason = String.valueOf(e.getMessage());
        if (reason.indexOf("does not exist") >= 0 || reason.startsWith("No ")) {
            return 404;
        }
        if (reason.indexOf("in use") >= 0 || reason.indexOf("exists already") >= 0) {
            return 409;
        }
        if (reason.startsWith("Invalid selector")) {
            return 400;
        }
        return other;
    }

    private static String deliveryKey(Object consumerKey, String messageId) {
        return consumerKey instanceof Long ? consumerKey + "/" + messageId : messageId;
    }

    private static long transactionOf(Hashtable h, Hashtable p) {
        Object tx = p.get("JMS_TONG_TransactionID");
        return tx instanceof Long ? ((Long) tx).longValue() : longOf(h, "transactionID");
    }

    /** Broker.QUEUE or TOPIC, | TEMPORARY, of a destination class name. */
    private static int classType(String className, boolean queue) {
        if (className != null) {
            queue = className.indexOf("Topic") < 0;
        }
        int type = queue ? Broker.QUEUE : Broker.TOPIC;
        return className != null && className.indexOf("Temporary") >= 0 ? type | Broker.TEMPORARY : type;
    }

    private static String temporaryClass(boolean queue) {
        return "com.pelbevia.tmqi.jmsclient.Temporary" + (queue ? "QueueImpl" : "TopicImpl");
    }

    private static List split(byte[] ids) {
        List list = new ArrayList();
        if (ids != null) {
            String[] parts = new String(ids).split("\\|");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 0) {
                    list.add(parts[i]);
                }
            }
        }
        return list;
    }

    private static int intOf(Map m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static long longOf(Map m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    private static char charOf(Map m, String key) {
        Object v = m.get(key);
        return v instanceof Character ? ((Character) v).charValue() : 0;
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** A C string of a kernel field: the bytes up to the first 0. */
    private static String trim(byte[] b) {
        if (b == null) {
            return "";
        }
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        try {
            return new String(b, 0, n, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
                | (b[offset + 3] & 0xFF);
    }
}
