/*
 * Implements the client side of a remote broker protocol for a JMS connection. Each JMS operation
 * (sessions, producers, consumers, destinations, transactions, acknowledgements and message sends)
 * becomes an OpenWire command that is marshalled onto the socket and, for most operations, matched
 * with a reply. setConnection must run first and calls init, which opens the socket streams and
 * wire formats. hello must then exchange the wire format and connection info, so that connectionId
 * and the message id generator exist before any other request. A request that needs a reply gets
 * an ack id, registers an AckQueue in the connection's ack table and blocks on it for up to
 * timeout, while readPacket unmarshals inbound commands. A static initializer prepares the file
 * message directories under the user's home.
 */
package com.pelbevia.jms.protocol;

import com.pelbevia.backport.java.util.concurrent.BlockingQueue;
import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.jms.FileMessage;
import com.pelbevia.jms.InvalidDestinationException;
import com.pelbevia.jms.JMSSecurityException;
import com.pelbevia.jms.ResourceAllocationException;
import com.pelbevia.jms.protocol.io.TlqRemoteConnectionHandler;
import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.jmsclient.PartialMessageSender;
import com.pelbevia.jmsclient.TlqRemoteReadChannel;
import com.pelbevia.jmsclient.TlqRemoteReadMessageChannel;
import com.pelbevia.jmsclient.filemessage.FileMessageSender;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.util.TcpBufferedInputStream;
import com.pelbevia.protocol.util.TcpBufferedOutputStream;
import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.protocol.wireformat.WireFormatFactory;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.OpenWireFormatFactory;
import com.pelbevia.remote.protocol.command.ClientIdInfo;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.ConnectionControl;
import com.pelbevia.remote.protocol.command.ConnectionId;
import com.pelbevia.remote.protocol.command.ConnectionInfo;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.ConsumerInfo;
import com.pelbevia.remote.protocol.command.DataArrayResponse;
import com.pelbevia.remote.protocol.command.DataResponse;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.DestinationInfo;
import com.pelbevia.remote.protocol.command.ExceptionResponse;
import com.pelbevia.remote.protocol.command.KeepAliveInfo;
import com.pelbevia.remote.protocol.command.LocalTransactionId;
import com.pelbevia.remote.protocol.command.LongInfo;
import com.pelbevia.remote.protocol.command.MessageAck;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.MessagePull;
import com.pelbevia.remote.protocol.command.MonitorInfo;
import com.pelbevia.remote.protocol.command.MonitorResponse;
import com.pelbevia.remote.protocol.command.PartialMessageAck;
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
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.Destination;
import com.pelbevia.tmqi.InvalidPropertyValueException;
import com.pelbevia.tmqi.Topic;
import com.pelbevia.tmqi.Version;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;
import com.pelbevia.tmqi.io.MessageIDGenerator;
import com.pelbevia.tmqi.io.PacketType;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.io.SysMessageID;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.BrowserConsumer;
import com.pelbevia.tmqi.jmsclient.BytesMessageImpl;
import com.pelbevia.tmqi.jmsclient.ConnectionConsumerImpl;
import com.pelbevia.tmqi.jmsclient.ConnectionHandler;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ConnectionResult;
import com.pelbevia.tmqi.jmsclient.Consumer;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;
import com.pelbevia.tmqi.jmsclient.FileMessageImpl;
import com.pelbevia.tmqi.jmsclient.MapMessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageConsumerImpl;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;
import com.pelbevia.tmqi.jmsclient.ObjectMessageImpl;
import com.pelbevia.tmqi.jmsclient.ProtocolHandler;
import com.pelbevia.tmqi.jmsclient.RemoteAcknowledgeException;
import com.pelbevia.tmqi.jmsclient.SessionImpl;
import com.pelbevia.tmqi.jmsclient.StreamMessageImpl;
import com.pelbevia.tmqi.jmsclient.TemporaryDestination;
import com.pelbevia.tmqi.jmsclient.TextMessageImpl;
import com.pelbevia.tmqi.jmsclient.TlqSysMessageID;
import com.pelbevia.tmqi.jmsclient.Transaction;
import com.pelbevia.tmqi.net.IPAddress;
import com.pelbevia.tmqi.util.IdGenerator;
import com.pelbevia.tmqi.util.JMQXid;
import com.pelbevia.tmqi.util.LongSequenceGenerator;
import com.pelbevia.tmqi.util.NextCounter;
import com.pelbevia.tmqi.util.TupleInput;
import com.pelbevia.tmqi.util.selector.Selector;
import com.pelbevia.tmqi.util.selector.SelectorFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

