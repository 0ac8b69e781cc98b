// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.BaseMessage;
import com.pelbevia.remote.protocol.command.ClientIdInfo;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.ConnectionControl;
import com.pelbevia.remote.protocol.command.ConnectionId;
import com.pelbevia.remote.protocol.command.ConnectionInfo;
import com.pelbevia.remote.protocol.command.ConsumeFileInfoRequest;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.ConsumerInfo;
import com.pelbevia.remote.protocol.command.DataArrayResponse;
import com.pelbevia.remote.protocol.command.DataResponse;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.DestinationInfo;
import com.pelbevia.remote.protocol.command.ExceptionResponse;
import com.pelbevia.remote.protocol.command.FileContent;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.command.KeepAliveInfo;
import com.pelbevia.remote.protocol.command.LocalTransactionId;
import com.pelbevia.remote.protocol.command.LongInfo;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.command.MessageAck;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.MessagePull;
import com.pelbevia.remote.protocol.command.MonitorInfo;
import com.pelbevia.remote.protocol.command.PartialMessage;
import com.pelbevia.remote.protocol.command.PartialMessageAck;
import com.pelbevia.remote.protocol.command.ProducerAck;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.remote.protocol.command.ProducerInfo;
import com.pelbevia.remote.protocol.command.Redeliver;
import com.pelbevia.remote.protocol.command.RemoveFileMessage;
import com.pelbevia.remote.protocol.command.RemoveInfo;
import com.pelbevia.remote.protocol.command.RemoveSubscriptionInfo;
import com.pelbevia.remote.protocol.command.Response;
import com.pelbevia.remote.protocol.command.ServerControl;
import com.pelbevia.remote.protocol.command.SessionControl;
import com.pelbevia.remote.protocol.command.SessionId;
import com.pelbevia.remote.protocol.command.SessionInfo;
import com.pelbevia.remote.protocol.command.StringInfo;
import com.pelbevia.remote.protocol.command.TransactionId;
import com.pelbevia.remote.protocol.command.TransactionInfo;
import com.pelbevia.remote.protocol.command.WireFormatInfo;
import com.pelbevia.remote.protocol.command.XATransactionId;
import com.pelbevia.remote.protocol.v3.MarshallerFactory;
import com.pelbevia.tmqi.util.JMQXid;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The remote route front end for one TCP connection: reads the client's OpenWire commands (tight,
 * version 3) and turns them into Broker calls; a writer thread sends the replies and the pushed
 * messages in order, a message larger than one frame as a Message followed by PartialMessages.
 */
public class RemoteConnection extends FrontEnd {

    static Logger logger = LoggerFactory.getLogger(RemoteConnection.class);

    /** Bytes of properties and body a frame of a pushed message carries at most. */
    static final int CHUNK_SIZE = 32 * 1024;

    /** A message whose parts are coming in. */
    private static class Incoming {
        final Message first;
        final ByteArrayOutputStream properties = new ByteArrayOutputStream();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Incoming(Message first) {
            this.first = first;
        }
    }

    private final DataInputStream in;
    private final OpenWireFormat readFormat = new OpenWireFormat();
    private final OpenWireFormat writeFormat = new OpenWireFormat();
    /** producerId/messageId -> Incoming */
    private final Map incoming = new HashMap();
    private ConnectionId connectionId;
    /** What the monitor reads of this connection. */
    final ConnectionStatistics statistics;
    private final FileMessages files;

    /** @param input the socket's input stream, buffered */
    public RemoteConnection(StandInServer server, Broker broker, Socket socket, InputStream input) throws IOException {
        this(server, broker, socket, input, new ConnectionStatistics());
    }

    private RemoteConnection(StandInServer server, Broker broker, Socket socket, InputStream input,
            ConnectionStatistics statistics) throws IOException {
        super(server, broker, socket, statistics.counting(socket.getOutputStream()));
        this.statistics = statistics;
        this.in = new DataInputStream(statistics.counting(input));
        this.files = new FileMessages(this, broker, server.getFileStore(), statistics);
    }

    /** Ends the connection; the files it was sending are dropped unless their senders can resume them. */
    public void close() {
        super.close();
        files.close();
    }

    public void deliver(Object consumerKey, StoredMessage message, long seqId, int redeliveryCounter,
            boolean browseLast) {
        enqueue(new Outgoing(consumerKey, message, seqId, redeliveryCounter, browseLast));
    }

