package com.pelbevia.jmsclient;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.jmsclient.filemessage.FileMessageReceiver;
import com.pelbevia.jmsclient.filemessage.FileReceiveHandler;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.remote.protocol.command.BaseMessage;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.DataResponse;
import com.pelbevia.remote.protocol.command.FileContent;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.command.KeepAliveInfo;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.command.PartialMessage;
import com.pelbevia.remote.protocol.command.PartialMessageAck;
import com.pelbevia.remote.protocol.command.ProducerAck;
import com.pelbevia.remote.protocol.command.Response;
import com.pelbevia.remote.protocol.command.WireFormatInfo;
import com.pelbevia.tmqi.jmsclient.BrowserConsumer;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.Consumer;
import com.pelbevia.tmqi.jmsclient.FlowControl;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;
import com.pelbevia.tmqi.jmsclient.SessionQueue;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import javax.jms.JMSException;

/**
 * The reader of a remote connection: one thread reads the commands the server sends and routes them.
 * Replies go to the ack queue of their request, messages to their consumer's session queue (or browser),
 * messages sent in parts and file infos in several frames are joined first, file contents go to the
 * file receiver of their consumer, producer acks free the producer's window.
 */
public class TlqRemoteReadMessageChannel extends ReadChannel implements Runnable
{
    protected static final String iReadMessageChannel = "iTlqRemoteReadChannel-";
    static Logger logger = LoggerFactory.getLogger(TlqRemoteReadMessageChannel.class);

    public Thread readChannelThread = null;
    /** The first part (packet) of each message still receiving parts, by seqId (Long). */
    public Map partialMessageMap = new ConcurrentHashMap();
    /** The first frame (FileInfo) of each file message, by seqId (Long), until its file is received. */
    public Map fileInfoMap = new ConcurrentHashMap();
    /** The file receiver of each consumer (ConsumerId) receiving a file. */
    public Map fileReceiverMap = new ConcurrentHashMap();

    private TlqRemoteProtocolHandler handler = null;
    private PartialMessageDebugThread partialMessageWatcher = null;

    public TlqRemoteReadMessageChannel(ConnectionImpl connection)
    {
        super(connection);
        init();
    }

    private void init()
    {
        handler = (TlqRemoteProtocolHandler) protocolHandler;
        flowControl = new FlowControl(connection);
        connection.flowControl = flowControl;
        flowControl.start();

        if (logger.isDebugEnabled()) {
            partialMessageWatcher = new PartialMessageDebugThread(partialMessageMap);
            Thread watcher = new Thread(partialMessageWatcher, "iPartialMessageDebug-" + connection.getLocalID());
            watcher.setDaemon(true);
            watcher.start();
        }

        readChannelThread = new Thread(this);
        if (connection.hasDaemonThreads()) {
            readChannelThread.setDaemon(true);
        }
        readChannelThread.setName(iReadMessageChannel + connection.getLocalID());
        readChannelThread.start();
    }

    public void run()
    {
        try {
            readLoop();
        } finally {
            if (partialMessageWatcher != null) {
                partialMessageWatcher.close();
            }
        }
        logger.debug("TlqRemoteReadMessageChannel exit");
    }

    private void readLoop()
    {
        while (!isClosed) {
            TlqRemoteReadWritePacket pkt = null;
            try {
                try {
                    pkt = (TlqRemoteReadWritePacket) protocolHandler.readPacket(READ_MESSAGE);
                } catch (JMSException e) {
                    if (readFailed(e)) {
                        return;
                    }
                    continue;
                }
                try {
                    dispatch(pkt);
                } catch (Exception e) {
                    logger.warn("could not handle " + pkt.getCommand() + " from the server: " + e, e);
                }
            } catch (Throwable error) {
                fatalError(error);
                return;
            }
        }
    }

