// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumeFileInfoRequest;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataArrayResponse;
import com.pelbevia.remote.protocol.command.DataResponse;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Destination;
import com.pelbevia.remote.protocol.command.FileContent;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.command.IntegerInfo;
import com.pelbevia.remote.protocol.command.LocalTransactionId;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.PartialMessageAck;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.remote.protocol.command.RemoveFileMessage;
import com.pelbevia.remote.protocol.command.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file messages of one remote connection. Sending: the FileInfo frames of a file message (its
 * properties in parts) are joined and answered with the piece size, the number the server gives the
 * message and the piece to start from (a resumed send goes on where it broke); the FileContent pieces
 * are kept in the server's FileStore, and when the file is whole the message (a StoredFile) goes to
 * its destination and the last piece is answered. Receiving: a file message goes to its consumer as
 * FileInfo frames; when the consumer asks (ConsumeFileInfoRequest) its pieces follow from the asked
 * index. Until then nothing else goes to that consumer: the client takes one file at a time from it.
 */
class FileMessages {

    static Logger logger = LoggerFactory.getLogger(FileMessages.class);

    /** Flag bit of a FileInfo: the sender keeps a record to resume a broken send. */
    static final int RETRANSFER = 2;

    /** The pieces of a file going to a consumer; the writer writes one per turn. */
    static class Transfer {
        final ConsumerId consumerId;
        final StoredFile file;
        final long seqId;
        boolean asked;
        int piece;

        Transfer(ConsumerId consumerId, StoredFile file, long seqId) {
            this.consumerId = consumerId;
            this.file = file;
            this.seqId = seqId;
        }
    }

    private final RemoteConnection connection;
    private final Broker broker;
    private final FileStore store;
    private final ConnectionStatistics statistics;
    /** The client reads files where their senders left them (WireFormatInfo.localFile): no pieces travel. */
    volatile boolean localFile;
    /** producerId/messageId -> Object[] {first FileInfo frame, ByteArrayOutputStream properties} */
    private final Map joining = new HashMap();
    /** The uploads begun or resumed on this connection. */
    private final List uploads = new ArrayList();
    /** Long seqId -> Transfer of a file pushed to a consumer and not yet written whole. */
    private final Map pushed = new HashMap();
    /** ConsumerId -> List of what waits for the consumer while its file is on the way (writer thread). */
    private final Map parked = new HashMap();

    FileMessages(RemoteConnection connection, Broker broker, FileStore store, ConnectionStatistics statistics) {
        this.connection = connection;
        this.broker = broker;
        this.store = store;
        this.statistics = statistics;
    }

    // ---- from the client (reader thread)

    /** Joins the frames of a FileInfo; after the last one the upload begins (or resumes) and is answered. */
    void fileInfo(BrokerConnection c, FileInfo frame) {
        connection.releaseWindow(frame.getProducerId(), length(frame.getMarshalledProperties()));
        String key = frame.getProducerId() + "/" + frame.getMessageId();
        Object[] joined = (Object[]) joining.get(key);
        if (joined == null) {
            joined = new Object[] {frame, new ByteArrayOutputStream()};
            joining.put(key, joined);
        }
        byte[] properties = frame.getMarshalledProperties();
        if (properties != null) {
            ((ByteArrayOutputStream) joined[1]).write(properties, 0, properties.length);
        }
        if (!frame.isLast()) {
            return;
        }
        joining.remove(key);
        FileInfo first = (FileInfo) joined[0];
        Response reply;
        try {
            reply = first.isResume() ? resume(first) : begin(c, first, ((ByteArrayOutputStream) joined[1]).toByteArray());
        } catch (BrokerException e) {
            logger.debug("file message {} refused: {}", first.getMessageId(), e.getMessage());
            reply = RemoteConnection.exception(e);
        }
        // the client waits for this answer whether it asked for one or not
        reply.setCorrelationId(first.getCommandId());
        connection.enqueue(reply);
    }

    /** Keeps a piece; with the last one the message is sent and the piece answered. */
    void fileContent(BrokerConnection c, FileContent content) {
        connection.releaseWindow(content.getProducerId(), length(content.getFileContent()));
        PartialMessageAck ack = new PartialMessageAck();
        ack.setMsgSeq(content.getPiece());
        boolean whole = false;
        try {
            FileStore.Upload u = content.getMessageId() == null ? null : store.find(content.getMessageId().getValue());
            if (u == null) {
                throw new BrokerException("No file info for the file of message " + content.getMessageId());
            }
            whole = u.write(content.getPiece(), content.getFileContent());
            if (whole) {
                complete(c, u, content.getProducerId());
            }
        } catch (BrokerException e) {
            ack.setStatusCode(1);
            ack.setReason(e.getMessage());
        }
        if ((whole && content.isResponseRequired()) || ack.getStatusCode() != 0) {
            DataResponse reply = new DataResponse();
            reply.setCorrelationId(content.getCommandId());
            reply.setData(ack);
            connection.enqueue(reply);
        }
    }