    void readRequests() throws IOException {
        statistics.threadId = Thread.currentThread().getId();
        while (true) {
            Object o = readFormat.unmarshal(in);
            if (o instanceof Command) {
                handle((Command) o);
            } else {
                logger.warn("ignored {} from {}", o, socket);
            }
        }
    }

    void writeItem(Object o) throws IOException {
        if (o instanceof Outgoing) {
            writeMessage((Outgoing) o);
        } else if (o instanceof FileMessages.Transfer) {
            files.writePiece((FileMessages.Transfer) o, writeFormat, out);
        } else {
            writeFormat.marshal(o, out);
        }
    }

    /** Writes a message that waited for its consumer's file (writer thread). */
    void writeParked(Object outgoing) throws IOException {
        writeMessage((Outgoing) outgoing);
    }

    /** Runs one command and answers it if the client waits for an answer. */
    private void handle(Command command) {
        Response reply;
        try {
            reply = process(command);
        } catch (BrokerException e) {
            logger.debug("refused {}: {}", command, e.getMessage());
            reply = exception(e);
        } catch (RuntimeException e) {
            logger.error("request " + command + " failed", e);
            reply = exception(new BrokerException("The stand-in server failed on the request: " + e));
        }
        if (reply != null && command.isResponseRequired()) {
            reply.setCorrelationId(command.getCommandId());
            enqueue(reply);
        }
    }

    private Response process(Command command) throws BrokerException {
        if (command instanceof WireFormatInfo) {
            WireFormatInfo info = new WireFormatInfo();
            info.setVersion(MarshallerFactory.CURRENT_VERSION);
            info.setLocalFile(((WireFormatInfo) command).isLocalFile());
            files.localFile = info.isLocalFile();
            info.setCommandId(command.getCommandId());
            enqueue(info);
            return null;
        }
        if (command instanceof ConnectionInfo) {
            return open((ConnectionInfo) command);
        }
        if (command instanceof KeepAliveInfo) {
            return null;
        }
        BrokerConnection c = connection;
        if (c == null) {
            throw new BrokerException("Not connected: the connection was not opened or is closed");
        }
        if (command instanceof BaseMessage) {
            receive(c, (BaseMessage) command);
            return null;
        }
        if (command instanceof MessageAck) {
            MessageAck ack = (MessageAck) command;
            broker.acknowledge(c, seqIds(ack.getSeqIds()), value(ack.getTransactionId()));
            return new Response();
        }
        if (command instanceof Redeliver) {
            Redeliver r = (Redeliver) command;
            broker.redeliver(c, seqIds(r.getSeqIds()), r.isRedelivered());
            return new Response();
        }
        if (command instanceof ClientIdInfo) {
            String clientId = ((ClientIdInfo) command).getValue();
            broker.setClientId(c, clientId);
            return array(new DataStructure[] {new StringInfo(clientId)});
        }
        if (command instanceof SessionInfo) {
            SessionId id = ((SessionInfo) command).getSessionId();
            int sessionId = broker.createSession(c, id == null ? -1 : id.getValue());
            return array(new DataStructure[] {new StringInfo(String.valueOf(sessionId))});
        }
        if (command instanceof DestinationInfo) {
            DestinationInfo info = (DestinationInfo) command;
            Destination d = info.getDestination();
            if (info.getOperationType() == 1) {
                broker.deleteDestination(c, d.getDestinationName(), d.getDestinationType());
            } else {
                broker.createDestination(c, d.getDestinationName(), d.getDestinationType());
            }
            return new Response();
        }
        if (command instanceof ProducerInfo) {
            ProducerInfo info = (ProducerInfo) command;
            Destination d = info.getDestination();
            broker.addProducer(c, info.getProducerId(), info.getProducerId().getSessionId(),
                    d.getDestinationName(), d.getDestinationType());
            return new Response();
        }
        if (command instanceof ConsumerInfo) {
            return addConsumer(c, (ConsumerInfo) command);
        }
        if (command instanceof MessagePull) {
            MessagePull pull = (MessagePull) command;
            List ids = new ArrayList();
            MessageId[] messageIds = pull.getMessageId();
            for (int i = 0; messageIds != null && i < messageIds.length; i++) {
                ids.add(messageIds[i].getValue());
            }
            broker.pull(c, pull.getConsumerId(), ids);
            return new Response();
        }
        if (command instanceof ConnectionControl) {
            ConnectionControl control = (ConnectionControl) command;
            if (control.isStart() || control.isSuspend()) {
                broker.setStarted(c, control.isStart());
            }
            return new Response();
        }
        if (command instanceof SessionControl) {
            SessionControl control = (SessionControl) command;
            int sessionId = control.getSessionId().getValue();
            if (control.isClose()) {
                broker.closeSession(c, sessionId);
            } else if (control.isSuspend() || control.isResume()) {
                broker.setSessionSuspended(c, sessionId, control.isSuspend());
            } else if (control.isRollback()) {
                // nothing goes to the session until its next transaction begins, so that the messages
                // the client gives back and those of the rolled back transaction come again in order;
                // a pushed message is written whole before this reply, so none is half transferred
                broker.setSessionSuspended(c, sessionId, true);
            }
            return new DataResponse();
        }
        if (command instanceof TransactionInfo) {
            return transaction(c, (TransactionInfo) command);
        }
        if (command instanceof RemoveInfo) {
            return remove(c, ((RemoveInfo) command).getObjectId());
        }
        if (command instanceof RemoveSubscriptionInfo) {
            RemoveSubscriptionInfo info = (RemoveSubscriptionInfo) command;
            broker.unsubscribe(c, info.getClientId(), info.getSubName());
            return array(new DataStructure[0]);
        }
        if (command instanceof ServerControl) {
            logger.debug("server control {} ignored", new Byte(((ServerControl) command).getType()));
            return null;
        }
        if (command instanceof FileInfo) {
            files.fileInfo(c, (FileInfo) command);
            return null;
        }
        if (command instanceof FileContent) {
            files.fileContent(c, (FileContent) command);
            return null;
        }
        if (command instanceof ConsumeFileInfoRequest) {
            files.consume((ConsumeFileInfoRequest) command);
            return null;
        }
        if (command instanceof MonitorInfo) {
            return Monitor.answer(broker, (MonitorInfo) command);
        }
        throw new BrokerException("The stand-in server does not serve " + command.getClass().getSimpleName());
    }