    /**
     * Handles a failed read as ReadMessageChannel does; returns true when the reader is to stop.
     */
    private boolean readFailed(JMSException e)
    {
        if (logger.isTraceEnabled()) {
            logger.trace("TlqRemoteReadMessageChannel[connection closed={}, received goodbye-reply={}] : {}",
                    new Object[] {new Boolean(connection.isClosed), new Boolean(receivedGoodByeReply), e.getMessage()});
        }
        if (isFatalErrorSet) {
            fatalError(savedError);
            return true;
        }
        if (connection.isClosed || receivedGoodByeReply) {
            connection.connectionIsBroken = true;
            closeIOAndNotify();
            return true;
        }
        if (isBrokerNonResponsive) {
            isBrokerNonResponsive = false;
            connection.triggerConnectionClosedEvent("E207", null);
        } else {
            connection.triggerConnectionClosedEvent("E206", e);
        }
        recover2(e);
        return false;
    }

    private void dispatch(TlqRemoteReadWritePacket pkt) throws JMSException, IOException
    {
        Command command = pkt.getCommand();
        if (command instanceof Response) {
            processReply(pkt, ((Response) command).getCorrelationId());
        } else if (command instanceof WireFormatInfo) {
            processReply(pkt, command.getCommandId());
        } else if (command instanceof Message || command instanceof PartialMessage) {
            TlqRemoteReadWritePacket whole = joinMessage(partialMessageMap, pkt);
            if (whole != null) {
                deliver(whole);
            }
        } else if (command instanceof FileInfo) {
            FileInfo info = joinFileInfo(fileInfoMap, (FileInfo) command);
            if (info != null) {
                receiveFile(info);
            }
        } else if (command instanceof FileContent) {
            processFileContent((FileContent) command);
        } else if (command instanceof ProducerAck) {
            processProducerAck((ProducerAck) command);
        } else if (!(command instanceof KeepAliveInfo) && !isClosed) {
            logger.warn("unexpected command from the server: {}", command);
        }
    }

    /** Hands a reply to the ack queue of its request; an error reply of an unanswered send is parked. */
    private void processReply(TlqRemoteReadWritePacket pkt, int ackId)
    {
        Long id = new Long(ackId);
        requestMetaData.remove(id);
        SessionQueue ackQ = ackQTable.get(id);
        if (ackQ != null) {
            ackQ.enqueueNotify(pkt);
            return;
        }
        Command command = pkt.getCommand();
        if (command instanceof DataResponse && ((DataResponse) command).getData() instanceof PartialMessageAck) {
            PartialMessageAck ack = (PartialMessageAck) ((DataResponse) command).getData();
            if (ack.getStatusCode() != 0) {
                handler.partialMessageErrorAckMap.put(id, ack);
                return;
            }
        }
        logger.debug("reply without a waiting request: {}", command);
    }

    /**
     * Adds a frame of a message to the message it belongs to (by seqId). Returns the packet of the
     * whole message after its last frame, or null while parts are missing.
     */
    static TlqRemoteReadWritePacket joinMessage(Map partialMessageMap, TlqRemoteReadWritePacket pkt)
        throws JMSException
    {
        BaseMessage frame = (BaseMessage) pkt.getCommand();
        Long seqId = new Long(frame.getSeqId());
        TlqRemoteReadWritePacket whole = pkt;
        if (frame instanceof Message) {
            if (frame.isLast()) {
                return pkt;
            }
            partialMessageMap.put(seqId, pkt);
        } else {
            whole = (TlqRemoteReadWritePacket) partialMessageMap.get(seqId);
            if (whole == null) {
                logger.warn("part {} of message {} without its first part, dropped",
                        new Integer(frame.getMsgSeq()), frame.getMessageId());
                return null;
            }
            whole.appendPartialMessage(frame);
            if (frame.isLast()) {
                partialMessageMap.remove(seqId);
                whole.setPartialBufToMessage();
                return whole;
            }
        }
        whole.setPartialMessageLastRecTimestamp(System.currentTimeMillis());
        return null;
    }

    /**
     * Adds a frame of a file info to the first frame of its file message (by seqId). Returns the
     * first frame, holding all properties, after the last frame, or null while frames are missing.
     */
    static FileInfo joinFileInfo(Map fileInfoMap, FileInfo frame)
    {
        Long seqId = new Long(frame.getSeqId());
        FileInfo first = (FileInfo) fileInfoMap.get(seqId);
        if (first == null) {
            first = frame;
            fileInfoMap.put(seqId, frame);
        } else if (frame.getMarshalledProperties() != null) {
            first.appendProperties(frame);
        }
        return frame.isLast() ? first : null;
    }