public class TlqRemoteProtocolHandler
        implements ProtocolHandler {
    static Logger logger = LoggerFactory.getLogger(TlqRemoteProtocolHandler.class);
    /**
     * Set once setClientID succeeds, and also by unsubscribe. resetClientID re-sends the
     * connection's client id only when this is true.
     */
    private volatile boolean sentSetClientID = false;
    private volatile boolean hasConnectionConsumer = false;
    public static String defaultBufferSize = "8192";
    private static final Version version = new Version();
    /**
     * Reply wait limit. It is passed to AckQueue.dequeueWait and compared with elapsed
     * milliseconds in setPingTimeStamp. setTimeout loads it from tmqiAckTimeout and leaves it at 0
     * when that property is absent.
     */
    public int timeout = 0;
    private long nextAckID = 0L;

    private DataInputStream is = null;
    private DataOutputStream os = null;

    private byte[] ipAddress = null;
    private byte[] macAddress = null;

    private int localPort = 0;
    public ConnectionImpl connection = null;
    public Hashtable requestMetaData = null;

    private ConnectionHandler connectionHandler = null;
    /**
     * ackEnabled only takes effect after enableWriteAcknowledge has set ackEnabledFlag. Until then
     * writeJMSMessage derives produceAck from the delivery mode, and produceAck keeps the result
     * of the latest send.
     */
    private boolean ackEnabled = true;
    private boolean ackEnabledFlag = false;
    private boolean produceAck = false;
    private boolean isClosed = false;

    /**
     * Number of outstanding stop requests. It is read and changed under incObj, and start sends
     * its start command only while it is 0.
     */
    public int stoppedCount = 0;
    private Object incObj = new Object();

    /**
     * acknowledge clears this before it chooses how to send, so after any acknowledge call
     * getAckAck reports false.
     */
    private boolean ackAck = true;
    public boolean authenticated = false;
    /**
     * Together with the read channel thread, this thread is exempt from the reconnect check in
     * checkConnectionState.
     */
    private Thread recoverThread = null;

    private boolean setJMSXAppID = false;

    private boolean setJMSXUserID = false;

    private boolean setJMSXRcvTimestamp = false;
    private String jmsxAppID = null;
    private String jmsxUserID = null;

    private static final String AUTHTYPE_JMQADMINKEY = "jmqadminkey";

    private static final String AUTHTYPE_JMQBASIC = "basic";

    private static final String AUTHTYPE_JMQDIGEST = "digest";
    private boolean timeToPing = false;
    /**
     * Ping watchdog state. nonRespPingTimeStamp holds the time of the first unanswered ping, or 0
     * when there is none, and isPingTimeStampSet tells readPacket to clear it. Both are changed
     * under nonResponsiveSyncObj.
     */
    private long nonRespPingTimeStamp = 0;
    private Object nonResponsiveSyncObj = new Object();
    private boolean isPingTimeStampSet = false;
    /**
     * Enables the ping watchdog in ping. init sets it only when the imqAbortOnTimeout connection
     * property is exactly true.
     */
    private boolean imqAbortOnTimeout = false;
    /**
     * Read from the imq.zip.enable system property. When true, writeJMSMessage compresses every
     * outgoing message whatever its own shouldCompress setting.
     */
    private boolean enableZip = Boolean.getBoolean("imq.zip.enable");

    private boolean debugInboundPkt = false;
    private boolean debugOutboundPkt = false;
    private String pktFilter = null;
    private static java.util.logging.Logger inpktLogger = null;
    private static java.util.logging.Logger outpktLogger = null;
    protected boolean twoPhaseCommitFlag = false;

    private static boolean turnOffXMLValidation = Boolean.getBoolean("imq.xml.validation.disabled");
    /**
     * Destinations listed here only change trace output in writeJMSMessage. close clears the
     * table.
     */
    private Hashtable xmlValidationTable = new Hashtable();

    private static WireFormatFactory wireformatFactory = new OpenWireFormatFactory();
    /**
     * The writer and the reader each have their own wire format instance. init recreates both with
     * tight encoding and version 3.
     */
    private OpenWireFormat writeWireformat = null;
    private OpenWireFormat readWireformat = null;

    public ConnectionId connectionId = null;
    /**
     * Maps ack ids to PartialMessageAck results, which handleSendError checks. init replaces it
     * with an empty map every time it runs.
     */
    public Map partialMessageErrorAckMap = null;

    private static final IdGenerator CONNECTION_ID_GENERATOR = new IdGenerator();
    /**
     * Read from the MsgIdDebug system property. When true, writeJMSMessage keeps a message id
     * already present on the message instead of discarding it.
     */
    private static final boolean MESSAGEID_DEBUG = Boolean.getBoolean("MsgIdDebug");
    /**
     * Per-handler counters for the ids this side assigns. browse and addInterest take consumer ids
     * from consumerIdGenerator, and createMessageProducer takes producer ids from
     * producerIdGenerator.
     */
    private final LongSequenceGenerator sessionIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator consumerIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator producerIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator tempDestinationIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator localTransactionIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator recvCommandSeqGenerator = new LongSequenceGenerator();
    public final LongSequenceGenerator commandSeqGenerator = new LongSequenceGenerator();
    /**
     * Filled from the positional reply data in hello and used to build messageIDGenerator.
     */
    private String srcNode;
    private String rgsLoc;
    private String tlQmng;
    /**
     * Stays null until hello completes, so writeJMSMessage needs hello to have run whenever it
     * must generate an id.
     */
    private MessageIDGenerator messageIDGenerator = null;
    /**
     * Set only when init enables buffering. The send and receive byte totals come from these
     * streams and read 0 when they are absent.
     */
    private TcpBufferedOutputStream out;
    private TcpBufferedInputStream in;
    public Map fileSenderMap = new ConcurrentHashMap();
    /**
     * Directory names relative to the user's home. The static initializer joins them with
     * user.home to form FILEMSG_CONF_DIR and RECV_FILE_DIR.
     */
    public static String CONF_DIRNAME = "pelbevia";
    public static String TEMP_FILE_DIRNAME = CONF_DIRNAME + File.separator + "tempfiles";
    public static String RECV_FILE_DIRNAME = CONF_DIRNAME + File.separator + "rcvfiles";
    public static String FILEMSG_CONF_DIR;
    public static String RECV_FILE_DIR;
    public static int CONNECTION_NUM = 0;
    public boolean isLocalFile = false;
    /**
     * Maximum number of entries that redeliver puts into one Redeliver command.
     */
    private static int EVER_REDELIVER_NUM = 650;
    private PartialMessageSender messageSender;

    // Prepares the file message directories under the user's home and purges stale temp files.
    static {
        // Any failure in this block, including a failed mkdirs, is printed and swallowed, so class
        // loading still succeeds. The two directory paths are assigned right after user.home is
        // read, before any step that can fail.
        try {
            String homeDir;
            try {
                homeDir = System.getProperty("user.home");
            } catch (Exception e) {
                throw e;
            }

            FILEMSG_CONF_DIR = homeDir + File.separator + TEMP_FILE_DIRNAME;
            RECV_FILE_DIR = homeDir + File.separator + RECV_FILE_DIRNAME;

            File tempDir = new File(FILEMSG_CONF_DIR);
            File recvDir = new File(RECV_FILE_DIR);

            createDirIfNotExists(tempDir);
            createDirIfNotExists(recvDir);

            // Only the temp directory is scanned. Received files are deleted only when a stale
            // .rec file names them.
            cleanTempFilesAndUnCompleteRcvFiles(tempDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes .msg and .rec files in the temp directory whose last change is at least one whole
     * day old. stayTimesInDay uses integer division, so a file 23 hours old gives 0 and is kept,
     * while one 25 hours old gives 1 and is deleted.
     */
    private static void cleanTempFilesAndUnCompleteRcvFiles(File tempDir) {
        String[] files = tempDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if ((name.endsWith(".msg")) || (name.endsWith(".rec"))) {
                    return true;
                }
                return false;
            }
        });
        // If tempDir.list returns null, which it does when the path is not a readable directory,
        // this loop throws and the static initializer's catch reports it.
        for (int i = 0; i < files.length; i++) {
            File tempFile = new File(FILEMSG_CONF_DIR + File.separator + files[i]);
            long stayTimes = System.currentTimeMillis() - tempFile.lastModified();
            long stayTimesInDay = stayTimes / 86400000L;
            if (stayTimesInDay >= 1L) {
                // A ".rec" file starts with the length-prefixed name of the partially received file.
                if (tempFile.getName().endsWith(".rec")) {
                    try {
                        // The record begins with a 4-byte length parsed by
                        // TlqKnlMessagePropertiesUtil.parseInteger, followed by that many bytes of
                        // a UTF-8 file path. A read error is printed, and the .rec file itself is
                        // still deleted below.
                        RandomAccessFile raFile = new RandomAccessFile(tempFile, "rw");
                        byte[] lengthBytes = new byte[4];
                        raFile.read(lengthBytes);
                        int length = TlqKnlMessagePropertiesUtil.parseInteger(lengthBytes);

                        byte[] nameBytes = new byte[length];
                        raFile.read(nameBytes);
                        String filename = new String(nameBytes, "UTF-8");

                        raFile.close();

                        File unCompleteFile = new File(filename);
                        if (unCompleteFile.exists()) {
                            unCompleteFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                tempFile.delete();
            }
        }
    }

    /**
     * mkdirs is tried only when the directory is missing, so an existing directory passes
     * unchanged. The message on failure always names FILEMSG_CONF_DIR.
     */
    public static void createDirIfNotExists(File dir) throws Exception {
        if (!(dir.exists()) &&
                (!(dir.mkdirs()))) throw new Exception("Create dir fail " + FILEMSG_CONF_DIR);
    }

    /**
     * Ack ids come from the NextCounter instance rather than from this handler's generators.
     * writePacketWithAck uses the value as the ack table key and, cast to int, as the command id.
     */
    public Long getNextAckID() {
        Long ackid = NextCounter.getInstance().getNextAckID();
        return ackid;
    }

    public void setTimeToPing(boolean pflag) {
        this.timeToPing = pflag;
    }

    public boolean getTimeToPing() {
        return this.timeToPing;
    }

    /**
     * ping calls this before each watched ping. The first call stores the current time. Later
     * calls, made while readPacket has not reset the stamp, compare the elapsed time with timeout.
     * Example: with timeout 30000, a first ping at t=0 and the next at t=35000 with nothing read
     * in between, 35000 > 30000, so the read channel is marked broker non-responsive. The stamp is
     * not cleared here, so later pings keep reporting until a packet arrives.
     */
    public void setPingTimeStamp() {
        long currentTime;
        synchronized (this.nonResponsiveSyncObj) {
            this.isPingTimeStampSet = true;
            if (this.nonRespPingTimeStamp == 0L) {
                this.nonRespPingTimeStamp = System.currentTimeMillis();
                logger.trace("*** ping time stamp: {}", Long.valueOf(this.nonRespPingTimeStamp));
            } else {
                currentTime = System.currentTimeMillis();
                long waitTime = currentTime - this.nonRespPingTimeStamp;
                if (waitTime > this.timeout) {
                    this.connection.readChannel.setBrokerNonResponsive();
                    logger.trace("*** timeout on ping.  wait time: " + waitTime);
                }
            }
        }
    }

    /**
     * readPacket calls this whenever a packet arrives while a stamp is set, so the watch starts
     * again from the next ping.
     */
    public void resetPingTimeStamp() {
        synchronized (this.nonResponsiveSyncObj) {
            this.isPingTimeStampSet = false;
            this.nonRespPingTimeStamp = 0L;
            logger.trace("*** ping time stamp reset to 0 ...");
        }
    }

    /**
     * Records the local IP address, a MAC value from IPAddress.getRandomMac unless imq.useMac is
     * other than true, and the socket's local port. Any failure is logged and leaves ipAddress
     * null and localPort 0, so init carries on.
     */
    private void findLocalHostIP()
            throws Exception {
        String useMac = System.getProperty("imq.useMac", "true");
        try {
            this.ipAddress = InetAddress.getLocalHost().getAddress();
            if (useMac.equalsIgnoreCase("true")) {
                this.macAddress = IPAddress.getRandomMac();
            }

            this.localPort = this.connectionHandler.getLocalPort();
        } catch (Exception e) {
            ExceptionHandler.logCaughtException(e);
            this.ipAddress = null;
            this.localPort = 0;
        }
    }

    /**
     * Sends one command without waiting for a reply. The reconnect check runs first, outside the
     * lock. Marshalling and flush then run under the handler's monitor, so commands written here
     * do not interleave on the stream, and the flush pushes bytes past the buffered output stream.
     * Every write clears timeToPing. Failures are printed and passed to
     * ExceptionHandler.handleException with key C4001.
     */
    private void writePacketNoAck(ReadWritePacket pkt)
            throws JMSException {
        checkConnectionState(pkt);
        try {
            synchronized (this) {
                Command command = ((TlqRemoteReadWritePacket) pkt).getCommand();
                this.writeWireformat.marshal(command, this.os);
                this.os.flush();
                logger.debug("sent packet " + command + " to " + this.connection);
                setTimeToPing(false);
                if (logger.isTraceEnabled()) {
                    logger.trace("sent packet ... " + command, command);
                    if (command.getDataStructureType() == 10)
                        logger.trace("connectionId : {},localPort:{}", this.connectionId, new Integer(this.localPort));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandler.handleException(e, "C4001", true);
        }
    }

    /**
     * Sends, waits for one reply and requires it to have expectedReplyType; checkReplyType throws
     * otherwise.
     */
    private ReadWritePacket writePacketWithReply(ReadWritePacket pkt, int expectedReplyType)
            throws JMSException {
        ReadWritePacket ack = writePacketWithAck(pkt);
        checkReplyType(ack, expectedReplyType);
        return ack;
    }

    /**
     * Like the single-type form, but accepts either of two reply types, and any other type fails
     * with key C4000. Unlike checkReplyType, it does not unpack an exception response first.
     */
    private ReadWritePacket writePacketWithReply(ReadWritePacket pkt, int expectedReplyType, int altExpectedReplyType)
            throws JMSException {
        TlqRemoteReadWritePacket ack = (TlqRemoteReadWritePacket) writePacketWithAck(pkt);
        int packetType = ack.getCommand().getDataStructureType();

        if ((packetType != expectedReplyType) && (packetType != altExpectedReplyType)) {
            logger.trace("expected pkt type: {}", Integer.valueOf(expectedReplyType));
            logger.trace("alt expected pkt type: {}", Integer.valueOf(altExpectedReplyType));
            logger.trace("pkt type: {}", Integer.valueOf(packetType));

            String errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
        }

        return ack;
    }

    /**
     * For exchanges answered by two replies. writePacketWithAck checks the first reply against
     * expectedReplyType1 and returns the second, which must have expectedReplyType2.
     */
    private ReadWritePacket writePacketWithReply2(ReadWritePacket pkt, int expectedReplyType1, int expectedReplyType2)
            throws JMSException {
        TlqRemoteReadWritePacket ack = (TlqRemoteReadWritePacket) writePacketWithAck(pkt, true, expectedReplyType1);
        if (ack.getCommand().getDataStructureType() != expectedReplyType2) {
            logger.trace("expected pkt type: {}", Integer.valueOf(expectedReplyType2));
            logger.trace("pkt type: {}", Integer.valueOf(ack.getCommand().getDataStructureType()));
            String errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
        }

        return ack;
    }

    /**
     * Sends, checks the reply type, then passes any status other than 200 from getReplyStatus to
     * throwServerErrorException.
     */
    private void writePacketWithAck(ReadWritePacket pkt, int expectedAckType)
            throws JMSException {
        ReadWritePacket ack = writePacketWithReply(pkt, expectedAckType);
        int statusCode = getReplyStatus(ack);
        if (statusCode != 200)
            throwServerErrorException(ack);
    }

    private ReadWritePacket writePacketWithAck(ReadWritePacket pkt)
            throws JMSException {
        return writePacketWithAck(pkt, false, -1);
    }

    /**
     * Core request/reply path. The ack id becomes the command id and the command is marked as
     * needing a response. An AckQueue keyed by the same id is added to the connection's ack table
     * before the write, so it is in place before any reply can come back. addMetaData must run
     * after setCommandId because it keys its entry by that id. After the wait the queue is removed
     * from the table. A missing reply raises C4000; while connectionId is still null, as during
     * hello, the message says the connection was refused.
     */
    private ReadWritePacket writePacketWithAck(ReadWritePacket pkt, boolean reply2, int expectedAckType1)
            throws JMSException {
        ReadWritePacket ack = null;
        Long ackId = getNextAckID();
        ((TlqRemoteReadWritePacket) pkt).getCommand().setCommandId(ackId.intValue());
        ((TlqRemoteReadWritePacket) pkt).getCommand().setResponseRequired(true);
        AckQueue tmpQ;
        if (reply2)
            tmpQ = new AckQueue(true, 2);
        else {
            tmpQ = new AckQueue(true, 1);
        }
        this.connection.addToAckQTable(ackId, tmpQ);

        addMetaData(pkt);
        writePacketNoAck(pkt);

        // Waits only while the connection is neither broken nor recovering, or when a reply is
        // already queued. Otherwise ack stays null and the C4000 error below is raised without
        // blocking.
        if (((!(this.connection.connectionIsBroken))
                && (!(this.connection.recoverInProcess)))
                || (!(tmpQ.isEmpty()))) {
            logger.trace("writePacketWithAck, ack timeout is : {}, send...{}", this, new Integer(this.timeout));
            ack = (ReadWritePacket) tmpQ.dequeueWait(this.connection, null, this.timeout);
        } else {
            ack = null;
        }

        // In the two-reply case the first reply must have expectedAckType1. A mismatch is thrown
        // inside this try and rewrapped by handleException with key C4000.
        if ((reply2) && (ack != null)) {
            try {
                int statusCode = 0;
                int packetType = ((TlqRemoteReadOnlyPacket) ack).getCommand().getDataStructureType();

                if (packetType != expectedAckType1) {
                    String errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
                    ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException("packetType=" + packetType + ", expectedAckType1=" + expectedAckType1 + ", " + errorString, "C4000"));
                }

                if (packetType == 11) {
                    if (statusCode == 503) {
                        String errorString = AdministeredObject.cr.getKString("C4037") + getUserBrokerInfo();
                        ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4037"));
                    } else if (statusCode == 408) {
                        String errorString = AdministeredObject.cr.getKString("C4099") + getUserBrokerInfo();
                        ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4099"));
                    } else if (statusCode == 301) {
                        String errorString = AdministeredObject.cr.getKString("C4100") + getUserBrokerInfo();
                        ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4100"));
                    }
                }

                if (statusCode != 200) {
                    throwServerErrorException(ack);
                }

                // The second reply of a two-step exchange arrives on the same ack queue.
                if (((!(this.connection.connectionIsBroken))
                        && (!(this.connection.recoverInProcess)))
                        || (!(tmpQ.isEmpty()))) {
                    ack = (ReadWritePacket) tmpQ.dequeueWait(this.connection, null, this.timeout);
                } else {
                    ack = null;
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "C4000", true);
            }
        }

        this.connection.removeFromAckQTable(ackId);

        if (ack == null) {
            String errorString = null;
            if (connectionId == null) {
                errorString = getUserBrokerInfo() + ", connect refused by jms server";
            } else {
                errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo() + " Connection id:" + connectionId + " Expected AckId:" + ackId + " timeout" + timeout;
            }
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
        }

        return ack;
    }

    /**
     * For command types 5, 26 and 6, moves the requestMetaData object out of the packet properties
     * into the shared requestMetaData table, keyed by the command id. browse and addInterest put a
     * consumer there, and createMessageProducer a producer. Removing it keeps it out of the
     * marshalled properties and lets it be looked up by the request's id.
     */
    protected void addMetaData(ReadOnlyPacket pkt) throws JMSException {
        TlqRemoteReadOnlyPacket remotePkt = (TlqRemoteReadOnlyPacket) pkt;
        int pktType = remotePkt.getCommand().getDataStructureType();
        if ((pktType == 5) || (pktType == 26) || (pktType == 6)) {
            Hashtable props = remotePkt.getPacketProperties();
            Object consumer = props.get("requestMetaData");
            props.remove("requestMetaData");

            Long ackID = new Long(remotePkt.getCommand().getCommandId());

            this.requestMetaData.put(ackID, consumer);
        }
    }

    /**
     * When the connection has tmqiReconnect set and is reconnecting, callers are handed to
     * connection.checkReconnecting. The recovery thread and the read channel thread are exempt
     * from this check.
     */
    private void checkConnectionState(ReadWritePacket pkt)
            throws JMSException {
        if ((this.connection.tmqiReconnect) && (this.connection.reconnecting) &&
                (Thread.currentThread() != this.recoverThread) &&
                (Thread.currentThread() != this.connection.readChannel.getReadChannelThread()))
            this.connection.checkReconnecting(pkt);
    }

    /**
     * Opens the socket through the connection's initiator, calling reconnect when isReconnect is
     * true, and wraps its streams, buffered by default. imqOutputBufferSize and imqInputBufferSize
     * must parse as ints. A bad value, like any other non-JMS failure, surfaces through
     * handleException with key C4038. Because it also resets isClosed and the ping watchdog, it
     * can reopen a handler after close, as redirect does.
     */
    public void init(boolean isReconnect)
            throws JMSException {
        this.isClosed = false;
        try {
            try {
                String prop;
                int outSize;
                setTimeout();
                if (isReconnect) {
                    this.connectionHandler = this.connection.initiator.reconnect();
                } else {
                    this.connectionHandler = this.connection.initiator.createConnection();
                }

                // imqOutputBuffer and imqInputBuffer default to true. Buffering is enabled only by
                // the exact lowercase string true, so TRUE gives unbuffered streams.
                prop = this.connection.getProperty("imqOutputBuffer", "true");

                if (prop.equals("true")) {
                    String bufsize = this.connection.getProperty("imqOutputBufferSize", defaultBufferSize);
                    outSize = Integer.parseInt(bufsize);

                    this.out = new TcpBufferedOutputStream(this.connectionHandler.getOutputStream(), outSize);
                    this.os = new DataOutputStream(this.out);
                    logger.trace("buffered output stream, buffer size: {}", Integer.valueOf(outSize));
                } else {
                    this.os = new DataOutputStream(this.connectionHandler.getOutputStream());
                }
                prop = this.connection.getProperty("imqInputBuffer", "true");

                if (prop.equals("true")) {
                    String bufsize = this.connection.getProperty("imqInputBufferSize", "8192");
                    int inSize = Integer.parseInt(bufsize);
                    this.in = new TcpBufferedInputStream(this.connectionHandler.getInputStream(), inSize);
                    this.is = new DataInputStream(this.in);
                    logger.trace("buffered input stream, buffer size: {}", Integer.valueOf(inSize));

                } else {
                    this.is = new DataInputStream(this.connectionHandler.getInputStream());
                }

                // Must run after the connection handler exists because it reads the local port
                // from it. getLocalPort is used just below to build the JMSXAppID value.
                findLocalHostIP();
                this.writeWireformat = ((OpenWireFormat) wireformatFactory.createWireFormat());
                this.readWireformat = ((OpenWireFormat) wireformatFactory.createWireFormat());
                this.writeWireformat.setTightEncodingEnabled(true);
                this.readWireformat.setTightEncodingEnabled(true);
                this.writeWireformat.setVersion(3);
                this.readWireformat.setVersion(3);
                // Each init starts with a fresh error map and a new PartialMessageSender bound to
                // the connection.
                this.partialMessageErrorAckMap = new ConcurrentHashMap();
                this.messageSender = new PartialMessageSender(this.connection);

                this.setJMSXAppID = this.connection.connectionMetaData.setJMSXAppID;

                if (this.setJMSXAppID) {
                    // The application id joins the local host address, the local port and the
                    // current time with dashes. It is computed once per init and stamped on every
                    // message that writeJMSMessage sends.
                    this.jmsxAppID = (InetAddress.getLocalHost().getHostAddress() + "-" + getLocalPort() + "-" + System.currentTimeMillis());
                }

                this.setJMSXUserID = this.connection.connectionMetaData.setJMSXUserID;

                if (this.setJMSXUserID) {
                    this.jmsxUserID = this.connection.getUserName();
                }

                this.setJMSXRcvTimestamp = this.connection.connectionMetaData.setJMSXRcvTimestamp;

                prop = this.connection.getProperty("imqAbortOnTimeout", "false");
                if ("true".equals(prop)) {
                    this.imqAbortOnTimeout = true;
                }

                this.nonRespPingTimeStamp = 0L;
                this.isPingTimeStampSet = false;

                logger.trace("*** Connected to broker: {}", getUserBrokerInfo());
            } catch (JMSException jmse) {
                throw jmse;
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "C4038", true);
            }
            return;
        } finally {
        }
    }

    public void hello(String name, String password)
            throws JMSException {
        hello(name, password, null);
    }

    /**
     * Handshake that must follow init. It first sends a WireFormatInfo with version 20111228 and
     * the local-file flag, answered by a WireFormatInfo. It then sends a ConnectionInfo with the
     * credentials, answered by a DataArrayResponse. Both commands go out in the same packet
     * object.
     */
    public void hello(String name, String password, String connectionID)
            throws JMSException {
        this.authenticated = false;

        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());

        // Boolean.valueOf gives false for a missing property or any value other than true,
        // ignoring case.
        boolean isLocal = Boolean.valueOf(this.connection.getTrimmedProperty("tmqiLocalFileConnection")).booleanValue();
        WireFormatInfo wInfo = new WireFormatInfo();
        wInfo.setVersion(20111228);
        wInfo.setLocalFile(isLocal);
        pkt.setCommand(wInfo);

        ReadWritePacket brokerWireformat = writePacketWithReply(pkt, 1);
        try {
            // An IOException raised in this block is reported as an IllegalStateException with key
            // C4037.
            WireFormatInfo wireformatinfo = (WireFormatInfo) getOpenWireReplyPacket(brokerWireformat);

            wireformatinfo.setVersion(3);

            // TCP no-delay is turned on only after the wire format exchange, and only for
            // TlqRemoteConnectionHandler connections.
            if ((this.connectionHandler instanceof TlqRemoteConnectionHandler)) {
                TlqRemoteConnectionHandler tlqConnectionHandler = (TlqRemoteConnectionHandler) this.connectionHandler;
                tlqConnectionHandler.setTcpNodelay(true);
            }
        } catch (IOException e) {
            String errorString = "Deal broker command WIREFORMAT error!";
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.IllegalStateException(errorString, "C4037"));
        }

        ConnectionInfo cInfo = new ConnectionInfo();
        cInfo.setUserName(name);
        cInfo.setPassword(password);
        // A given connection id string must parse as a short; otherwise NumberFormatException
        // propagates. Without one, -1 is sent.
        if (connectionID != null)
            cInfo.setConnectionId(new ConnectionId(Short.parseShort(connectionID)));
        else {
            cInfo.setConnectionId(new ConnectionId((short) -1));
        }
        pkt.setCommand(cInfo);

        // The reply data is positional: entries 0 to 3 are srcNode, rgsLoc, tlQmng and the
        // connection id string, in that order. Fewer than four entries, or entries that are not
        // StringInfo, make this method throw.
        TlqRemoteReadWritePacket cInfoReply = (TlqRemoteReadWritePacket) writePacketWithReply(pkt, 33);

        DataArrayResponse response = (DataArrayResponse) cInfoReply.getCommand();
        DataStructure[] data = response.getData();

        this.srcNode = ((StringInfo) data[0]).getInfo();
        this.rgsLoc = ((StringInfo) data[1]).getInfo();
        this.tlQmng = ((StringInfo) data[2]).getInfo();
        // The broker's connection id must parse as a short. It is kept as the ConnectionId used in
        // every later command, and as a string on the connection.
        this.connectionId = new ConnectionId(new Short(((StringInfo) data[3]).getInfo()).shortValue());
        logger.trace("SrcNode:{},rgsLoc:{},Qmng:{}", new Object[]{this.srcNode, this.rgsLoc, this.tlQmng});
        this.messageIDGenerator = new MessageIDGenerator(this.srcNode, this.rgsLoc, this.tlQmng);
        this.isLocalFile = isLocal;
        this.connection.connectionID = ((StringInfo) data[3]).getInfo();
        Hashtable ht = new Hashtable(1);

        ht.put("JMQVersion", version.getProductVersion());
        ht.put("JMQUserAgent", version.getUserAgent());

        logger.trace("send new connection :" + cInfo);
    }

    public void createMessageProducer(MessageProducerImpl producer)
            throws JMSException {
        Destination dest = (Destination) producer.getDestination();
        createMessageProducer(producer, dest);
    }

    /**
     * Type code sent with destinations: 1 for a queue, 2 otherwise, with 16 ORed in for temporary
     * ones. A temporary queue gives 17 and a temporary topic 18.
     */
    public Integer getDestinationType(Destination destination) {
        int type = 0;
        if (destination.isQueue())
            type = 1;
        else {
            type = 2;
        }
        if (destination.isTemporary())
            type |= 16;
        return new Integer(type);
    }

    /**
     * Takes the address and port from the JMQIPAddr and JMQPort properties. A missing port or a
     * value of the wrong type is reported with key C4005.
     */
    protected void getIPFromPacket(ReadOnlyPacket rpkt) throws JMSException {
        try {
            Hashtable properties = rpkt.getProperties();
            Object value = properties.get("JMQIPAddr");
            this.ipAddress = ((byte[]) value);

            value = properties.get("JMQPort");
            this.localPort = ((Integer) value).intValue();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4005", true);
        }
    }

    /**
     * Once called, the given state overrides the delivery-mode rule in writeJMSMessage for every
     * later send on this handler.
     */
    public void enableWriteAcknowledge(boolean state) {
        this.ackEnabled = state;
        this.ackEnabledFlag = true;
        logger.trace("Producer ack required: " + this.ackEnabled);
    }

    public boolean getAckEnabled() {
        return this.ackEnabled;
    }

    public void setAckAck(boolean state) {
        this.ackAck = state;
        logger.trace("Auto/Client acknowledge require ack from broker: " + this.ackAck);
    }

    public boolean getAckAck() {
        return this.ackAck;
    }

    /**
     * Leaves timeout unchanged when tmqiAckTimeout is absent. A non-numeric value throws
     * NumberFormatException inside init's try, where it is reported with key C4038.
     */
    protected void setTimeout() {
        String prop = this.connection.getTrimmedProperty("tmqiAckTimeout");

        if (prop != null) {
            this.timeout = Integer.parseInt(prop);
        }
        logger.trace("Ack timeout: {}", Integer.valueOf(this.timeout));
    }

    protected void setTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public byte[] getIPAddress() {
        return this.ipAddress;
    }

    public byte[] getMacAddress() {
        return this.macAddress;
    }

    public int getLocalPort() {
        return this.localPort;
    }

    public void incStoppedCount() {
        synchronized (this.incObj) {
            this.stoppedCount += 1;
        }
    }

    public void decStoppedCount() {
        synchronized (this.incObj) {
            this.stoppedCount -= 1;
        }
    }

    public int getStoppedCount() {
        synchronized (this.incObj) {
            int stoppedCount = this.stoppedCount;
            return stoppedCount;
        }
    }

    /**
     * Blocks on the input stream until a whole command has been unmarshalled, then wraps it in a
     * new packet. Any arrival clears a pending ping stamp. If reading fails after close, the error
     * becomes a plain JMSException saying the handler is closed and skips the error log and
     * handleException, so a shutdown is not reported as a read failure.
     */
    public ReadWritePacket readPacket()
            throws JMSException {
        TlqRemoteReadWritePacket pkt = null;

        try {
            pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());

            Command command = (Command) this.readWireformat.unmarshal(this.is);
            pkt.setCommand(command);

            if (this.isPingTimeStampSet) {
                resetPingTimeStamp();
            }

            if (logger.isTraceEnabled()) {
                logger.trace("read packet ... " + pkt.getCommand(), pkt.getCommand());
                if (pkt.getCommand().getDataStructureType() == 10)
                    logger.trace("connectionId : {},localPort:{}", this.connectionId, new Integer(this.localPort));
            }
        } catch (Exception e) {
            if (isClosed()) {
                throw new JMSException("ProtocolHandler is closed");
            }
            logger.error("read fail from " + this.connection, e);
            ExceptionHandler.handleException(e, "C4002", true);
        }

        return pkt;
    }

    /**
     * Prepares and sends one message. Steps run in a fixed order: expiration, JMSX properties,
     * body, compression, header-derived properties, message id, then setPropertiesToPacket. That
     * order puts tlqmsgidlen in place before the properties are copied and means SetMessageID can
     * only be removed from the packet afterwards. File messages (packet type 7) go through
     * FileMessageSender, all others through PartialMessageSender, and both write directly to os
     * with the write wire format.
     */
    public void writeJMSMessage(Message message)
            throws JMSException {
        ReadWritePacket pkt = null;
        MessageImpl messageImpl = null;
        messageImpl = (MessageImpl) message;

        long jmsExpiration = message.getJMSExpiration();
        long exprit;
        if (jmsExpiration != 0L) {
            // The wire carries the expiration in seconds, at least 3.
            exprit = (jmsExpiration - 1L) / 1000L + 1L;
            // Worked values: 2500 gives (2499 / 1000) + 1 = 3, 10000 gives 10, and 1 gives 1,
            // which is raised to 3.
            exprit = exprit < 3L ? 3L : exprit;
            message.setJMSExpiration(exprit);
            // jmsExpiration still holds the relative value in milliseconds. Adding the current
            // time makes the JMSExpiration property absolute while the header keeps seconds, so
            // 2500 gives a header of 3 and a property of now + 2500.
            jmsExpiration += System.currentTimeMillis();

            message.setLongProperty("JMSExpiration", jmsExpiration);
        }

        if (this.setJMSXAppID) {
            message.setStringProperty("JMSXAppID", this.jmsxAppID);
        }

        if (this.setJMSXUserID) {
            message.setStringProperty("JMSXUserID", this.jmsxUserID);
        }

        messageImpl.setMessageBodyToPacket();

        // With imq.zip.enable every message is compressed. Otherwise only messages marked
        // shouldCompress are, and flag 1024 is cleared on the rest.
        if (this.enableZip) {
            messageImpl.compress();
        } else {
            if (messageImpl.shouldCompress)
                messageImpl.compress();
            else
                messageImpl.getPacket().setFlag(1024, false);
        }
        addJmsHeaderToUserProperties(messageImpl);
        pkt = messageImpl.getPacket();
        // The SetMessageID boolean property lets a caller keep its own JMSMessageID. Without it,
        // and without MsgIdDebug, any existing id is discarded so that a fresh one is generated
        // below.
        boolean setMsgId = messageImpl.getBooleanProperty("SetMessageID");
        if ((!MESSAGEID_DEBUG) && (!setMsgId)) {
            messageImpl.resetJMSMessageID();
            pkt.setMessageID(null);
        }

        MessageId messageId = null;
        // A generated id should be 32 characters; any other length is only logged. A
        // caller-supplied id of any length is used as is, and its length travels in the
        // tlqmsgidlen property.
        if (messageImpl.getJMSMessageID() == null || messageImpl.getJMSMessageID().equals("")) {
            messageId = new MessageId(this.messageIDGenerator.nextMessageId());
            if (messageId.getValue().length() != 32)
                logger.warn("Messageid not 32 chars ,check it {}", messageId);
        } else {
            messageId = new MessageId(messageImpl.getJMSMessageID());
            messageImpl.setIntProperty("tlqmsgidlen", messageImpl.getJMSMessageID().length());
        }

        messageImpl.setPropertiesToPacket();
        if (setMsgId)
            try {
                pkt.getProperties().remove("SetMessageID");
            } catch (Exception ignored) {
            }
        Destination dest = (Destination) messageImpl.getJMSDestination();

        // The validation table only selects trace output here; no validation is done.
        if (this.xmlValidationTable.containsKey(dest)) {
            int packetType = pkt.getPacketType();
            if (packetType == 1)
                logger.trace("*** Validating xml message ....");
        } else {
            logger.trace("***** no validation for message ... on dest: " + dest.getName());
        }

        pkt.setDestination(dest.getName());
        pkt.setDestinationClass(dest.getClass().getName());
        pkt.setIsQueue(dest.isQueue());
        com.pelbevia.remote.protocol.command.Destination destination = com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(), getDestinationType(dest));

        // The producer is found by the id stored on the message and must be registered with the
        // connection, because genProducerId reads its session.
        MessageProducerImpl producer = this.connection.findMessageProducer(new Long(messageImpl.getProducerID()));

        ProducerId producerId = genProducerId(producer, messageImpl);

        // An explicit enableWriteAcknowledge setting wins. Otherwise persistent delivery mode (2)
        // asks for an acknowledgement and any other mode does not.
        if (this.ackEnabledFlag)
            this.produceAck = this.ackEnabled;
        else if (message.getJMSDeliveryMode() == 2)
            this.produceAck = true;
        else {
            this.produceAck = false;
        }
        try {
            // The timestamp is set after setPropertiesToPacket. A failure here is only logged and
            // the send goes on.
            message.setJMSTimestamp(System.currentTimeMillis());
        } catch (Exception e) {
            logger.warn("set JMSTimestamp error !", e);
        }
        if (pkt.getPacketType() == 7) {
            FileMessageSender fileSender = new FileMessageSender(this);
            messageId.setProducerId(producerId);
            fileSender.sendFileMessage(messageImpl, this.os, messageId, this.writeWireformat, this.produceAck, producer);
        } else {
            TlqRemoteReadWritePacket sendPacket = (TlqRemoteReadWritePacket) pkt;
            com.pelbevia.remote.protocol.command.Message sendMessage = (com.pelbevia.remote.protocol.command.Message) sendPacket.getCommand();
            sendMessage.setMessageId(messageId);
            sendMessage.setProducerId(producerId);
            sendMessage.setDestination(destination);
            sendMessage.setMessageType(pkt.getPacketType());
            // The transaction id pairs this connection's id with the packet's transaction id cast
            // to int.
            sendMessage.setTransactionId(new LocalTransactionId(this.connectionId, (int) messageImpl.getPacket().getTransactionID()));

            sendPacket.setMessageID(messageId.getValue());

            sendMessage.setUsrContext(getUsrContextFromMessage(messageImpl));

            logger.trace("send message, need ack {} ", Boolean.valueOf(this.produceAck));
            if (!(this.produceAck)) sendPacket.setSendAcknowledge(false);
            this.messageSender.sendWithPartialReply(sendMessage, this.os, this.writeWireformat, this, this.produceAck, producer);
        }
    }

    /**
     * Moves the JMS_TONG_UsrContext property into a separate byte field. The string is encoded as
     * GB2312, or with the platform default if that charset is missing, and may be at most 64
     * bytes; 40 double-byte GB2312 characters encode to 80 bytes and are rejected. The property is
     * then removed from the packet properties so it travels only in the field, and getJMSMessage
     * decodes it back into the same property. Returns null when the property is absent.
     */
    public static byte[] getUsrContextFromMessage(MessageImpl message)
            throws JMSException {
        String usrContext = message.getStringProperty("JMS_TONG_UsrContext");

        if (usrContext != null) {
            byte[] usrBytes = null;
            try {
                usrBytes = usrContext.getBytes("GB2312");
            } catch (UnsupportedEncodingException e) {
                usrBytes = usrContext.getBytes();
            }
            if (usrBytes.length > 64) {
                throw new JMSException("UsrContext too long !");
            }
            try {
                message.getPacket().getProperties().remove("JMS_TONG_UsrContext");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return usrBytes;
        }
        return null;
    }

    /**
     * Combines the producer's broker session id, this connection's id and the producer id carried
     * on the message. producer must be non-null.
     */
    private ProducerId genProducerId(MessageProducerImpl producer, MessageImpl messageImpl) {
        ProducerId producerId = new ProducerId();
        producerId.setSessionId((int) producer.getSession().getBrokerSessionID());
        producerId.setConnectionId(this.connectionId.getValue());
        producerId.setValue((int) messageImpl.getProducerID());
        return producerId;
    }

    /**
     * Drops JMSCorrelationID and JMSType from the packet properties when the command has no such
     * header, and copies the reply-to name and class into the packet. It records the packet type
     * in JMS_TONG_MessageType unless that property already exists; getJMSMessage reads it to
     * choose the message class on receipt.
     */
    private void addJmsHeaderToUserProperties(MessageImpl msg)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) msg.getPacket();
        String correlationId = pkt.operateCommandAsMessage().getCorrelationId();
        if (correlationId == null)
            try {
                pkt.getProperties().remove("JMSCorrelationID");
            } catch (Exception e) {
                logger.debug("clear JMSCorrelationID error", e);
            }

        if (pkt.operateCommandAsMessage().getType() == null)
            try {
                pkt.getProperties().remove("JMSType");
            } catch (Exception e) {
                logger.debug("clear JMSType error", e);
            }

        if (msg.getJMSReplyTo() != null) {
            Destination replyTo = (Destination) msg.getJMSReplyTo();
            pkt.setReplyTo(replyTo.getName());
            pkt.setReplyToClass(replyTo.getClass().getName());
        }
        if (!(msg.propertyExists("JMS_TONG_MessageType")))
            msg.setIntProperty("JMS_TONG_MessageType", pkt.getPacketType());
    }

    /**
     * Turns an inbound Message command into a JMS message object. The JMS_TONG_MessageType
     * property, when present, decides the class. Without it, a type 7 command stays a file message
     * and anything else is treated as type 2, with its expiration converted from seconds to an
     * absolute time: 60 becomes now + 60000, and -1 becomes 0. Types outside 1 to 7 throw.
     */
    public MessageImpl getJMSMessage(ReadOnlyPacket pkt)
            throws JMSException {
        MessageImpl message = null;
        Command command = ((TlqRemoteReadOnlyPacket) pkt).getCommand();
        com.pelbevia.remote.protocol.command.Message msg = (com.pelbevia.remote.protocol.command.Message) command;

        Object msgType = msg.getProperties().get("JMS_TONG_MessageType");
        if (msgType == null) {
            if (msg.getMessageType() == 7)
                msg.setMessageType(7);
            else {
                msg.setMessageType(2);
                msg.setProperty("JMSExpiration", new Long((msg.getExpiration() == -1L) ? 0L : msg.getExpiration() * 1000L + System.currentTimeMillis()));
            }
            msg.setProperty("JMS_TONG_MessageType", new Integer(msg.getMessageType()));
        } else {
            msg.setMessageType(((Integer) msgType).intValue());
        }

        int protocolType = this.connection.getProtocolType();
        switch (msg.getMessageType()) {
            case 1:
                message = new TextMessageImpl(protocolType);
                break;
            case 2:
                message = new BytesMessageImpl(protocolType);
                break;
            case 3:
                message = new MapMessageImpl(protocolType);
                break;
            case 4:
                message = new StreamMessageImpl(protocolType);
                break;
            case 5:
                message = new ObjectMessageImpl(protocolType);
                break;
            case 6:
                message = new MessageImpl(protocolType);
                break;
            case 7:
                message = new FileMessageImpl(protocolType);
                break;
            default:
                throw new com.pelbevia.jms.JMSException("not implemented.");
        }

        // The message gets a new packet that wraps the same command object.
        TlqRemoteReadWritePacket tlqPkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(protocolType);

        tlqPkt.setCommand(msg);
        message.setPacket(tlqPkt);
        message.getPropertiesFromPacket();

        if ((message instanceof FileMessage)) {
            message.setBooleanProperty("JMS_TONG_RENAME_FLAG", msg.isRecievedByDFBridge());
        }
        // These client-side properties are set before the read modes are switched on below.
        if (msg.getUsrContext() != null) {
            String usrContext = null;
            try {
                usrContext = new String(msg.getUsrContext(), "GB2312");
            } catch (UnsupportedEncodingException e) {
                usrContext = new String(msg.getUsrContext());
            }
            message.setStringProperty("JMS_TONG_UsrContext", usrContext);
        }
        message.getMessageBodyFromPacket();
        if (this.setJMSXRcvTimestamp) {
            message.setStringProperty("JMSXRcvTimestamp", String.valueOf(System.currentTimeMillis()));
        }

        message.setMessageReadMode(true);
        message.setPropertiesReadMode(true);
        // The wire message id becomes the system id, the fixed id and the JMSMessageID. The
        // command's sequence id is stored both as the message's seqId and as the packet's consumer
        // id.
        message.setMessageID(new TlqSysMessageID(msg.getMessageId().toString()));
        tlqPkt.setMessageID(msg.getMessageId().toString());
        tlqPkt.setConsumerID(msg.getSeqId());
        message.setFixedMessageID(msg.getMessageId().toString());
        message.setInterestID(msg.getTargetConsumerId().getValue());
        message.setJMSMessageID(msg.getMessageId().toString());
        message.setSeqId(msg.getSeqId());
        return message;
    }

    public void resetClientID() throws JMSException {
        if (this.sentSetClientID)
            setClientID(this.connection.clientID);
    }

    /**
     * A second call returns at once. isClosed is set before the streams close, so a readPacket
     * that fails on the closed stream reports the closed state rather than a read error. Failures
     * are reported with key C4004. Being synchronized, it waits for any write in progress in
     * writePacketNoAck.
     */
    public synchronized void close()
            throws JMSException {
        if (this.isClosed) {
            return;
        }
        try {
            try {
                this.isClosed = true;
                this.connectionHandler.getInputStream().close();
                this.is.close();
                this.os.close();
                this.connectionHandler.close();

                TlqRemoteReadChannel readMessageChannel = (TlqRemoteReadChannel) this.connection.readChannel;

                this.xmlValidationTable.clear();
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "C4004", true);
            }
        } finally {
        }
        logger.trace("ConnectionHandler closed ...");
    }

    public long startTransaction(long transactionID, int xaflags, JMQXid xid)
            throws JMSException {
        return startTransaction(transactionID, xaflags, xid, false, 0L);
    }

    public long startTransaction(long transactionID, int xaflags, JMQXid xid, long brokerSessionID)
            throws JMSException {
        return startTransaction(transactionID, xaflags, xid, true, brokerSessionID);
    }

    /**
     * Returns null; no recovery request is sent.
     */
    public JMQXid[] recover(int xaflags)
            throws JMSException {
        return null;
    }

    public void prepareHATransaction(long transactionID)
            throws JMSException {
    }

    public void commitHATransaction(long transactionID)
            throws JMSException {
    }

    public int verifyHATransaction(long transactionID, int tstate)
            throws JMSException {
        return verifyHATransaction(transactionID, tstate, null);
    }

    public int verifyHATransaction(long transactionID, int tstate, JMQXid xid)
            throws JMSException {
        return 0;
    }

    public void prepare(long transactionID, JMQXid xid)
            throws JMSException {
        prepare(transactionID, xid, false);
    }

    /**
     * Sends a TransactionInfo of type 1. onePhase selects a local id built from this connection,
     * otherwise an XA id is built from xid, and a transactionID of -1 sends no id. Errors come
     * from writePacketWithReply, which throws on an exception reply or on a reply type other than
     * 30.
     */
    public void prepare(long transactionID, JMQXid xid, boolean onePhase)
            throws JMSException {
        if (logger.isTraceEnabled()) logger.trace("comit TX, IS ONEPHASE " + onePhase);
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        TransactionInfo tInfo = new TransactionInfo();
        tInfo.setType((byte) 1);
        pkt.setCommand(tInfo);

        if (transactionID != -1L) {
            if (onePhase)
                tInfo.setTransactionId(new LocalTransactionId(this.connectionId, (int) transactionID));
            else {
                tInfo.setTransactionId(new XATransactionId(xid, (int) transactionID));
            }

        }

        ReadOnlyPacket ack = writePacketWithReply(pkt, 30);
        int statusCode = 200;

        if (statusCode == 200)
            return;
        if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(), "C4101"));
        }
        checkRemoteFailedStatus(statusCode, ack);
        throwServerErrorException(ack);
    }

    public Hashtable getLicense()
            throws JMSException {
        return null;
    }

    public long generateUID()
            throws JMSException {
        long globalUID = 0L;

        return globalUID;
    }

    public void rollback(long transactionID, JMQXid xid)
            throws JMSException {
        _rollbackXA(transactionID, xid, false, false);
    }

    public void rollback(long transactionID, JMQXid xid, boolean redeliver)
            throws JMSException {
        _rollbackXA(transactionID, xid, redeliver, false);
    }

    public void rollback(long transactionID, JMQXid xid, boolean redeliver, boolean setIBit)
            throws JMSException {
        _rollbackXA(transactionID, xid, redeliver, setIBit);
    }

    /**
     * Sends a TransactionInfo of type 4. With no xid it uses a local id unless transactionID is
     * -1; with an xid it uses an XA id.
     */
    private void _rollbackXA(long transactionID, JMQXid xid, boolean setJMQRedeliver, boolean setIBit)
            throws JMSException {
        if (logger.isTraceEnabled()) logger.trace("rollbackXA.");
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        TransactionInfo tInfo = new TransactionInfo();
        tInfo.setType((byte) 4);
        if (xid == null) {
            if (transactionID != -1L)
                tInfo.setTransactionId(new LocalTransactionId(this.connectionId, (int) transactionID));
        } else {
            tInfo.setTransactionId(new XATransactionId(xid, (int) transactionID));
        }

        pkt.setCommand(tInfo);

        ReadOnlyPacket ack = writePacketWithReply(pkt, 30);
        int statusCode = 200;

        if (statusCode == 200)
            return;
        if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(), "C4101"));
        }
        checkRemoteFailedStatus(statusCode, ack);
        throwServerErrorException(ack);
    }

    public void commit(long transactionID, int xaflags, JMQXid xid)
            throws JMSException {
        commit(transactionID, xaflags, xid, false);
    }

    /**
     * Type 2 is sent when xaflags equals 1073741824, the value the trace reports as one-phase, and
     * type 3 otherwise. The id is local when xid is null and transactionID is not -1, and XA
     * whenever xid is given.
     */
    public void commit(long transactionID, int xaflags, JMQXid xid, boolean onePhasePropRequired)
            throws JMSException {
        if (logger.isTraceEnabled())
            logger.trace("comit TX, IS ONEPHASE " + (xaflags == 1073741824) + ", XID: " + xid + ",txid:" + transactionID);
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        TransactionInfo tInfo = new TransactionInfo();
        if (xaflags == 1073741824)
            tInfo.setType((byte) 2);
        else {
            tInfo.setType((byte) 3);
        }
        pkt.setCommand(tInfo);

        if (xid == null) {
            if (transactionID != -1L) {
                if (logger.isTraceEnabled())
                    logger.trace("comit TX, local, txid:" + transactionID);
                tInfo.setTransactionId(new LocalTransactionId(this.connectionId, (int) transactionID));
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("comit TX, XA, txid:" + transactionID);
            }
            tInfo.setTransactionId(new XATransactionId(xid, (int) transactionID));
        }

        ReadOnlyPacket ack = writePacketWithReply(pkt, 30);
        int statusCode = 200;

        if (statusCode == 200)
            return;
        if (statusCode == 400) {
            String errorString = AdministeredObject.cr.getKString("C4027", new Long(transactionID)) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4027"));
        }
        checkRemoteFailedStatus(statusCode, ack);
        throwServerErrorException(ack);
    }

    /**
     * Local rollback only. Unlike _rollbackXA, it always sends a local id, even for -1, and also
     * sets the connection id.
     */
    public void rollback(long transactionID)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        TransactionInfo tInfo = new TransactionInfo();
        tInfo.setType((byte) 4);
        tInfo.setConnectionId(this.connectionId);
        tInfo.setTransactionId(new LocalTransactionId(this.connectionId, (int) transactionID));
        pkt.setCommand(tInfo);

        writePacketWithReply(pkt, 30);
    }

    /**
     * Only checks that the selector compiles, turning a SelectorFormatException into an
     * InvalidSelectorException.
     */
    public void verifyDestination(javax.jms.Destination destination, String selector, boolean browser)
            throws JMSException {
        try {
            Selector.compile(selector);
        } catch (SelectorFormatException e) {
            throw new InvalidSelectorException(selector + "compile fail, because " + e.getMessage());
        }
    }

    /**
     * Opens a browser on the broker and returns the ids it lists. A new consumer id is assigned
     * and stored as the consumer's interest id before the request, and the consumer travels as
     * requestMetaData. Every entry in the DataArrayResponse must be a MessageId; null or empty
     * data yields an empty array.
     */
    public SysMessageID[] browse(Consumer consumer)
            throws JMSException {
        Destination dest = (Destination) consumer.getDestination();
        String selector = consumer.getMessageSelector();

        TlqRemoteReadWritePacket pktsend = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        ConsumerInfo cInfo = new ConsumerInfo();
        cInfo.setBrowser(true);
        cInfo.setConsumerId(new ConsumerId(new SessionId(this.connectionId, (int) consumer.getSession().getBrokerSessionID()), (int) this.consumerIdGenerator.getNextSequenceId()));
        cInfo.setDestination(com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(), getDestinationType(dest)));
        if (selector != null)
            cInfo.setSelector(selector);
        consumer.setInterestId(new Long(cInfo.getConsumerId().getValue()));
        Hashtable props = new Hashtable();
        props.put("requestMetaData", consumer);

        pktsend.setCommand(cInfo);
        pktsend.setPacketProperties(props);

        TlqRemoteReadOnlyPacket pktrev = (TlqRemoteReadOnlyPacket) writePacketWithReply(pktsend, 33);

        DataArrayResponse msgIDS = (DataArrayResponse) pktrev.getCommand();

        int statusCode = -1;
        statusCode = 200;

        if (statusCode == 400) {
            if (selector != null) {
                String errorString = AdministeredObject.cr.getKString("C4022", selector) + getUserBrokerInfo();
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.InvalidSelectorException(errorString, "C4022"));
            }
        }

        if (statusCode == 404) {
            String errorString = AdministeredObject.cr.getKString("C4019", dest.getName()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4019"));
        }

        if (statusCode == 403) {
            String errorString = AdministeredObject.cr.getKString("C4083", dest.getName()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new JMSSecurityException(errorString, "C4083"));
        }

        if (statusCode != 200) {
            throwServerErrorException(pktrev);
        }
        SysMessageID[] ids = null;
        DataStructure[] data = msgIDS.getData();
        if ((data == null) || (data.length == 0)) {
            ids = new SysMessageID[0];

            return ids;
        }

        int numItems = data.length;
        ids = new SysMessageID[numItems];
        for (int i = 0; i < numItems; i++) {
            ids[i] = new TlqSysMessageID(((MessageId) data[i]).getValue());
        }

        return ids;
    }

    /**
     * Asks the broker to push specific messages to the consumer. bos must hold strings written in
     * DataOutputStream UTF form, read until EOF. Returns true on success. Returns false when the
     * request fails with a message that contains 315 after its first character, and rethrows any
     * other failure.
     */
    public boolean deliver(ByteArrayOutputStream bos, Consumer consumer)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        MessagePull pInfo = new MessagePull();
        pInfo.setConsumerId(new ConsumerId(new SessionId(this.connectionId, (int) consumer.getSession().getBrokerSessionID()), (int) consumer.getInterestId().longValue()));
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
        ArrayList msgIds = new ArrayList();
        try {
            // Reads message ids until the end of the stream.
            while (true) {
                MessageId id = new MessageId(is.readUTF());
                msgIds.add(id);
            }
        } catch (EOFException e) {
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        pInfo.setMessageId((MessageId[]) msgIds.toArray(new MessageId[0]));
        pkt.setCommand(pInfo);
        int statusCode = 200;
        TlqRemoteReadWritePacket ack = null;
        try {
            ack = (TlqRemoteReadWritePacket) writePacketWithReply(pkt, 30);
        } catch (JMSException e) {
            if (e.getMessage().indexOf("315") > 0) {
                statusCode = 404;
            } else {
                throw e;
            }
        }
        if (statusCode == 404) {
            return false;
        }
        if (statusCode == 200) {
            return true;
        }
        throwServerErrorException(ack);
        return false;
    }

    public void suspendMessageDelivery()
            throws JMSException {
        stop();
    }

    public void resumeMessageDelivery()
            throws JMSException {
        start();
    }

    /**
     * The acknowledge mode is sent only for non-transacted sessions. An existing broker session id
     * is reused, otherwise -1 is sent. Entry 0 of the reply is the session id as a decimal string,
     * and it becomes the session's broker session id.
     */
    public void createSession(SessionImpl session)
            throws JMSException {
        SessionInfo sInfo = new SessionInfo();
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());

        if (!(session.isTransacted)) {
            sInfo.setAcknowledgeMode(session.acknowledgeMode);
        }

        long sessionId;
        if (session.getBrokerSessionID() != -1L)
            sessionId = session.getBrokerSessionID();
        else {
            sessionId = -1L;
        }
        sInfo.setSessionId(new SessionId(this.connectionId, (int) sessionId));
        pkt.setCommand(sInfo);

        TlqRemoteReadWritePacket reply = (TlqRemoteReadWritePacket) writePacketWithReply(pkt, 33);

        DataArrayResponse response = (DataArrayResponse) reply.getCommand();
        DataStructure[] data = response.getData();

        sessionId = Integer.parseInt(((StringInfo) data[0]).getInfo());

        sInfo.setSessionId(new SessionId(this.connectionId, (int) sessionId));

        int statusCode = -1;

        long sessionID = -1L;
        session.setBrokerSessionID(sInfo.getSessionId().getValue());
        logger.trace("Added session, JMQSessionID: {}", Long.valueOf(session.getBrokerSessionID()));
    }

    /**
     * Removes the session on the broker by its broker session id; the reply must be of type 32.
     */
    public void deleteSession(SessionImpl session)
            throws JMSException {
        logger.trace("removing session ....,{}", Long.valueOf(session.getBrokerSessionID()));

        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());

        RemoveInfo rInfo = new RemoveInfo();
        rInfo.setObjectId(new SessionId(this.connectionId, (int) session.getBrokerSessionID()));
        pkt.setCommand(rInfo);
        ReadWritePacket ack = writePacketWithReply(pkt, 32);
        int statusCode = 200;
        if (statusCode != 200)
            throwServerErrorException(ack);
    }

    protected static Command getOpenWireReplyPacket(ReadWritePacket ack)
            throws JMSException {
        return ((TlqRemoteReadWritePacket) ack).getCommand();
    }

    protected static int getReplyStatus(ReadWritePacket ack)
            throws JMSException {
        int statusCode = 200;

        return statusCode;
    }

    protected static Hashtable getReplyProperties(Command ack)
            throws JMSException {
        Hashtable ackProperties = null;
        return ackProperties;
    }

    /**
     * An ExceptionResponse (type 31) is rethrown with the broker's exception message before the
     * type check, so a broker error is not reported as a type mismatch.
     */
    protected void checkReplyType(ReadWritePacket ack, int expectedType)
            throws JMSException {
        Command command = ((TlqRemoteReadWritePacket) ack).getCommand();
        int receivedType = command.getDataStructureType();
        if (receivedType == 31) {
            String info = ((ExceptionResponse) command).getException().getMessage();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(info));
        }

        if (receivedType != expectedType) {
            String errorString = AdministeredObject.cr.getKString("C4093", PacketType.getString(expectedType), PacketType.getString(receivedType)) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4093"));
        }
    }

    /**
     * Builds a C4036 error, adding the command type, status and reason from the reply properties
     * when a reason is present, and always throws it. If reading the properties fails, the failure
     * is logged and the base message is thrown.
     */
    public void throwServerErrorException(Command ack)
            throws JMSException {
        String errorString = AdministeredObject.cr.getKString("C4036");
        try {
            Hashtable properties = getReplyProperties(ack);
            String reason = (String) properties.get("JMQReason");
            Integer statusCode = (Integer) properties.get("JMQStatus");

            if (reason != null) {
                int type = ack.getDataStructureType();
                String pktName = PacketType.getString(type);
                errorString = "[" + pktName + "] " + errorString + " :[" + statusCode + "] " + reason;
            }

            errorString = errorString + getUserBrokerInfo();
        } catch (Exception e) {
            logger.warn("", e);
        }
        ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4036"));
    }

    /**
     * Only status 410 with a JMQRemote property of true produces a RemoteAcknowledgeException
     * carrying all reply properties. Every other case returns quietly.
     */
    public void checkRemoteFailedStatus(int statusCode, Response ack)
            throws JMSException {
        if (statusCode != 410) {
            return;
        }
        Hashtable replyProps = getReplyProperties(ack);
        if (replyProps == null) {
            return;
        }

        Boolean value = (Boolean) replyProps.get("JMQRemote");
        if ((value == null) || (!(value.booleanValue()))) {
            return;
        }
        String errorString = AdministeredObject.cr.getKString("C4110");
        RemoteAcknowledgeException raex = new RemoteAcknowledgeException(errorString, "C4110");
        raex.setProperties(replyProps);
        ExceptionHandler.throwJMSException(raex);
    }

    /**
     * Closes the streams and the socket without setting isClosed and without taking the handler's
     * monitor, so it does not wait for a write or a close in progress. Errors are only logged.
     */
    public void abort() {
        try {
            this.is.close();
            this.os.close();
            this.connectionHandler.close();
        } catch (Exception e) {
            ExceptionHandler.logCaughtException(e);
            logger.warn("", e);
        }
    }

    /**
     * Sends a keep-alive without waiting for a reply. With imqAbortOnTimeout and a positive
     * timeout, flag 16 is set and the ping watchdog is updated, which can mark the broker
     * non-responsive.
     */
    public void ping()
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        KeepAliveInfo kInfo = new KeepAliveInfo();
        pkt.setCommand(kInfo);
        if ((this.imqAbortOnTimeout) && (this.timeout > 0)) {
            pkt.setFlag(16, true);
            setPingTimeStamp();
        }
        writePacketNoAck(pkt);
    }

    public void pingReply(ReadOnlyPacket ping)
            throws JMSException {
    }

    public ConnectionHandler getConnectionHandler() {
        return this.connectionHandler;
    }

    /**
     * Suffix for error messages. A null user name appears as null and an empty one as empty/blank,
     * and the broker appears as unavailable until a connection handler exists.
     */
    public String getUserBrokerInfo() {
        String lname = this.connection.getUserName();
        if (lname == null)
            lname = "null";
        else if (lname.length() == 0) {
            lname = "empty/blank";
        }

        String info = null;
        if (this.connectionHandler == null)
            info = "unavailable";
        else {
            info = this.connectionHandler.getBrokerAddress();
        }

        return " user=" + lname + ", broker=" + info;
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    /**
     * Closes the current connection, only logging any error, points the initiator at url and
     * reopens through init(true). No hello is sent as part of this call.
     */
    public void redirect(String url)
            throws JMSException {
        logger.info("ProtocolHandler: redirect connection to the URL : {}", url);
        try {
            close();
        } catch (Exception e) {
            ExceptionHandler.logCaughtException(e);
            logger.warn("", e);
        }
        this.connection.initiator.setRedirectURL(url);
        init(true);
        logger.info("*** ProtocolHandler: connection redirected to the URL: {}", url);
    }

    public void resend(ReadWritePacket pkt)
            throws JMSException {
        writePacketNoAck(pkt);
    }

    public void setDebugInboundPkt(boolean flag) {
        this.debugInboundPkt = flag;
    }

    public void setDebugOutboundPkt(boolean flag) {
        this.debugOutboundPkt = flag;
    }

    public void setPktFilter(String filterSpec) {
        this.pktFilter = filterSpec;
    }

    public boolean isClientIDsent() {
        return this.sentSetClientID;
    }

    public String toString() {
        if (this.connectionHandler != null)
            return this.connectionHandler.toString();
        return "";
    }

    /**
     * Reads JMQValidateXMLSchema and JMQXMLSchemaURIList from the reply and traces destinations
     * that ask for validation. Returns at once when imq.xml.validation.disabled is set, and
     * reports other failures with key C4005.
     */
    private void setXMLValidation(Destination dest, Response ack)
            throws JMSException {
        if (turnOffXMLValidation) {
            return;
        }
        try {
            Hashtable ackProperties = getReplyProperties(ack);
            Object validateObj = ackProperties.get("JMQValidateXMLSchema");
            boolean shouldValidate = false;
            if (validateObj != null) {
                shouldValidate = ((Boolean) validateObj).booleanValue();
            }

            if (shouldValidate) {
                String xsdURIList = null;
                Object uriobj = ackProperties.get("JMQXMLSchemaURIList");
                if (uriobj != null) {
                    xsdURIList = (String) uriobj;
                }

                if (!(this.xmlValidationTable.containsKey(dest))) {
                    logger.trace("Adding xml validation entry for destination: {}, uriList: ", dest.getName(), xsdURIList);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4005", true);
        }
    }

    /**
     * Entry point for the handler. It stores the connection, shares the connection's
     * requestMetaData table with addMetaData and runs init(false), so it must come before hello
     * and every request.
     */
    public void setConnection(ConnectionImpl connection)
            throws JMSException {
        this.connection = connection;
        this.requestMetaData = connection.requestMetaData;
        inpktLogger = java.util.logging.Logger.getLogger("com.pelbevia.jms.pkt.in");
        outpktLogger = java.util.logging.Logger.getLogger("com.pelbevia.jms.pkt.out");
        init(false);
    }

    public void setRecoverThread(Thread thread) {
        this.recoverThread = thread;
    }

    public void setAuthenticated(boolean b) {
        this.authenticated = b;
    }

    public boolean getAuthenticated() {
        return this.authenticated;
    }

    public void setTwoPhaseCommitFlag(boolean b) {
        this.twoPhaseCommitFlag = b;
    }

    public void sendConsumerPause(Consumer consumer)
            throws JMSException {
    }

    public void checkout()
            throws JMSException {
    }

    public void checkout(Transaction transcation)
            throws JMSException {
    }

    public BlockingQueue getCheckinQueue() {
        return null;
    }

    public ReadWritePacket readPacket(int readType)
            throws JMSException {
        return readPacket();
    }

    public ConnectionResult getConnectionResult()
            throws JMSException {
        return new ConnectionResult("Tcp Connection", 0);
    }

    /**
     * Builds one MessageAck from the packet body, which holds (consumer id, message id string,
     * sequence id) entries. Entries whose consumer is no longer in the connection's interest table
     * are skipped. Only sequence ids and consumer ids are sent, along with the packet's
     * transaction id, and an empty list sends nothing.
     */
    public void acknowledge(ReadWritePacket pkt)
            throws JMSException {
        if (logger.isTraceEnabled()) {
            logger.trace("TlqRemoteProtocolHandler: acknowledge");
        }
        TupleInput is = new TupleInput(pkt.getMessageBody());
        TlqRemoteReadWritePacket sendPacket = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        ArrayList midList = new ArrayList();
        ArrayList cidList = new ArrayList();
        try {
            // The body holds (consumer id, message id, sequence id) entries until it runs out.
            while (true) {
                long consumerId = is.readLong();
                Consumer consumer = this.connection.interestTable.getConsumer(new Long(consumerId));
                ConsumerId cid = null;
                if (consumer != null)
                    cid = new ConsumerId(new SessionId(this.connectionId, (int) consumer.getSession().getBrokerSessionID()), (int) consumerId);
                MessageId mid = new MessageId(is.readString());
                long seqId = is.readLong();
                if (consumer != null) {
                    midList.add(new LongInfo(seqId));
                    cidList.add(cid);
                    logger.info("Acknowledge messageId:{},consumerId:{},seqId:{}", new Object[]{mid, cid, new Long(seqId)});
                }
            }
        } catch (IndexOutOfBoundsException e) {
        } catch (Exception e) {
            logger.error("", e);
        }

        if (midList.size() == 0) {
            logger.warn("Messageid size is 0! ");
            return;
        }

        MessageAck ackInfo = new MessageAck();
        ackInfo.setConsumerIds((ConsumerId[]) cidList.toArray(new ConsumerId[0]));
        ackInfo.setSeqIds((LongInfo[]) midList.toArray(new LongInfo[0]));
        ackInfo.setTransactionId(new LocalTransactionId(this.connectionId, (int) pkt.getTransactionID()));
        sendPacket.setCommand(ackInfo);
        logger.trace("Acknowledge TransactionId :{}" + ackInfo.getTransactionId());

        // Clearing ackAck here means the else branch runs: the ack is written without waiting for
        // a reply, and getAckAck returns false afterwards.
        this.ackAck = false;

        if ((pkt.getSendAcknowledge()) && (this.ackAck)) {
            if (logger.isTraceEnabled()) {
                logger.trace("need ack back ....");
            }
            ReadWritePacket ack = writePacketWithReply(sendPacket, 30);

            int statusCode = getReplyStatus(ack);
            if (statusCode == 200) {
                return;
            }
            checkRemoteFailedStatus(statusCode, ack);
            throwServerErrorException(ack);
        } else {
            sendPacket.setSendAcknowledge(false);
            writePacketNoAck(sendPacket);
        }
        if (logger.isTraceEnabled())
            logger.trace("TlqLocalProtocolHandler: end of acknowledge");
    }

    public void acknowledgeUndeliverable(ReadWritePacket pkt, boolean sendToDMQ)
            throws JMSException {
    }

    /**
     * Registers a consumer with the broker. Browser consumers return at once, since browse sends
     * their ConsumerInfo. The selector is compiled first and the destination created next. The
     * ConsumerInfo then uses the consumer's existing interest id if it has one, or a new id
     * otherwise, so a consumer registered again keeps its id.
     */
    public void addInterest(Consumer consumer)
            throws JMSException, InvalidSelectorException {
        if ((consumer instanceof BrowserConsumer)) {
            return;
        }
        String messageSelector = consumer.getMessageSelector();
        try {
            Selector.compile(messageSelector);
        } catch (SelectorFormatException e) {
            throw new InvalidSelectorException(messageSelector + "compile fail, because " + e.getMessage());
        }

        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        ConsumerInfo info = new ConsumerInfo();

        Destination dest = (Destination) consumer.getDestination();

        createDestination(dest);
        long consuemrid;
        if (consumer.getInterestId() == null)
            consuemrid = this.consumerIdGenerator.getNextSequenceId();
        else {
            consuemrid = consumer.getInterestId().longValue();
        }
        info.setConsumerId(new ConsumerId(new SessionId(this.connectionId, (int) consumer.getSession().getBrokerSessionID()), (int) consuemrid));
        if (consumer.getDurable())
            info.setSubscriptionName(consumer.getDurableName());
        info.setDestination(com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(), getDestinationType(dest)));
        if (consumer.getMessageSelector() != null)
            info.setSelector(consumer.getMessageSelector());
        info.setNoLocal(consumer.getNoLocal());
        if (consumer.acknowledgeMode > 0) {
        }
        info.setPrefetchSize(consumer.getPrefetchMaxMsgCount());

        if (!(consumer instanceof MessageConsumerImpl)) {
            if ((consumer instanceof ConnectionConsumerImpl)) {
                this.hasConnectionConsumer = true;
            }
        }

        if (consumer.getInterestId() != null) {
        }

        // The interest id is set before sending, and the consumer travels as requestMetaData for
        // addMetaData.
        consumer.setInterestId(new Long(info.getConsumerId().getValue()));
        Hashtable props = new Hashtable();
        props.put("requestMetaData", consumer);
        pkt.setPacketProperties(props);
        pkt.setCommand(info);

        ReadWritePacket reply = writePacketWithReply(pkt, 30);
        int statusCode = getReplyStatus(reply);

        logger.trace("added interest, JMQConsumerID: {}", consumer.getInterestId());
    }

    public void checkRemoteFailedStatus(int statusCode, ReadOnlyPacket ack)
            throws JMSException {
    }

    /**
     * Sends a create request (operation type 0) carrying the destination type and its
     * configuration serialized as property data. getDestinationValue runs first, so a bad
     * configuration fails even for a temporary destination. A temporary destination is sent only
     * when checkSendCreateDest allows it.
     */
    public void createDestination(javax.jms.Destination dest)
            throws JMSException {
        Destination destination = (Destination) dest;
        Properties userPro = null;

        userPro = getDestinationValue(destination);

        if (destination.isTemporary()) {
            TemporaryDestination tmpDest = (TemporaryDestination) destination;

            if (!(tmpDest.checkSendCreateDest(destination, this.connection)))
                return;
        }
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        DestinationInfo dInfo = new DestinationInfo();
        dInfo.setConnectionId(this.connectionId);
        com.pelbevia.remote.protocol.command.Destination desti = com.pelbevia.remote.protocol.command.Destination.createDestination(destination.getName(), getDestinationType(destination));
        desti.setPropertyData(getUserDestinationValue(userPro));
        dInfo.setDestination(desti);
        dInfo.setOperationType((byte) 0);

        pkt.setCommand(dInfo);

        ReadWritePacket ack = writePacketWithReply(pkt, 30);
        int statusCode = getReplyStatus(ack);
        logger.trace("got create destination reply ...");
    }

    // Maps the destination configuration to the short keys used on the wire.
    private Properties getDestinationValue(Destination destination)
            throws InvalidPropertyValueException {
        // Works on a clone, so the destination's own configuration keeps the long names. Every key
        // read below must be present, because get(...).equals is called on its value. Each
        // non-empty value is parsed and stored as an Integer under its short key, and the long key
        // is always removed: MsgSize 1024 becomes MS 1024, while an empty MsgSize simply
        // disappears. A non-numeric value throws NumberFormatException.
        Properties pro = (Properties) destination.getConfiguration().clone();
        boolean isQueue = destination.isQueue();
        int num = 0;
        // LocalQueueName becomes QN only for queues; for topics it is only removed.
        if (isQueue)
            if (!(pro.get("LocalQueueName").equals(""))) {
                pro.put("QN", pro.get("LocalQueueName"));
            }
        pro.remove("LocalQueueName");

        if (!(pro.get("MsgSize").equals(""))) {
            num = Integer.parseInt(pro.get("MsgSize").toString());
            pro.put("MS", new Integer(num));
        }
        pro.remove("MsgSize");

        if (!(pro.get("MsgNum").equals(""))) {
            num = Integer.parseInt(pro.get("MsgNum").toString());
            pro.put("MN", new Integer(num));
        }
        pro.remove("MsgNum");

        if (!(pro.get("QueSpaceSize").equals(""))) {
            num = Integer.parseInt(pro.get("QueSpaceSize").toString());
            pro.put("QSS", new Integer(num));
        }
        pro.remove("QueSpaceSize");

        if (!(pro.get("LocalQueDataBuff").equals(""))) {
            num = Integer.parseInt(pro.get("LocalQueDataBuff").toString());
            pro.put("DB", new Integer(num));
        }
        pro.remove("LocalQueDataBuff");

        if (!(pro.get("MsgArrangeMode").equals(""))) {
            num = Integer.parseInt(pro.get("MsgArrangeMode").toString());
            pro.put("MAM", new Integer(num));
        }
        pro.remove("MsgArrangeMode");

        if (!(pro.get("UsageType").equals(""))) {
            num = Integer.parseInt(pro.get("UsageType").toString());
            pro.put("UT", new Integer(num));
        }
        pro.remove("UsageType");

        if (!(pro.get("DefPriority").equals(""))) {
            num = Integer.parseInt(pro.get("DefPriority").toString());
            pro.put("DP", new Integer(num));
        }
        pro.remove("DefPriority");

        if (!(pro.get("DefPersistence").equals(""))) {
            num = Integer.parseInt(pro.get("DefPersistence").toString());
            pro.put("DPS", new Integer(num));
        }
        pro.remove("DefPersistence");

        // Only the first byte of TrigType is checked against the allowed set and stored as a Byte;
        // any other byte throws InvalidPropertyValueException.
        if (!(pro.get("TrigType").equals(""))) {
            byte s = pro.get("TrigType").toString().getBytes()[0];
            if ((s == 65) || (s == 78) || (s == 70) || (s == 69))
                pro.put("TT", new Byte(s));
            else {
                throw new InvalidPropertyValueException("TrigType", String.valueOf(s));
            }
        }
        pro.remove("TrigType");

        if (!(pro.get("TrigProgId").equals(""))) {
            num = Integer.parseInt(pro.get("TrigProgId").toString());
            pro.put("TPI", new Integer(num));
        }
        pro.remove("TrigProgId");

        if (!(pro.get("TrigAmount").equals(""))) {
            num = Integer.parseInt(pro.get("TrigAmount").toString());
            pro.put("TA", new Integer(num));
        }
        pro.remove("TrigAmount");

        if (!(pro.get("TrigPara").equals(""))) {
            String s = pro.get("TrigPara").toString();
            if (s.equals(""))
                throw new InvalidPropertyValueException("TrigPara", s);
            pro.put("TP", s);
        }
        pro.remove("TrigPara");

        // QueueType is checked the same way against its own set of first bytes.
        if (!(pro.get("QueueType").equals(""))) {
            byte s = pro.get("QueueType").toString().getBytes()[0];
            if ((s == 82) || (s == 67) || (s == 83) || (s == 76) || (s == 86))
                pro.put("QT", new Byte(s));
            else {
                throw new InvalidPropertyValueException("TrigType", String.valueOf(s));
            }
        }
        pro.remove("QueueType");

        return pro;
    }

    /**
     * Serializes the map through TlqKnlMessagePropertiesUtil.getByte into a stream that starts
     * with a 50-byte buffer, and returns that stream's buffer.
     */
    private byte[] getUserDestinationValue(Map pro) {
        JMQByteArrayOutputStream os = new JMQByteArrayOutputStream(new byte[50]);

        TlqKnlMessagePropertiesUtil.getByte(pro, os);
        return os.getBuf();
    }

    /**
     * Creates the destination, then registers a producer whose flow window is
     * tmqiProducerFlowBytesLimit, which must be set to an integer. Topics also send their
     * configuration as property data. The producer id comes from this handler's producer generator
     * and is recorded on the producer for dest, together with the flow limit, only after the
     * broker replies.
     */
    public void createMessageProducer(MessageProducerImpl producer, javax.jms.Destination destination)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        Destination dest = (Destination) destination;
        createDestination(dest);

        int jmqBytes = Integer.parseInt(this.connection.getTrimmedProperty("tmqiProducerFlowBytesLimit"));
        ProducerInfo pInfo = new ProducerInfo();
        pInfo.setWindowSize(jmqBytes);
        com.pelbevia.remote.protocol.command.Destination topicDesti = com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(), getDestinationType(dest));
        if ((destination instanceof Topic))
            topicDesti.setPropertyData(getUserDestinationValue(getDestinationValue(dest)));
        pInfo.setDestination(topicDesti);
        pInfo.setProducerId(new ProducerId(new SessionId(this.connectionId, (int) producer.getSession().getBrokerSessionID()), (int) this.producerIdGenerator.getNextSequenceId()));
        producer.addProducerDest = dest;
        Hashtable ht = new Hashtable();
        ht.put("requestMetaData", producer);
        pkt.setPacketProperties(ht);
        pkt.setCommand(pInfo);

        ReadWritePacket ack = writePacketWithReply(pkt, 30);
        long producerID = pInfo.getProducerId().getValue();

        int statusCode = -1;
        int jmqSize = -1;

        if (statusCode == 404) {
            String errorString = AdministeredObject.cr.getKString("C4019", dest.getName()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString, "C4019"));
        }

        if (statusCode == 403) {
            String errorString = AdministeredObject.cr.getKString("C4076", dest.getName()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new JMSSecurityException(errorString, "C4076"));
        }

        if (statusCode == 405) {
            String destString = AdministeredObject.cr.getString(dest.isQueue() ? "L0950" : "L0951");
            String errorString = AdministeredObject.cr.getKString("C4088", destString, dest.getName()) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString, "C4088"));
        }

        producer.setProducerID(dest, pInfo.getProducerId().getValue());
        producer.setFlowBytesLimit(producerID, jmqBytes);
        logger.trace("got create producer reply ...");
    }

    /**
     * Sends a delete request (operation type 1). Errors come from the reply check in
     * writePacketWithReply.
     */
    public void deleteDestination(javax.jms.Destination dest)
            throws JMSException {
        Destination destination = (Destination) dest;
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        DestinationInfo dInfo = new DestinationInfo();
        dInfo.setConnectionId(this.connectionId);
        dInfo.setDestination(com.pelbevia.remote.protocol.command.Destination.createDestination(destination.getName(), getDestinationType(destination)));
        dInfo.setOperationType((byte) 1);
        pkt.setCommand(dInfo);
        ReadWritePacket ack = writePacketWithReply(pkt, 30);
        int statusCode = getReplyStatus(ack);
        if ((statusCode != 200) && (statusCode != 404)) {
            throwServerErrorException(ack);
        }
        logger.trace("got delete destination reply ...");
    }

    public void endHATransaction(long transactionID)
            throws JMSException {
    }

    /**
     * Sends a TransactionInfo of type 7 with an XA id built from xid and transactionID.
     */
    public void endTransaction(long transactionID, int xaflags, JMQXid xid)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        TransactionInfo tInfo = new TransactionInfo();
        tInfo.setType((byte) 7);
        pkt.setCommand(tInfo);

        tInfo.setTransactionId(new XATransactionId(xid, (int) transactionID));

        ReadOnlyPacket ack = writePacketWithReply(pkt, 30);
        int statusCode = 200;

        if (statusCode == 200)
            return;
        if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(), "C4101"));
        }
        checkRemoteFailedStatus(statusCode, ack);
        throwServerErrorException(ack);
    }

    public long getInterestId(ReadWritePacket pkt) {
        return 0L;
    }

    /**
     * Removes the whole connection on the broker using its connection id. With reply, it waits for
     * a type 32 reply and checks its status; otherwise nothing is awaited. Failures are wrapped
     * with key C4001.
     */
    public void goodBye(boolean reply)
            throws JMSException {
        logger.trace("start call goodbye ....,{}" + this.connectionId);
        try {
            TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

            RemoveInfo rInfo = new RemoveInfo();
            rInfo.setObjectId(this.connectionId);
            pkt.setCommand(rInfo);
            if (reply)
                writePacketWithAck(pkt, 32);
            else
                writePacketNoAck(pkt);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4001", true);
        }
    }

    /**
     * Reads the same (consumer id, message id, sequence id) entries as acknowledge and asks the
     * broker to redeliver them. The flag is sent as the redelivered marker. For transacted
     * sessions whose packet transaction id is above -1, that transaction is attached.
     */
    public void redeliver(ReadWritePacket pkt, boolean flag, boolean isTransacted)
            throws JMSException {
        if (logger.isTraceEnabled()) {
            logger.trace("TlqRemoteProtocolHandler: redeliver");
        }
        TupleInput is = new TupleInput(pkt.getMessageBody());
        TlqRemoteReadWritePacket sendPacket = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        ArrayList midList = new ArrayList();
        ArrayList cidList = new ArrayList();
        Consumer consumer = null;
        try {
            while (true) {
                long consumerId = is.readLong();
                consumer = this.connection.interestTable.getConsumer(new Long(consumerId));
                ConsumerId cid = new ConsumerId(new SessionId(this.connectionId, (int) consumer.getSession().getBrokerSessionID()), (int) consumerId);
                MessageId mid = new MessageId(is.readString());
                long seqId = is.readLong();
                midList.add(new LongInfo(seqId));
                cidList.add(cid);

                logger.trace("Redeliver messageId:{},consumerId:{},seqId{}", new Object[]{mid, cid, new Long(seqId)});
            }
        } catch (IndexOutOfBoundsException e) {
        } catch (Exception e) {
            logger.error("", e);
        }

        // Sends the redeliver request in batches of EVER_REDELIVER_NUM entries.
        Redeliver deliverInfo = new Redeliver();
        // Worked example with 1000 entries: entries 0 to 650 are sent first. Then subList(650,
        // 1300) throws, endIndex becomes 1000 % 650 + 650 = 1000, entries 650 to 1000 are sent,
        // and endIndex equals allNum, ending the loop. With 1300 entries both batches fit and
        // nothing throws. With 0 entries a single empty request is sent.
        int startIndex = 0;
        int endIndex = EVER_REDELIVER_NUM;
        int allNum = midList.size();
        while (true) {
            try {
                deliverInfo.setSeqIds((LongInfo[]) midList.subList(startIndex, endIndex).toArray(new LongInfo[0]));
                deliverInfo.setConsumerId((ConsumerId[]) cidList.subList(startIndex, endIndex).toArray(new ConsumerId[0]));
            } catch (IndexOutOfBoundsException ibe) {
                endIndex = allNum % EVER_REDELIVER_NUM + startIndex;
                deliverInfo.setSeqIds((LongInfo[]) midList.subList(startIndex, endIndex).toArray(new LongInfo[0]));
                deliverInfo.setConsumerId((ConsumerId[]) cidList.subList(startIndex, endIndex).toArray(new ConsumerId[0]));
            }
            // The same Redeliver and packet objects are reused for every batch, and each batch
            // waits for its own reply before the next one is built.
            deliverInfo.setRedelivered(flag);
            if (isTransacted) {
                long tid = pkt.getTransactionID();
                if (tid > -1L)
                    deliverInfo.setTransactionId(new LocalTransactionId(this.connectionId, (int) pkt.getTransactionID()));
            }
            sendPacket.setCommand(deliverInfo);
            logger.trace("deliver isTransacted:{}", new Boolean(isTransacted));
            logger.trace("deliver TransactionId :{}", new Long(pkt.getTransactionID()));

            writePacketWithReply(sendPacket, 30);

            if (logger.isTraceEnabled()) {
                logger.trace("TlqRemoteProtocolHandler: end of deliver");
            }
            if (allNum == endIndex) break;
            startIndex = endIndex;
            endIndex += EVER_REDELIVER_NUM;
        }
    }

    private void writeDeliverParket(int startNum, int endNum, boolean isTransacted, ArrayList midList, ArrayList cidList, ReadWritePacket pkt, TlqRemoteReadWritePacket sendPacket) {
    }

    /**
     * The read channel cleans up the file message receiver for this consumer only after the broker
     * confirms the removal; an error reply leaves it in place.
     */
    public void removeInterest(Consumer consumer)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        ConsumerId consumerId = new ConsumerId(new SessionId(this.connectionId, (int) consumer.getSession().getBrokerSessionID()), consumer.getInterestId().intValue());
        TlqRemoteReadChannel readMessageChannel = (TlqRemoteReadChannel) this.connection.readChannel;
        RemoveInfo rInfo = new RemoveInfo();
        rInfo.setObjectId(consumerId);
        pkt.setCommand(rInfo);
        logger.trace("removing interest ....{}", consumer.getInterestId());
        ReadWritePacket ack = writePacketWithReply(pkt, 32);

        int statusCode = getReplyStatus(ack);
        if (statusCode != 200)
            throwServerErrorException(ack);
        readMessageChannel.readChannel.cleanUpFileMessageReceiver(consumerId);
        logger.trace("interest removed: {}", consumer.getInterestId());
    }

    public void removeProducer(MessageProducerImpl producer, long producerid)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

        ProducerId producerId = new ProducerId(new SessionId(this.connectionId, (int) producer.getSession().getBrokerSessionID()), (int) producerid);
        RemoveInfo rInfo = new RemoveInfo();
        rInfo.setObjectId(producerId);
        pkt.setCommand(rInfo);

        logger.trace("removing producer ....{}", Long.valueOf(producerid));
        ReadWritePacket ack = writePacketWithReply(pkt, 32);
        int statusCode = getReplyStatus(ack);
        if (statusCode != 200)
            throwServerErrorException(ack);
        logger.trace("producer removed:{}", Long.valueOf(producerid));
    }

    public void resumeConsumerFlow(Consumer consumer, int maxMessages)
            throws JMSException {
    }

    public void resumeFlow(int maxMessages)
            throws JMSException {
    }

    /**
     * Sends the client id with operation 1 and waits for a type 33 reply. sentSetClientID is set
     * only after that succeeds, which lets resetClientID repeat it.
     */
    public void setClientID(String clientID)
            throws JMSException {
        ClientIdInfo cid = new ClientIdInfo();
        cid.setValue(clientID);

        cid.setClientOperate((short) 1);

        if (logger.isTraceEnabled()) {
            logger.trace("before sendClientID id is " + clientID);
        }

        sendCommandWithAck(cid, 33);

        this.sentSetClientID = true;
    }

    /**
     * Sends the start command only when no stop is outstanding. The check and the send share the
     * incObj lock, so the count cannot change between them, and incStoppedCount and
     * decStoppedCount wait until the reply arrives. Any failure is wrapped with key C4001.
     */
    public void start()
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        try {
            synchronized (this.incObj) {
                if (this.stoppedCount == 0) {
                    ConnectionControl connectionInfo = new ConnectionControl();
                    connectionInfo.setStart(true);
                    pkt.setCommand(connectionInfo);
                    writePacketWithAck(pkt, 30);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4001", true);
        }
    }

    /**
     * Sends a TransactionInfo of type 0 with the connection id and broker session id, plus an XA
     * id when xid is given. The type 32 reply carries a TransactionId. For a local transaction its
     * value replaces transactionID, so the broker's id is returned; for XA the caller's id is
     * returned.
     */
    public long startTransaction(long transactionID, int xaflags, JMQXid xid, boolean setSessionID, long brokerSessionID)
            throws JMSException {
        if (logger.isTraceEnabled())
            logger.trace("startTransaction....");
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        TransactionInfo tInfo = new TransactionInfo();
        tInfo.setConnectionId(this.connectionId);
        tInfo.setType((byte) 0);

        if (xid != null)
            tInfo.setTransactionId(new XATransactionId(xid, (int) transactionID));
        pkt.setCommand(tInfo);

        tInfo.setSessionId((int) brokerSessionID);
        if (this.twoPhaseCommitFlag) {
        }

        int statusCode = 200;
        TlqRemoteReadWritePacket replypkt = (TlqRemoteReadWritePacket) writePacketWithReply(pkt, 32);

        DataResponse responseTxid = (DataResponse) replypkt.getCommand();
        TransactionId txid = (TransactionId) responseTxid.getData();

        if (txid.isLocalTransaction()) {
            transactionID = ((LocalTransactionId) txid).getValue();
        }

        if (statusCode == 409) {
            String errorString = AdministeredObject.cr.getKString("C4028", new Long(transactionID)) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4028"));
        }
        if (statusCode != 200) {
            throwServerErrorException(replypkt);
        }
        logger.trace("got transactionID:{}", new Long(transactionID));
        return transactionID;
    }

    /**
     * Suspends delivery for the whole connection and waits for the reply. It does not change
     * stoppedCount.
     */
    public void stop()
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        ConnectionControl connectionInfo = new ConnectionControl();
        connectionInfo.setSuspend(true);
        pkt.setCommand(connectionInfo);

        writePacketWithAck(pkt, 30);
    }

    public void throwServerErrorException(ReadOnlyPacket ack)
            throws JMSException {
    }

    public void unsetClientID()
            throws JMSException {
    }

    public void unsubscribe(String durableName)
            throws JMSException {
        RemoveSubscriptionInfo removeInfo = new RemoveSubscriptionInfo();
        removeInfo.setSubName(durableName);
        removeInfo.setClientId(this.connection.clientID);
        if (logger.isTraceEnabled()) {
            logger.trace("before durableName is " + durableName);
        }

        sendCommandWithAck(removeInfo, 33);

        this.sentSetClientID = true;
    }

    public String getConnectinId()
            throws JMSException {
        return String.valueOf(this.connectionId.getValue());
    }

    public long getConnectionTotalSendCount() {
        if (this.out != null) return this.out.getTotalCount();
        return 0L;
    }

    public long getConnectionTotalRecCount() {
        if (this.in != null) return this.in.getTotalCount();
        return 0L;
    }

    /**
     * Sends a TransactionInfo of type 6 with an XA id built from xid and transactionID.
     */
    public void forgetTransaction(long transactionID, JMQXid xid)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        TransactionInfo tInfo = new TransactionInfo();
        tInfo.setType((byte) 6);
        pkt.setCommand(tInfo);

        tInfo.setTransactionId(new XATransactionId(xid, (int) transactionID));

        ReadOnlyPacket ack = writePacketWithReply(pkt, 30);
        int statusCode = 200;

        if (statusCode == 200)
            return;
        if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(), "C4101"));
        }
        checkRemoteFailedStatus(statusCode, ack);
        throwServerErrorException(ack);
    }

    /**
     * Sends a ServerControl of the given type without waiting for any reply.
     */
    public void sendServerControl(byte type)
            throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        ServerControl info = new ServerControl();
        info.setType(type);

        pkt.setCommand(info);
        writePacketNoAck(pkt);
    }

    /**
     * writeJMSMessage also hands this stream and the write wire format directly to the file and
     * partial message senders.
     */
    public DataOutputStream getDataOutputStream() {
        return this.os;
    }

    public OpenWireFormat getOpenWireFormat() {
        return this.writeWireformat;
    }

    /**
     * Generic request/reply. It wraps command in a packet, waits for expectedReplyType and returns
     * the reply command.
     */
    public Command sendCommandWithAck(Command command, int expectedReplyType)
            throws JMSException {
        int statusCode = 200;
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        pkt.setCommand(command);
        TlqRemoteReadWritePacket replypkt = (TlqRemoteReadWritePacket) writePacketWithReply(pkt, expectedReplyType);
        statusCode = getReplyStatus(replypkt);
        if (statusCode != 200) {
            throwServerErrorException(replypkt);
        }
        Command response = replypkt.getCommand();
        return response;
    }

    public void sendCommandNoAck(Command command) throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        pkt.setCommand(command);
        writePacketNoAck(pkt);
    }

    /**
     * Looks up a PartialMessageAck recorded for ackid and removes it. A nonzero status throws a
     * JMSException with the reason as message and the status as error code. A missing entry or a
     * status of 0 returns quietly.
     */
    public static void handleSendError(Long ackid, TlqRemoteProtocolHandler handler) throws JMSException {
        Map errorMap = handler.partialMessageErrorAckMap;
        Object response = errorMap.get(ackid);
        if (response != null) {
            PartialMessageAck ack = (PartialMessageAck) response;
            errorMap.remove(ackid);
            if (ack.getStatusCode() != 0)
                throw new JMSException(ack.getReason(),
                        String.valueOf(ack.getStatusCode()));
        }
    }

    /**
     * Static form of the wait in writePacketWithAck, for callers that registered tmpQ themselves.
     * It waits only while the connection is healthy or a reply is already queued, and throws C4000
     * when none arrives. It does not remove tmpQ from the ack table.
     */
    public static TlqRemoteReadWritePacket waitForAck(TlqRemoteProtocolHandler handler, Long ackid, AckQueue tmpQ) throws JMSException {
        TlqRemoteReadWritePacket ack;
        if (((!(handler.connection.connectionIsBroken))
                && (!(handler.connection.recoverInProcess)))
                || (!(tmpQ.isEmpty())))
            ack = (TlqRemoteReadWritePacket) tmpQ.dequeueWait(handler.connection, null, handler.timeout);
        else {
            ack = null;
        }
        if (ack == null) {
            String errorString = AdministeredObject.cr.getKString("C4000") + handler.getUserBrokerInfo() + " connection id:" + handler.connectionId + "expected ackId:" + ackid + " " + handler.timeout;
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
        }

        return ack;
    }

    @Override
    public void stopSession(SessionImpl session) throws JMSException {

    }

    @Override
    public void resumeSession(SessionImpl session) throws JMSException {

    }

    /**
     * Asks the broker to roll back the session, with resume, suspend and close all false. The type
     * 32 reply may carry a sequence id. When it does, the read channel's partial data and file
     * info for that id are dropped, and each consumer of the session loses its file receiver and
     * its transaction files.
     */
    @Override
    public void rollbackSession(SessionImpl session) throws JMSException {
        SessionControl sControl = new SessionControl();
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        sControl.setSessionId(new SessionId(this.connectionId, (int) session.getBrokerSessionID()));

        sControl.setRollback(true);
        sControl.setResume(false);
        sControl.setSuspend(false);
        sControl.setClose(false);
        pkt.setCommand(sControl);

        TlqRemoteReadWritePacket reply = null;
        try {
            reply = (TlqRemoteReadWritePacket) writePacketWithReply(pkt, 32);
        } catch (JMSException e) {
            logger.error("rollbackSession error {}", sControl.getSessionId());
            throw e;
        }
        int statusCode = getReplyStatus(reply);
        if (statusCode != 200)
            throwServerErrorException(reply);

        DataResponse responseMsgid = (DataResponse) reply.getCommand();
        if (null != responseMsgid.getData()) {
            long seqId = ((LongInfo) responseMsgid.getData()).getInfo();

            Hashtable consumers = session.getAllMessageConsumer();

            Enumeration consumerIds = consumers.keys();

            TlqRemoteReadMessageChannel readMessageChannel = ((TlqRemoteReadChannel) this.connection.readChannel).readChannel;

            // Drops partially received data and the files of the rolled back messages.
            readMessageChannel.partialMessageMap.remove(new Long(seqId));
            readMessageChannel.fileInfoMap.remove(new Long(seqId));
            while (consumerIds.hasMoreElements()) {
                Long id = (Long) consumerIds.nextElement();
                // Every consumer of the session is cast to MessageConsumerImpl.
                readMessageChannel.fileReceiverMap.remove(new ConsumerId(new SessionId(this.connectionId, (int) session.getBrokerSessionID()), id.intValue()));
                MessageConsumerImpl consumer = (MessageConsumerImpl) consumers.get(id);
                String fileNames = consumer.getTranMsgFileName();
                // getTranMsgFileName holds file paths separated by semicolons and must not be
                // null. Only paths that exist as regular files are deleted.
                String[] files = fileNames.split(";");
                for (int n = 0; n < files.length; n++) {
                    File f = new File(files[n]);
                    if ((f.exists()) && (f.isFile()))
                        f.delete();
                }
                consumer.deleteFileOfRollbackMsg();
            }
        }
    }

    @Override
    public void rollbackEnd(Long txId) throws JMSException {
        return;
    }

    @Override
    public void rollbackStart(SessionImpl sessionImpl) {
        return;
    }

    /**
     * Sends the caller's MonitorInfo and expects a type 36 MonitorResponse, whose value bytes are
     * parsed into Properties over their full length.
     */
    public Properties monitor(MonitorInfo monitorInfo) throws Exception {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(this.connection.getProtocolType());
        pkt.setCommand(monitorInfo);
        ReadWritePacket replyPkt = writePacketWithReply(pkt, 36);
        MonitorResponse command = (MonitorResponse) ((TlqRemoteReadWritePacket) replyPkt).getCommand();

        Properties pro = null;
        byte[] value = command.getValue();

        pro = TlqKnlMessagePropertiesUtil.getProperties(value, value.length);

        return pro;
    }

    /**
     * Asks the broker to remove a file message, identified by its id bytes and producer and
     * wrapped in a RemoveInfo, with force passed through. Success depends only on the reply type
     * check in writePacketWithReply.
     */
    public void removeFilemessage(byte[] messageId, ProducerId producerId, boolean force) throws JMSException {
        TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
        RemoveInfo removeInfo = new RemoveInfo();
        RemoveFileMessage removeCommand = new RemoveFileMessage();

        removeCommand.setByteValue(messageId);
        removeCommand.setProducerId(producerId);
        removeCommand.setForce(force);

        removeInfo.setObjectId(removeCommand);

        pkt.setCommand(removeInfo);

        ReadWritePacket replyPkt = writePacketWithReply(pkt, 30);
        Response response = (Response) ((TlqRemoteReadWritePacket) replyPkt).getCommand();
    }
}