    private Response open(ConnectionInfo info) throws BrokerException {
        if (connection != null) {
            throw new BrokerException("The connection is open already");
        }
        short requested = info.getConnectionId() == null ? -1 : info.getConnectionId().getValue();
        BrokerConnection c = broker.openConnection(requested, this);
        synchronized (this) {
            if (closed) {
                broker.closeConnection(c);
                return null;
            }
            connection = c;
        }
        connectionId = new ConnectionId(c.getId());
        logger.debug("{} opened from {}", c, socket);
        return array(new DataStructure[] {new StringInfo(broker.getNodeName()), new StringInfo("0001"),
                new StringInfo(server.getQueueManagerName()), new StringInfo(String.valueOf(c.getId()))});
    }

    private Response addConsumer(BrokerConnection c, ConsumerInfo info) throws BrokerException {
        ConsumerId id = info.getConsumerId();
        Destination d = info.getDestination();
        if (info.isBrowser()) {
            List ids = broker.browse(c, id, id.getSessionId(), d.getDestinationName(), d.getDestinationType(),
                    info.getSelector());
            // as many ids as fit in one frame
            List data = new ArrayList();
            int size = 0;
            for (int i = 0; i < ids.size(); i++) {
                String messageId = (String) ids.get(i);
                size += messageId.length() + 8;
                if (size > OpenWireFormat.MAX_FRAME_SIZE - 1024) {
                    break;
                }
                data.add(new MessageId(messageId));
            }
            return array((DataStructure[]) data.toArray(new DataStructure[data.size()]));
        }
        broker.addConsumer(c, id, id.getSessionId(), d.getDestinationName(), d.getDestinationType(),
                info.getSelector(), info.isNoLocal(), info.getSubscriptionName(), info.getPrefetchSize());
        // the answer goes out before the first message for the consumer
        if (info.isResponseRequired()) {
            Response reply = new Response();
            reply.setCorrelationId(info.getCommandId());
            enqueue(reply);
        }
        broker.startConsumer(c, id);
        return null;
    }