    /** Routes a whole message to its consumer. */
    private void deliver(TlqRemoteReadWritePacket pkt) throws JMSException
    {
        Message msg = pkt.operateCommandAsMessage();
        pkt.setConsumerID(msg.getTargetConsumerId().getValue());
        pkt.setPacketType(msg.getMessageType());
        pkt.setMessageID(msg.getMessageId() == null ? null : msg.getMessageId().getValue());
        processJMSMessage(pkt);
    }

    private void processJMSMessage(TlqRemoteReadWritePacket pkt) throws JMSException
    {
        flowControl.messageReceived();
        long id = pkt.getConsumerID();
        Consumer consumer = interestTable.getConsumer(new Long(id));
        if (logger.isTraceEnabled()) {
            logger.trace("++ReceivedMessage, id={}, consumer={}", new Long(id), consumer);
        }
        if (consumer == null) {
            pkt.dump(logger);
            ConnectionImpl.connectionLogger.log(Level.FINE, "No consumer for pkt: \n" + pkt.toVerboseString());
            return;
        }
        Object sessionId = consumer.getReadQueueId();
        SessionQueue sessionQ = (sessionId == null) ? null : readQTable.get(sessionId);
        if (sessionQ == null) {
            pkt.dump(logger);
            ConnectionImpl.connectionLogger.log(Level.FINE, "No Session for pkt: \n" + pkt.toVerboseString());
            return;
        }
        flowControl.messageReceived(consumer);
        if (consumer instanceof BrowserConsumer) {
            MessageImpl message = protocolHandler.getJMSMessage(pkt);
            message.setSession(consumer.session);
            ((BrowserConsumer) consumer).onMessage(message);
        } else {
            sessionQ.enqueueNotify(pkt);
        }
    }

    /** Starts receiving the file of a file info; in local-file mode the message is delivered at once. */
    private void receiveFile(FileInfo info)
    {
        FileMessageReceiver receiver = new FileMessageReceiver(info, connection, this);
        fileReceiverMap.put(info.getTargetConsumerId(), receiver);
        receiver.receive(handler);
        if (handler.isLocalFile) {
            cleanUpFileMessageReceiver(info.getTargetConsumerId());
        }
    }

    private void processFileContent(FileContent content) throws IOException
    {
        FileMessageReceiver receiver = (FileMessageReceiver) fileReceiverMap.get(content.getConsumerId());
        FileReceiveHandler fileHandler = (receiver == null) ? null : receiver.getFileReceiveHandler();
        if (fileHandler == null) {
            logger.warn("file content of message {} without its file info, dropped", content.getMessageId());
            return;
        }
        if (fileHandler.receiveFileContent(content)) {
            cleanUpFileMessageReceiver(content.getConsumerId());
        }
    }

    /** The server took bytes of a producer: they leave the producer's window. */
    private void processProducerAck(ProducerAck ack)
    {
        if (ack.getProducerId() == null) {
            return;
        }
        Long producerID = new Long(ack.getProducerId().getValue());
        MessageProducerImpl producer = connection.findMessageProducer(producerID);
        MessageProducerImpl.ProducerState state = (producer == null) ? null
                : (MessageProducerImpl.ProducerState) producer.producerStates.get(producerID);
        if (state != null) {
            state.getProducerWindow().decreaseUsage(ack.getSize());
        }
    }

    /** Delivers a received file message (its content is the path of the received file). */
    public void dispatchFileMessage(TlqRemoteReadWritePacket pkt) throws JMSException
    {
        deliver(pkt);
    }

    public void cleanUpFileInfoBySeqId(Long seqId)
    {
        fileInfoMap.remove(seqId);
    }

    /** Forgets the file the consumer was receiving. */
    public void cleanUpFileMessageReceiver(ConsumerId consumerId)
    {
        FileMessageReceiver receiver = (FileMessageReceiver) fileReceiverMap.remove(consumerId);
        if (receiver != null) {
            receiver.cleanUp();
        }
    }
}