    /** The consumer asks for the pieces of a file pushed to it, from an index on. */
    void consume(ConsumeFileInfoRequest request) {
        Transfer t;
        synchronized (pushed) {
            t = (Transfer) pushed.get(new Long(request.getSeqId()));
            if (t == null || t.asked) {
                logger.warn("no file of delivery {} waits to be asked for", new Long(request.getSeqId()));
                return;
            }
            t.asked = true;
            t.piece = Math.max(0, request.getStartIndex());
        }
        connection.enqueue(t);
    }

    /** Removes a file message: the file being received, else the message waiting in its queue. */
    void remove(RemoveFileMessage request) throws BrokerException {
        String id = new String(request.getByteValue());
        FileStore.Upload u = store.find(id);
        if (u != null && store.remove(u)) {
            synchronized (uploads) {
                uploads.remove(u);
            }
            logger.debug("file message {} removed while its file was coming in", id);
        } else if (!broker.removeWaiting(id)) {
            throw new BrokerException("No file message " + id + " in the server");
        }
    }

    /** The connection ends: the files it was sending are dropped unless the sender can resume them. */
    void close() {
        synchronized (uploads) {
            for (int i = 0; i < uploads.size(); i++) {
                FileStore.Upload u = (FileStore.Upload) uploads.get(i);
                if (!u.resumable) {
                    store.remove(u);
                }
            }
            uploads.clear();
        }
    }