    private Response transaction(BrokerConnection c, TransactionInfo info) throws BrokerException {
        TransactionId tid = info.getTransactionId();
        Object xid = null;
        long value = -1;
        if (tid instanceof XATransactionId) {
            xid = ((XATransactionId) tid).getXid();
            value = ((XATransactionId) tid).getValue();
        } else if (tid instanceof LocalTransactionId) {
            value = ((LocalTransactionId) tid).getValue();
        }
        switch (info.getType()) {
            case 0:
                value = broker.beginTransaction(c, xid, value);
                if (xid == null && info.getSessionId() > 0) {
                    // the session of a rollback takes messages again
                    broker.setSessionSuspended(c, info.getSessionId(), false);
                }
                DataResponse begun = new DataResponse();
                begun.setData(xid != null ? tid : new LocalTransactionId(connectionId, (int) value));
                return begun;
            case 1:
                broker.prepare(c, value, xid);
                break;
            case 2:
            case 3:
                broker.commit(c, value, xid);
                break;
            case 4:
            case 6:
                broker.rollback(c, value, xid);
                break;
            case 5:
                List xids = broker.recover();
                DataStructure[] prepared = new DataStructure[xids.size()];
                for (int i = 0; i < prepared.length; i++) {
                    prepared[i] = new XATransactionId((JMQXid) xids.get(i), 0);
                }
                return array(prepared);
            case 7:
                broker.endTransaction(c, value, xid);
                break;
            default:
                throw new BrokerException("Unknown transaction request " + info);
        }
        return new Response();
    }

    private Response remove(BrokerConnection c, DataStructure id) throws BrokerException {
        if (id instanceof ConnectionId) {
            disconnect();
        } else if (id instanceof SessionId) {
            broker.closeSession(c, ((SessionId) id).getValue());
        } else if (id instanceof ConsumerId) {
            broker.removeConsumer(c, id);
        } else if (id instanceof ProducerId) {
            broker.removeProducer(c, id);
        } else if (id instanceof RemoveFileMessage) {
            files.remove((RemoveFileMessage) id);
            return new Response();
        } else {
            throw new BrokerException("The stand-in server cannot remove " + id);
        }
        return new DataResponse();
    }

    /**
     * Takes one frame of a sent message (the Message, then PartialMessages with the rest of the
     * properties and body), releases its bytes from the producer's window and, after the last frame,
     * sends the message and answers it.
     */
    private void receive(BrokerConnection c, BaseMessage frame) {
        String key = frame.getProducerId() + "/" + frame.getMessageId();
        Incoming message;
        if (frame instanceof Message) {
            message = new Incoming((Message) frame);
            if (!frame.isLast()) {
                incoming.put(key, message);
            }
        } else {
            message = (Incoming) (frame.isLast() ? incoming.remove(key) : incoming.get(key));
        }
        byte[] properties = frame.getMarshalledProperties();
        byte[] body = frame.getContent();
        releaseWindow(frame.getProducerId(), (properties == null ? 0 : properties.length)
                + (body == null ? 0 : body.length));
        if (message == null) {
            logger.warn("part {} of message {} without its first part", new Integer(frame.getMsgSeq()),
                    frame.getMessageId());
            return;
        }
        Message first = message.first;
        if (frame != first || !frame.isLast()) {
            if (properties != null) {
                message.properties.write(properties, 0, properties.length);
            }
            if (body != null) {
                message.body.write(body, 0, body.length);
            }
            if (!frame.isLast()) {
                return;
            }
            properties = first.getMarshalledProperties() == null ? null : message.properties.toByteArray();
            body = first.getContent() == null ? null : message.body.toByteArray();
        }
        PartialMessageAck ack = new PartialMessageAck();
        ack.setMsgSeq(frame.getMsgSeq());
        // counted first: a consumer of this connection may have the message before broker.send returns
        statistics.sent(first.getProducerId(), 1);
        try {
            Destination d = first.getDestination();
            broker.send(c, d.getDestinationName(), d.getDestinationType(), toStored(first, properties, body),
                    value(first.getTransactionId()));
        } catch (BrokerException e) {
            statistics.sent(first.getProducerId(), -1);
            ack.setStatusCode(1);
            ack.setReason(e.getMessage());
        }
        if (first.isResponseRequired() || ack.getStatusCode() != 0) {
            DataResponse reply = new DataResponse();
            reply.setCorrelationId(first.getCommandId());
            reply.setData(ack);
            enqueue(reply);
        }
    }

    private static StoredMessage toStored(Message m, byte[] properties, byte[] body) {
        StoredMessage s = new StoredMessage();
        s.messageId = m.getMessageId().getValue();
        s.messageType = m.getMessageType();
        s.correlationId = m.getCorrelationId();
        s.groupId = m.getGroupID();
        s.groupSequence = m.getGroupSequence();
        s.persistent = m.isPersistent();
        s.expiration = m.getExpiration();
        s.priority = m.getPriority();
        if (m.getReplyTo() != null) {
            s.replyToName = m.getReplyTo().getDestinationName();
            s.replyToType = m.getReplyTo().getDestinationType();
        }
        s.timestamp = m.getTimestamp();
        s.compressed = m.isCompressed();
        s.usrContext = m.getUsrContext();
        s.properties = properties;
        s.propertyCount = m.getPropNum();
        s.body = body;
        return s;
    }

    /** Writes a pushed message: one Message frame, or a Message and PartialMessages if it is large. */
    private void writeMessage(Outgoing o) throws IOException {
        StoredMessage s = o.message;
        ConsumerId consumer = (ConsumerId) o.consumerKey;
        if (files.write(connection, consumer, o, s, o.seqId, o.redeliveryCounter, writeFormat, out)) {
            return;
        }
        statistics.given(consumer);
        Message m = new Message();
        m.setTargetConsumerId(consumer);
        m.setMessageId(new MessageId(s.messageId));
        m.setDestination(Destination.createDestination(s.destinationName, s.destinationType));
        m.setSeqId(o.seqId);
        m.setBrowseLast(o.browseLast);
        m.setMessageType(s.messageType);
        m.setCorrelationId(s.correlationId);
        m.setGroupID(s.groupId);
        m.setGroupSequence(s.groupSequence);
        m.setPersistent(s.persistent);
        m.setExpiration(s.expiration);
        m.setPriority(s.priority);
        if (s.replyToName != null) {
            m.setReplyTo(Destination.createDestination(s.replyToName, s.replyToType));
        }
        m.setTimestamp(s.timestamp);
        m.setCompressed(s.compressed);
        m.setRedeliveryCounter(o.redeliveryCounter);
        m.setUsrContext(s.usrContext);
        m.setPropNum(s.propertyCount);
        int propertiesLength = s.properties == null ? 0 : s.properties.length;
        int bodyLength = s.body == null ? 0 : s.body.length;
        m.setPropSize(propertiesLength);
        m.setMsgSize(bodyLength);
        BaseMessage frame = m;
        int propertiesOffset = 0;
        int bodyOffset = 0;
        for (int seq = 0; ; seq++) {
            int p = Math.min(CHUNK_SIZE, propertiesLength - propertiesOffset);
            int b = Math.min(CHUNK_SIZE - p, bodyLength - bodyOffset);
            frame.setMarshalledProperties(slice(s.properties, propertiesOffset, p));
            frame.setContent(slice(s.body, bodyOffset, b));
            propertiesOffset += p;
            bodyOffset += b;
            boolean last = propertiesOffset == propertiesLength && bodyOffset == bodyLength;
            frame.setMsgSeq(seq);
            frame.setLast(last);
            writeFormat.marshal(frame, out);
            if (last) {
                return;
            }
            frame = new PartialMessage();
            frame.setTargetConsumerId(consumer);
            frame.setMessageId(m.getMessageId());
            frame.setDestination(m.getDestination());
            frame.setSeqId(o.seqId);
            frame.setBrowseLast(o.browseLast);
        }
    }

    private static byte[] slice(byte[] data, int offset, int length) {
        if (data == null || (offset == 0 && length == data.length)) {
            return data;
        }
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }

    /** The bytes of a frame leave the producer's window. */
    void releaseWindow(ProducerId producer, int size) {
        ProducerAck ack = new ProducerAck();
        ack.setProducerId(producer);
        ack.setSize(size);
        enqueue(ack);
    }

    static ExceptionResponse exception(Exception e) {
        ExceptionResponse reply = new ExceptionResponse();
        reply.setException(e);
        return reply;
    }

    private static DataArrayResponse array(DataStructure[] data) {
        DataArrayResponse reply = new DataArrayResponse();
        reply.setData(data);
        return reply;
    }

    private static long[] seqIds(LongInfo[] infos) {
        long[] ids = new long[infos == null ? 0 : infos.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = infos[i].getInfo();
        }
        return ids;
    }

    /** The value of a local transaction id, -1 for none. */
    private static long value(TransactionId id) {
        return id instanceof LocalTransactionId ? ((LocalTransactionId) id).getValue() : -1L;
    }
}