    private Response begin(BrokerConnection c, FileInfo info, byte[] properties) throws BrokerException {
        StoredFile f = new StoredFile();
        f.messageId = info.getMessageId().getValue();
        f.messageType = 7;
        f.correlationId = info.getCorrelationId();
        f.groupId = info.getGroupID();
        f.groupSequence = info.getGroupSequence();
        f.persistent = info.isPersistent();
        f.expiration = info.getExpiration();
        f.priority = info.getPriority();
        if (info.getReplyTo() != null) {
            f.replyToName = info.getReplyTo().getDestinationName();
            f.replyToType = info.getReplyTo().getDestinationType();
        }
        f.timestamp = info.getTimestamp();
        f.compressed = info.isCompressed();
        f.usrContext = info.getUsrContext();
        f.properties = info.getMarshalledProperties() == null ? null : properties;
        f.propertyCount = info.getPropNum();
        f.fileName = receiveName(info.getFileName());
        // the body of a file message names its file (what a browser sees)
        try {
            f.body = f.fileName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        int asked = info.getPieceSize();
        f.pieceSize = asked > 0 && asked <= RemoteConnection.CHUNK_SIZE ? asked : RemoteConnection.CHUNK_SIZE;
        FileStore.Upload u = store.begin(f, info.getFileSize(), (info.getFlag() & RETRANSFER) != 0);
        target(u, info);
        synchronized (uploads) {
            uploads.add(u);
        }
        if (info.getFileSize() == 0) {
            complete(c, u, info.getProducerId());
        }
        return pieces(u, 0);
    }

    private Response resume(FileInfo info) throws BrokerException {
        FileStore.Upload u = info.getMessageId() == null ? null : store.find(info.getMessageId().getValue());
        if (u == null || u.index != info.getMsgIdx()) {
            // the client sends the message anew on this code
            throw new BrokerException("errorCode:[2123] no unfinished file message " + info.getMessageId()
                    + " to resume");
        }
        target(u, info);
        synchronized (uploads) {
            if (!uploads.contains(u)) {
                uploads.add(u);
            }
        }
        return pieces(u, u.resumePosition());
    }

    /** Sends the message whose file is whole. */
    private void complete(BrokerConnection c, FileStore.Upload u, ProducerId producer) throws BrokerException {
        if (!store.remove(u)) {
            return;
        }
        synchronized (uploads) {
            uploads.remove(u);
        }
        if (u.file.content == null) {
            u.file.content = new byte[0];
        }
        // counted first: a consumer of this connection may have the message before broker.send returns
        statistics.sent(producer, 1);
        try {
            broker.send(c, u.destinationName, u.destinationType, u.file, u.transaction);
        } catch (BrokerException e) {
            statistics.sent(producer, -1);
            throw e;
        }
    }

    private static void target(FileStore.Upload u, FileInfo info) {
        u.destinationName = info.getDestination().getDestinationName();
        u.destinationType = info.getDestination().getDestinationType();
        u.transaction = info.getTransactionId() instanceof LocalTransactionId
                ? ((LocalTransactionId) info.getTransactionId()).getValue() : -1L;
    }

    /** The answer to a FileInfo: piece size, the message's number, the piece to send first. */
    private static Response pieces(FileStore.Upload u, int first) {
        DataArrayResponse reply = new DataArrayResponse();
        reply.setData(new DataStructure[] {new IntegerInfo(u.file.pieceSize), new IntegerInfo(u.index),
                new IntegerInfo(first)});
        return reply;
    }

    /**
     * The name the receiver saves the file under: the sender gives "name" or "name" "receive name".
     */
    static String receiveName(String given) {
        if (given == null) {
            return "";
        }
        String name = given.trim();
        int end = name.lastIndexOf('"');
        int start = end > 0 ? name.lastIndexOf('"', end - 1) : -1;
        return start >= 0 ? name.substring(start + 1, end) : name;
    }

    private static int length(byte[] bytes) {
        return bytes == null ? 0 : bytes.length;
    }

    // ---- to the client (writer thread)

    /**
     * Writes a file message to its consumer as FileInfo frames, or keeps a message back while the
     * consumer's file is on the way. A browser gets a file message as a message (its body the file name).
     *
     * @param outgoing what the connection queued for the consumer; written again by it when the file is sent
     * @return false if the connection is to write the message itself
     */
    boolean write(BrokerConnection c, ConsumerId consumer, Object outgoing, StoredMessage m, long seqId,
            int redeliveryCounter, OpenWireFormat format, DataOutput out) throws IOException {
        List waiting = (List) parked.get(consumer);
        if (waiting != null) {
            waiting.add(outgoing);
            return true;
        }
        if (!(m instanceof StoredFile) || isBrowser(c, consumer)) {
            return false;
        }
        StoredFile f = (StoredFile) m;
        writeInfo(consumer, f, seqId, redeliveryCounter, format, out);
        statistics.given(consumer);
        if (!localFile) {
            parked.put(consumer, new ArrayList());
            synchronized (pushed) {
                pushed.put(new Long(seqId), new Transfer(consumer, f, seqId));
            }
        }
        return true;
    }

    private boolean isBrowser(BrokerConnection c, ConsumerId consumer) {
        if (c == null) {
            return false;
        }
        synchronized (broker) {
            Broker.Consumer con = (Broker.Consumer) c.consumers.get(consumer);
            return con != null && con.browser;
        }
    }

    /** Writes the next piece of a file; after the last, what waited for the consumer goes. */
    void writePiece(Transfer t, OpenWireFormat format, DataOutput out) throws IOException {
        byte[] data = t.file.content;
        long offset = Math.min((long) t.piece * t.file.pieceSize, data.length);
        int length = (int) Math.min(t.file.pieceSize, data.length - offset);
        FileContent content = new FileContent();
        content.setConsumerId(t.consumerId);
        content.setMessageId(new MessageId(t.file.messageId));
        content.setPiece(t.piece);
        content.setSeqId(t.seqId);
        content.setFileContent(Arrays.copyOfRange(data, (int) offset, (int) offset + length));
        format.marshal(content, out);
        t.piece++;
        if (offset + length < data.length) {
            connection.enqueue(t);
            return;
        }
        synchronized (pushed) {
            pushed.remove(new Long(t.seqId));
        }
        List waiting = (List) parked.remove(t.consumerId);
        for (int i = 0; waiting != null && i < waiting.size(); i++) {
            connection.writeParked(waiting.get(i));
        }
    }

    private void writeInfo(ConsumerId consumer, StoredFile f, long seqId, int redeliveryCounter,
            OpenWireFormat format, DataOutput out) throws IOException {
        FileInfo info = new FileInfo();
        info.setMessageId(new MessageId(f.messageId));
        info.setDestination(Destination.createDestination(f.getDestinationName(), f.getDestinationType()));
        info.setFileName(f.fileName);
        info.setFileSize(f.content.length);
        info.setPieceSize(f.pieceSize);
        info.setCorrelationId(f.correlationId);
        info.setGroupID(f.groupId);
        info.setGroupSequence(f.groupSequence);
        info.setPersistent(f.persistent);
        info.setExpiration(f.expiration);
        info.setPriority(f.priority);
        if (f.replyToName != null) {
            info.setReplyTo(Destination.createDestination(f.replyToName, f.replyToType));
        }
        info.setTimestamp(f.timestamp);
        info.setCompressed(f.compressed);
        info.setRedeliveryCounter(redeliveryCounter);
        info.setUsrContext(f.usrContext);
        info.setPropNum(f.propertyCount);
        byte[] properties = f.properties;
        int size = properties == null ? 0 : properties.length;
        int offset = 0;
        // properties larger than a frame follow in more FileInfo frames of the same seqId
        for (int seq = 0; ; seq++) {
            int n = Math.min(RemoteConnection.CHUNK_SIZE, size - offset);
            info.setTargetConsumerId(consumer);
            info.setSeqId(seqId);
            info.setPropSize(size);
            info.setMarshalledProperties(properties == null ? null : Arrays.copyOfRange(properties, offset, offset + n));
            offset += n;
            info.setSeq(seq);
            info.setLast(offset == size);
            format.marshal(info, out);
            if (offset == size) {
                return;
            }
            info = new FileInfo();
            info.setMessageId(new MessageId(f.messageId));
        }
    }
}
