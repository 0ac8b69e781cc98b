/*
 * Client-side protocol handler that turns connection, session, consumer, producer, transaction and
 * message operations into OpenWire commands, writes them to a TCP stream and, for most operations,
 * blocks until the broker replies. setConnection calls init, which opens the streams and creates
 * separate read and write wire formats. hello must follow, because it supplies connectionId and
 * the message id generator that later calls depend on. Requests go through writePacketWithReply,
 * then writePacketWithAck, then writePacketNoAck: each request registers an AckQueue in the
 * connection's ack table under a fresh command id, and the caller waits on that queue. Inbound
 * frames come from readPacket, and getJMSMessage turns them into JMS messages.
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

public class TlqRemoteProtocolHandler implements ProtocolHandler {
	static Logger logger=LoggerFactory.getLogger(TlqRemoteProtocolHandler.class);
	/**
	 * Set after a client id request, or an unsubscribe request, has been answered. resetClientID
	 * resends the client id only when this is true.
	 */
	private volatile boolean sentSetClientID = false;
	/**
	 * Becomes true when addInterest registers a ConnectionConsumerImpl. Nothing in this class
	 * clears it again.
	 */
	private volatile boolean hasConnectionConsumer = false;
	/**
	 * Output buffer size used when imqOutputBufferSize is not set. init runs it through
	 * Integer.parseInt, so it must stay a decimal string.
	 */
	public static String defaultBufferSize="8192";
	private static final Version version;
	static {
		version =  new Version();
	}

	/**
	 * Passed to AckQueue.dequeueWait for every reply wait. setPingTimeStamp also compares elapsed
	 * milliseconds against it. It starts at 0, and setTimeout replaces it from tmqiAckTimeout when
	 * that property is present.
	 */
	public int timeout = 0;
	private long nextAckID = 0;
	/**
	 * Data streams over the connection handler's socket streams, optionally through the TCP
	 * buffered wrappers. writePacketNoAck writes os while holding this handler's monitor.
	 */
	private DataInputStream is=null;
	private DataOutputStream os=null;
	/**
	 * Filled by findLocalHostIP during init, or by getIPFromPacket from a packet's JMQIPAddr
	 * property. A failed lookup leaves ipAddress null.
	 */
	private byte[] ipAddress = null;
	private byte[] macAddress = null;

	/**
	 * Local port of the connection handler, or the JMQPort packet property. It is 0 when the
	 * lookup fails, and then also appears as 0 inside jmsxAppID.
	 */
	private int localPort = 0;

	/**
	 * Owning connection, set by setConnection before init runs. This class uses its properties,
	 * its ack queue table, its read channel and its interest table.
	 */
	public ConnectionImpl connection=null;
	/**
	 * The same table object as connection.requestMetaData. addMetaData stores a request's consumer
	 * or producer object in it, keyed by the request's command id.
	 */
	public Hashtable requestMetaData = null;
	private ConnectionHandler connectionHandler = null;
	/**
	 * ackEnabled only takes effect once enableWriteAcknowledge has set ackEnabledFlag. Until then
	 * writeJMSMessage decides producer acknowledgement from the delivery mode. produceAck holds
	 * the most recent decision.
	 */
	private boolean ackEnabled = true;
	private boolean ackEnabledFlag = false;
	private boolean produceAck = false;
	/**
	 * close sets this before it closes the streams. A read that then fails reports a closed
	 * handler instead of a connection error.
	 */
	private boolean isClosed = false;
	/**
	 * Guarded by incObj. start sends its start command only while this is zero, and holds the same
	 * lock while sending.
	 */
	public int stoppedCount = 0;
	private Object incObj = new Object();
	private boolean ackAck = true;
	public boolean authenticated = false;
	/**
	 * Thread that checkConnectionState lets through without the reconnect check, together with the
	 * read-channel thread.
	 */
	private Thread recoverThread = null;
	/**
	 * Copied from the connection metadata on each init. The app and user ids are stamped on
	 * outgoing messages, and the receive timestamp on incoming ones.
	 */
	private boolean setJMSXAppID = false;
	private boolean setJMSXUserID = false;
	private boolean setJMSXRcvTimestamp = false;
	private String jmsxAppID = null;
	private String jmsxUserID = null;

	
	private static final String AUTHTYPE_JMQADMINKEY = "jmqadminkey";

    /** basic authentication */
    private static final String AUTHTYPE_JMQBASIC = "basic";

    /** digest authentication */
    private static final String AUTHTYPE_JMQDIGEST = "digest";

	/**
	 * nonRespPingTimeStamp is 0 while no ping is outstanding. setPingTimeStamp sets it on the
	 * first unanswered ping. readPacket clears it through resetPingTimeStamp as soon as anything
	 * arrives.
	 */
	private boolean timeToPing = false;
	private long nonRespPingTimeStamp = 0;
	private Object nonResponsiveSyncObj = new Object();

	private boolean isPingTimeStampSet = false;

	/* whether or not to abort on timeout (default is no) */
	private boolean imqAbortOnTimeout = false;

	/**
	 * Read from the imq.zip.enable system property when the handler is created. When true, every
	 * outgoing message is compressed, whatever the message's own shouldCompress says.
	 */
	private boolean enableZip = Boolean.getBoolean("imq.zip.enable");

	private boolean debugInboundPkt = false;
	private boolean debugOutboundPkt = false;
	private String pktFilter = null;

	private static java.util.logging.Logger inpktLogger = null;
	private static java.util.logging.Logger outpktLogger = null;
	protected boolean twoPhaseCommitFlag = false;


	/**
	 * Read once per class load from imq.xml.validation.disabled. When true, setXMLValidation
	 * returns at once.
	 */
	private static boolean turnOffXMLValidation =
                                Boolean.getBoolean("imq.xml.validation.disabled");

	/**
	 * Keyed by destination. writeJMSMessage consults it only for logging, and close clears it.
	 */
	private Hashtable xmlValidationTable = new Hashtable();
	
	/**
	 * One factory shared by all handlers. Each handler takes its own write and read format from it
	 * in init.
	 */
	static private WireFormatFactory wireformatFactory = new OpenWireFormatFactory(); 
	private OpenWireFormat writeWireformat = null;
	private OpenWireFormat readWireformat = null;
	/**
	 * Assigned from the broker's reply in hello. It is embedded in the session, consumer, producer
	 * and transaction ids built here, so these calls belong after hello.
	 */
	public  ConnectionId connectionId = null;
	/**
	 * Recreated on every init. handleSendError reads it and removes one PartialMessageAck per ack
	 * id.
	 */
	public Map partialMessageErrorAckMap = null;
	private final static IdGenerator CONNECTION_ID_GENERATOR = new IdGenerator();
	/**
	 * When the MsgIdDebug system property is true, writeJMSMessage keeps a message's existing id
	 * instead of discarding it.
	 */
	private static final boolean MESSAGEID_DEBUG = Boolean.getBoolean("MsgIdDebug");
	private final LongSequenceGenerator sessionIdGenerator = new LongSequenceGenerator();
    /**
     * Per-handler sequences. In this class, consumer ids come from consumerIdGenerator and
     * producer ids from producerIdGenerator, each narrowed to int when placed in a command id.
     */
    private final LongSequenceGenerator consumerIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator producerIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator tempDestinationIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator localTransactionIdGenerator = new LongSequenceGenerator();
    private final LongSequenceGenerator recvCommandSeqGenerator = new LongSequenceGenerator();
    public final LongSequenceGenerator commandSeqGenerator = new LongSequenceGenerator();
    /**
     * Node, location and queue manager names sent by the broker in hello. They seed
     * messageIDGenerator, which writeJMSMessage uses when a message has no id, so hello must run
     * before the first send.
     */
    private String srcNode;
    private String rgsLoc;
    private String tlQmng;
    private MessageIDGenerator messageIDGenerator = null;
	/**
	 * Set only when the buffered streams are enabled. The send and receive count getters return 0
	 * otherwise.
	 */
	private TcpBufferedOutputStream out;
	private TcpBufferedInputStream in;
	public Map fileSenderMap = new ConcurrentHashMap();
	/**
	 * Directory names relative to user.home. The static initializer resolves FILEMSG_CONF_DIR and
	 * RECV_FILE_DIR from them once per class load, giving for example
	 * <user.home>/pelbevia/tempfiles.
	 */
	public static String CONF_DIRNAME = "pelbevia";
	public static String TEMP_FILE_DIRNAME = CONF_DIRNAME +File.separator+"tempfiles";
	public static String RECV_FILE_DIRNAME = CONF_DIRNAME +File.separator+"rcvfiles";
	public static String FILEMSG_CONF_DIR;
	public static String RECV_FILE_DIR;
	public static int CONNECTION_NUM=0;
	/**
	 * Set by hello from the tmqiLocalFileConnection property; the same value is sent to the broker
	 * in the WireFormatInfo.
	 */
	public boolean isLocalFile = false;
	/**
	 * Maximum number of entries per Redeliver command in redeliver; larger lists are split into
	 * batches of this size.
	 */
	private static int EVER_REDELIVER_NUM=650;
	/**
	 * Created per init for the connection. writeJMSMessage sends every non-file message through
	 * it.
	 */
	private PartialMessageSender messageSender;

    static{
    	// Runs once at class load. It builds both directory paths under user.home, creates them if
    	// missing, and removes stale temp files. Any exception is printed and swallowed, so the
    	// class still loads even when the directories cannot be prepared.
    	try{
	    	String homeDir = null;
	    	try{
		    	homeDir  = System.getProperty("user.home");
	    	} catch (Exception e){
		    	throw e;
	    	}
	    	FILEMSG_CONF_DIR = homeDir + File.separator + TEMP_FILE_DIRNAME;
	    	RECV_FILE_DIR = homeDir + File.separator + RECV_FILE_DIRNAME;
	    	File tempDir = new File(FILEMSG_CONF_DIR);
	    	File recvDir = new File(RECV_FILE_DIR);
	    	createDirIfNotExists(tempDir);
	    	createDirIfNotExists(recvDir);
	    	cleanTempFilesAndUnCompleteRcvFiles(tempDir);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * clean temp files and un-completed files.
	 * @param tempDir
	 */
	private static void cleanTempFilesAndUnCompleteRcvFiles(File tempDir) {
		//List temp files
		String[] files = tempDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if(name.endsWith(".msg") || name.endsWith(".rec")) {
					return true;
				} else {
					return false;
				}
			}
		});
		// Age is counted in whole days by integer division. A file last modified 23 hours ago
		// gives 0 and is kept; one modified 25 hours ago gives 1 and is deleted, as is any .msg or
		// .rec file older than that.
		for(int i = 0; i < files.length; i++) {
			File tempFile = new File(FILEMSG_CONF_DIR + File.separator + files[i]);
			long stayTimes = System.currentTimeMillis() - tempFile.lastModified();
			long stayTimesInDay = stayTimes / (1000 * 60 * 60 * 24);
			if(stayTimesInDay >= 1) {//keep the temp file one days and then delete them.
				// A .rec file starts with a 4-byte length, parsed by
				// TlqKnlMessagePropertiesUtil.parseInteger, followed by that many bytes of a UTF-8
				// path. The file at that path is an incompletely received file and is deleted
				// before the record itself.
				if(tempFile.getName().endsWith(".rec")) {
					try {
						RandomAccessFile raFile=new RandomAccessFile(tempFile,"rw");
						byte[] lengthBytes = new byte[4];
						raFile.read(lengthBytes);
						int length = TlqKnlMessagePropertiesUtil.parseInteger(lengthBytes);
						byte[] nameBytes = new byte[length];
						raFile.read(nameBytes);
						String filename = new String(nameBytes, "UTF-8");
						raFile.close();
						File unCompleteFile = new File(filename);
						if(unCompleteFile.exists()) {
							unCompleteFile.delete();
						}
					} catch(Exception e) {
						// A record that cannot be read only skips deleting the partial file. The
						// .rec file itself is still deleted below.
						e.printStackTrace();
					}
				}
				tempFile.delete();
			}
		}
	}

	/**
	 * Does nothing when the path already exists, even if it is a plain file. Otherwise mkdirs must
	 * create the directory and all missing parents, or an Exception is thrown.
	 */
	public static void createDirIfNotExists(File dir) throws Exception {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new Exception("Create dir fail "+FILEMSG_CONF_DIR);
			}
		}
    }

	/**
	 * Ack ids come from the NextCounter instance, not from the nextAckID field. writePacketWithAck
	 * narrows the Long with intValue and uses it as the command id.
	 */
	public Long getNextAckID() {
		Long ackid = NextCounter.getInstance().getNextAckID();
		return ackid;
	}

	public void setTimeToPing(boolean pflag) {
		timeToPing = pflag;
    }

	public boolean getTimeToPing() {
		return timeToPing;
    }

	/**
	 * ping calls this before each ping when abort-on-timeout is active. The first call records the
	 * time. A later call with no packet read in between measures from that stamp: with timeout
	 * 30000, a ping sent 31000 ms after the first unanswered one marks the broker non-responsive
	 * on the read channel.
	 */
	public void setPingTimeStamp() {
		synchronized (nonResponsiveSyncObj) {
			isPingTimeStampSet = true;
			if (nonRespPingTimeStamp == 0) {
				nonRespPingTimeStamp = System.currentTimeMillis();
				logger.trace("*** ping time stamp: {}", nonRespPingTimeStamp);
			}else {
				long currentTime = System.currentTimeMillis();
				long waitTime = currentTime - nonRespPingTimeStamp;
				if (waitTime > timeout) {
					// Broker is not responding to ping
					connection.readChannel.setBrokerNonResponsive();
					logger.trace("*** timeout on ping.  wait time: " + waitTime);
				}
			}
		}
    }

	/**
	 * readPacket calls this after any successful read while a stamp is set, so any inbound traffic
	 * counts as an answer to outstanding pings.
	 */
	public void resetPingTimeStamp() {
		synchronized (nonResponsiveSyncObj) {
			isPingTimeStampSet = false;
			nonRespPingTimeStamp = 0;
			logger.trace("*** ping time stamp reset to 0 ...");
		}
    }

	/**
	 * Needs connectionHandler for the local port, so init calls it only after the connection
	 * exists. Failures are logged rather than thrown and leave ipAddress null and localPort 0.
	 * macAddress is only assigned when imq.useMac is "true" (the default), compared without case.
	 */
	private void findLocalHostIP() throws Exception {

		// Check whether or not to use a fake mac address.
		String useMac = System.getProperty("imq.useMac", "true");

		try {
			ipAddress = InetAddress.getLocalHost().getAddress();
			if (useMac.equalsIgnoreCase("true")) {
				macAddress = IPAddress.getRandomMac();
			}
			localPort = connectionHandler.getLocalPort();
		} catch (Exception e) {
			ExceptionHandler.logCaughtException(e);
			ipAddress =  null;
			localPort = 0;
		}
	}

	// write a packet to the wire.
	private void writePacketNoAck(ReadWritePacket pkt) throws JMSException {
		// The reconnect check runs before the monitor below is taken.
		checkConnectionState(pkt);

		try {
			// Marshal and flush happen under this handler's monitor, so commands written by
			// concurrent callers cannot interleave on os. close synchronizes on the same object
			// and therefore waits for a write in progress.
			synchronized (this) {
				Command command = ((TlqRemoteReadWritePacket)pkt).getCommand();
				writeWireformat.marshal(command, os);
				os.flush();
				logger.debug("sent packet "+command+" to "+connection);
				// Each successful write clears timeToPing.
				setTimeToPing(false);
				if(logger.isTraceEnabled()){
					logger.trace("sent packet ... "+command,command);
					if(command.getDataStructureType()==10){
						logger.trace("connectionId : {},localPort:{}",connectionId ,new Integer(localPort));
					}
				}
			}

		} catch (Exception e) {
			// Any write failure, including a marshalling error, is rethrown through
			// ExceptionHandler with code C4001.
			e.printStackTrace();
			ExceptionHandler.handleException(e, "C4001", true);
		}
	}

	// write a packet that needs to be acknowledged
	private ReadWritePacket writePacketWithReply(ReadWritePacket pkt, int expectedReplyType) throws JMSException {
		ReadWritePacket ack = writePacketWithAck(pkt);
		checkReplyType(ack, expectedReplyType);
		return ack;
	}
	
	
	/**
	 * Accepts either of two reply types; anything else becomes C4000. Unlike the single-type form,
	 * an ExceptionResponse is not singled out here.
	 */
	private ReadWritePacket writePacketWithReply(ReadWritePacket pkt, int expectedReplyType,
			int altExpectedReplyType) throws JMSException {
		TlqRemoteReadWritePacket ack = (TlqRemoteReadWritePacket)writePacketWithAck(pkt);
		int packetType = ack.getCommand().getDataStructureType();
		if (packetType != expectedReplyType && packetType != altExpectedReplyType) {
			logger.trace("expected pkt type: {}", expectedReplyType);
			logger.trace("alt expected pkt type: {}", altExpectedReplyType);
			logger.trace("pkt type: {}", packetType);
			String errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
		}
		return ack;
	}
	
	/**
	 * Two-reply exchange. writePacketWithAck in reply2 mode checks the intermediate reply against
	 * expectedReplyType1 and returns the final reply, which must then have type
	 * expectedReplyType2.
	 */
	private ReadWritePacket writePacketWithReply2(ReadWritePacket pkt, int expectedReplyType1,
			int expectedReplyType2) throws JMSException {
		TlqRemoteReadWritePacket ack = (TlqRemoteReadWritePacket)writePacketWithAck(pkt,true,expectedReplyType1);
		if (ack.getCommand().getDataStructureType() != expectedReplyType2) {
			logger.trace("expected pkt type: {}", expectedReplyType2);
			logger.trace("pkt type: {}", ack.getCommand().getDataStructureType());
			String errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4000"));
		}
		return ack;
	}

	/**
	 * For callers that do not need the reply object. The reply must have the expected type and
	 * then pass getReplyStatus.
	 */
	private void writePacketWithAck(ReadWritePacket pkt, int expectedAckType) throws JMSException {
		ReadWritePacket ack = writePacketWithReply(pkt, expectedAckType);
		int statusCode = getReplyStatus(ack);
		if (statusCode != 200) {
			throwServerErrorException(ack);
		}
	}
	  
	private ReadWritePacket writePacketWithAck(ReadWritePacket pkt) throws JMSException {
		return writePacketWithAck(pkt, false, -1);
	}
	
	/**
	 * Core request path shared by every acknowledged write: assign an id, register a queue, write,
	 * wait, unregister, and turn a missing reply into an exception.
	 */
	private ReadWritePacket writePacketWithAck(ReadWritePacket pkt, boolean reply2,int expectedAckType1) throws JMSException {
		ReadWritePacket ack = null;

		// The ack id becomes the command id, and the response-required flag is set. The same id is
		// the key of the queue registered below, which is how the broker's reply reaches this
		// waiting caller.
		Long ackId = getNextAckID();
		((TlqRemoteReadWritePacket)pkt).getCommand().setCommandId(ackId.intValue());
		((TlqRemoteReadWritePacket)pkt).getCommand().setResponseRequired(true);
		AckQueue tmpQ ;
		// In reply2 mode the queue is built with 2 instead of 1, and it is dequeued twice further
		// down.
		if(reply2){
             tmpQ = new AckQueue(true,2);  
		}else{
			 tmpQ = new AckQueue(true,1);  
		}
        
		// Registered before the write, so the queue already exists when the reply is read. It is
		// removed again once waiting ends normally.
		connection.addToAckQTable(ackId, tmpQ);

		// remember the request metadata of consumer, pull and producer requests under the ack id
		addMetaData(pkt);

		// addMetaData has just read the command id, so it must stay after the id assignment above.
		writePacketNoAck(pkt);

		// wait for an ack to arrive from the broker.
		if ((connection.connectionIsBroken || connection.recoverInProcess) && tmpQ.isEmpty())
			ack = null;
		else {
			// This branch runs unless the connection is broken or recovering and nothing is
			// queued. In that case the wait is skipped, ack stays null and the error below is
			// raised at once; a reply that is already queued is still taken.
			logger.trace("writePacketWithAck, ack timeout is : {}, send...{}", this, new Integer(timeout));
			ack = (ReadWritePacket) tmpQ.dequeueWait(connection, null, timeout);
		}
		
		// The intermediate reply must have type expectedAckType1. After that, the same queue is
		// waited on again for the final reply, with the same broken-connection shortcut.
		if(reply2&& ack!=null){
			try {
				//get the intermediate reply
				int statusCode = 0;
	            // The type check runs before anything else in the intermediate step, so a wrong
	            // intermediate reply fails with a message naming both types.
	            int packetType = ((TlqRemoteReadOnlyPacket)ack).getCommand().getDataStructureType();
				if(packetType != expectedAckType1){
					String errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo();
					ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException("packetType=" + packetType + ", expectedAckType1=" + expectedAckType1 + ", " + errorString,
							"C4000"));
				}
	            if(packetType == 11){
					if(statusCode == 503){
						  String errorString = AdministeredObject.cr.getKString("C4037")
			                                        + getUserBrokerInfo();
						  ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString,
			                      "C4037"));
					}else if(statusCode == 408){
				    	  String errorString = AdministeredObject.cr.getKString("C4099")
			                                      + getUserBrokerInfo();
				    	  ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString,
			                      "C4099"));
					}else if(statusCode == 301){
				    	  String errorString = AdministeredObject.cr.getKString("C4100")
			                                      + getUserBrokerInfo();
				    	  ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString,
			                      "C4100"));
					}
				 }
				if (statusCode != 200) {
					throwServerErrorException(ack);
				}
				
				//now receive the final reply
				if ((connection.connectionIsBroken || connection.recoverInProcess) && tmpQ.isEmpty())
					ack = null;
				else {
					// The second dequeue returns the final reply that the caller receives; the
					// intermediate one is dropped.
					ack = (ReadWritePacket) tmpQ.dequeueWait(connection, null, timeout);
				}
			}catch (Exception e) {
				// Errors from the type check or from either wait are rethrown through
				// ExceptionHandler as C4000.
				ExceptionHandler.handleException(e, "C4000", true);
			}
		}
		
		// remove this ack Q from the hashtable
		connection.removeFromAckQTable(ackId);
		// A null reply, from a timeout or the broken-connection shortcut, becomes C4000. Before
		// hello has set connectionId the message says the connection was refused; afterwards it
		// names the connection id, ack id and timeout.
		if (ack == null) {
			String errorString = null;
			if(connectionId ==null){
				errorString = getUserBrokerInfo()+", connect refused by jms server";
			}else{
				errorString = AdministeredObject.cr.getKString("C4000") + getUserBrokerInfo()+
						" Connection id:"	+connectionId + " Expected AckId:"+ackId +" timeout"+timeout ;
			}

			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString,
					"C4000"));
		}

		return ack;
	}

	/**
	 * Only packet types 5, 26 and 6 carry metadata. Their requestMetaData packet property is moved
	 * into the shared table, keyed by the command id. A packet of those types must carry the
	 * property, because Hashtable rejects a null value.
	 */
	protected void addMetaData(ReadOnlyPacket pkt) throws JMSException {
		TlqRemoteReadOnlyPacket remotePkt = (TlqRemoteReadOnlyPacket)pkt;
		int pktType = remotePkt.getCommand().getDataStructureType();
		if (pktType == 5 || 
				pktType == 26||
				pktType == 6 ) {

			Hashtable props = remotePkt.getPacketProperties();
			Object consumer = props.get("requestMetaData");
			props.remove("requestMetaData");
			Long ackID = new Long(remotePkt.getCommand().getCommandId());
			requestMetaData.put(ackID, consumer);
		}

	}

	/**
	 * Applies only while the connection auto-reconnects and is reconnecting. Other threads go
	 * through connection.checkReconnecting; the recovery thread and the read-channel thread skip
	 * it and write directly.
	 */
	private void checkConnectionState(ReadWritePacket pkt) throws JMSException {
		if (connection.tmqiReconnect && connection.reconnecting && Thread.currentThread()!=recoverThread && Thread.currentThread()!=connection.readChannel.getReadChannelThread()) {
			connection.checkReconnecting(pkt);
		}
	}

	/**
	 * Called by setConnection, and by redirect with isReconnect true. It connects through the
	 * initiator, then builds the streams, then looks up the local address, then creates the wire
	 * formats; findLocalHostIP needs the handler, so this order matters. JMSExceptions pass
	 * through; anything else becomes C4038.
	 */
	public void init(boolean isReconnect) throws JMSException {	
		isClosed= false;
		try {
			setTimeout();
			if (isReconnect)
				connectionHandler = connection.initiator.reconnect();
			else
				connectionHandler = connection.initiator.createConnection();

			// Buffering is on by default. Any value other than exactly "true", for example "TRUE",
			// writes straight to the socket stream. A non-numeric size fails parseInt and surfaces
			// as C4038.
			String prop = connection.getProperty("imqOutputBuffer", "true");
			if (prop.equals("true")) {
				String bufsize = connection.getProperty("imqOutputBufferSize", defaultBufferSize);
				int outSize = Integer.parseInt(bufsize);
				out = new TcpBufferedOutputStream(
						connectionHandler.getOutputStream(), outSize);
				os = new DataOutputStream(out);
				logger.trace("buffered output stream, buffer size: {}" ,outSize);
			}else {
				os = new DataOutputStream(connectionHandler.getOutputStream());
			}
			
			 prop = connection.getProperty("imqInputBuffer", "true");
			if (prop.equals("true")) {
				// The input side defaults to the literal 8192 and does not use defaultBufferSize.
				String bufsize = connection.getProperty("imqInputBufferSize", "8192");
				int inSize = Integer.parseInt(bufsize);
				in = new TcpBufferedInputStream(
						connectionHandler.getInputStream(), inSize);
				is = new DataInputStream(in);
				logger.trace("buffered input stream, buffer size: {}" , inSize);
			} else{
				is = new DataInputStream(connectionHandler.getInputStream());
			}

			findLocalHostIP();
			 
			// Separate read and write instances, both tight-encoded at version 3. readPacket uses
			// readWireformat; every write, including those done by the message senders, uses
			// writeWireformat.
			writeWireformat = (OpenWireFormat)wireformatFactory.createWireFormat();
			readWireformat = (OpenWireFormat)wireformatFactory.createWireFormat();
			writeWireformat.setTightEncodingEnabled(true);
			readWireformat.setTightEncodingEnabled(true);
			writeWireformat.setVersion(3);
			readWireformat.setVersion(3);
			
			// A new map on every init, so partial-message errors recorded before a reconnect are
			// not carried over.
			partialMessageErrorAckMap = new ConcurrentHashMap();
			messageSender = new PartialMessageSender(connection);

			//SetJMSXAppID
			setJMSXAppID = connection.connectionMetaData.setJMSXAppID;
			// JMSXAppID is fixed per init as <host address>-<local port>-<millis>. getLocalPort is
			// read after findLocalHostIP, so the port part is 0 if the lookup failed.
			if (setJMSXAppID) {
				jmsxAppID = InetAddress.getLocalHost().getHostAddress() +
					"-" + getLocalPort() + "-" + System.currentTimeMillis();
			}

			//setJMSXUserID
			setJMSXUserID = connection.connectionMetaData.setJMSXUserID;
			if (setJMSXUserID) {
				jmsxUserID = connection.getUserName();
			}

			//setJMSXRcvTimestamp
			setJMSXRcvTimestamp = connection.connectionMetaData.setJMSXRcvTimestamp;

			//set abort-on-timeout
			prop = connection.getProperty("imqAbortOnTimeout", "false");
			if ("true".equals(prop)) {
				imqAbortOnTimeout = true;
			}
			// Ping tracking starts again from nothing after each init.
			nonRespPingTimeStamp = 0;
			isPingTimeStampSet = false;	
			logger.trace("*** Connected to broker: {}", getUserBrokerInfo());
		} catch (JMSException jmse) {
			throw jmse;
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "C4038", true);
		}

	}

	public void hello(String name, String password) throws JMSException {
		hello(name, password, null);
	}

	/**
	 * Handshake of two acknowledged requests: wire format, then connection info. It records the
	 * broker-assigned identity that messages and ids depend on. authenticated is cleared at the
	 * start and not set again here.
	 */
	public void hello(String name, String password, String connectionID) throws JMSException {
		authenticated = false;
		//send broker wireformat and get broker wireformat
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		boolean isLocal = Boolean.valueOf(connection.getTrimmedProperty("tmqiLocalFileConnection"));
		// The opening exchange sends a WireFormatInfo with a fixed version value and the
		// local-file flag. It expects a type 1 reply, which is read back as WireFormatInfo.
		WireFormatInfo wInfo = new WireFormatInfo();
		wInfo.setVersion(20111228);
		wInfo.setLocalFile(isLocal);
		pkt.setCommand(wInfo);
		
		ReadWritePacket ack = writePacketWithReply(pkt, 1);
		try{
			WireFormatInfo wireformatinfo = (WireFormatInfo)getOpenWireReplyPacket(ack);
			wireformatinfo.setVersion(3);
			// TCP no-delay is switched on only for a TlqRemoteConnectionHandler; other handlers
			// keep their socket settings.
			if (((Object)connectionHandler) instanceof TlqRemoteConnectionHandler){
				TlqRemoteConnectionHandler tlqConnectionHandler = (TlqRemoteConnectionHandler)((Object)connectionHandler);
				tlqConnectionHandler.setTcpNodelay(true);
			}
		}catch (IOException e){
			String errorString = "Deal broker command WIREFORMAT error!";
			
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.IllegalStateException(errorString,
	                "C4037"));
		}
		
		// The same packet object is reused for the ConnectionInfo, and writePacketWithAck gives it
		// a new command id. Without a connectionID, -1 is sent. A given connectionID must parse as
		// a short: "7" works, "40000" throws NumberFormatException.
		ConnectionInfo cInfo = new ConnectionInfo();
		cInfo.setUserName(name);
		cInfo.setPassword(password);
		if(connectionID !=null){
		cInfo.setConnectionId(new ConnectionId(Short.parseShort(connectionID)));
		}else{
		cInfo.setConnectionId(new ConnectionId((short)-1));	
		}
		pkt.setCommand(cInfo);
		TlqRemoteReadWritePacket cInfoReply = (TlqRemoteReadWritePacket)writePacketWithReply(pkt, 33);
		// The reply carries four strings in fixed order: source node, location, queue manager and
		// the assigned connection id. The first three seed messageIDGenerator. The fourth becomes
		// connectionId (so it too must fit a short) and connection.connectionID.
		DataArrayResponse response = (DataArrayResponse)cInfoReply.getCommand();
		
		DataStructure[]data  = response.getData();
        srcNode = ((StringInfo)data[0]).getInfo();
        rgsLoc = ((StringInfo)data[1]).getInfo();
        tlQmng = ((StringInfo)data[2]).getInfo();
        connectionId = new ConnectionId(new Short(((StringInfo)data[3]).getInfo()));
		logger.trace("SrcNode:{},rgsLoc:{},Qmng:{}",new Object[]{srcNode,rgsLoc,tlQmng});
		messageIDGenerator =new MessageIDGenerator(srcNode,rgsLoc,tlQmng);
		isLocalFile=isLocal;
		connection.connectionID = ((StringInfo)data[3]).getInfo();
		Hashtable ht = new Hashtable(1);
		ht.put("JMQVersion", version.getProductVersion());
		ht.put("JMQUserAgent", version.getUserAgent());
	
        logger.trace("send new connection :"+cInfo);
	}

	/**
	 * Uses the producer's own destination. The two-argument form below does the work.
	 */
	public void createMessageProducer(MessageProducerImpl producer) throws JMSException {
		Destination dest = (Destination)producer.getDestination();
		createMessageProducer(producer, dest);
	}

	/**
	 * A queue gives 1 and anything else 2; a temporary destination also sets bit 0x10. So a
	 * temporary queue is 17 and a temporary topic 18. The result is the type code every
	 * Destination.createDestination call here receives.
	 */
	public Integer getDestinationType(Destination destination){
        int type=0;
        if(destination.isQueue()){
            type = 1;
        }else {
            type = 2;
        }
        if(destination.isTemporary()){
        	type|=0x10;
        }
        return new Integer(type);
	}

	/**
	 * Reads JMQIPAddr and JMQPort from the packet's properties. A missing port, or a value of the
	 * wrong type, throws and is reported as C4005.
	 */
	protected void getIPFromPacket(ReadOnlyPacket rpkt) throws JMSException {
		try {
			Hashtable properties = rpkt.getProperties();

			Object value = properties.get("JMQIPAddr");
			ipAddress = (byte[])value;

			value = properties.get("JMQPort");
			localPort = ((Integer)value).intValue();

		} catch (Exception e) {
			ExceptionHandler.handleException(e, "C4005", true);
		}
	}

	/**
	 * Once called, the given state overrides the delivery-mode rule in writeJMSMessage for every
	 * later send on this handler.
	 */
	public void enableWriteAcknowledge(boolean state) {
		ackEnabled = state;
		ackEnabledFlag = true;
		logger.trace("Producer ack required: "+ ackEnabled);
	}

	public boolean getAckEnabled() {
		return ackEnabled;
	}

	/**
	 * Read by acknowledge to choose between waiting for a reply and a plain write.
	 */
	public void setAckAck(boolean state) {
		ackAck = state;
		logger.trace("Auto/Client acknowledge require ack from broker: " + ackAck);
	}

	public boolean getAckAck() {
		return ackAck;
	}

	/**
	 * Leaves timeout unchanged when tmqiAckTimeout is absent. A non-numeric value throws
	 * NumberFormatException, which init reports as C4038.
	 */
	protected void setTimeout() {
		String prop =connection.getTrimmedProperty("tmqiAckTimeout");
		if (prop != null) {
			timeout = Integer.parseInt(prop);
		}
		logger.trace("Ack timeout: {}", timeout);
	}

	protected void setTimeOut(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public byte[] getIPAddress() {
		return ipAddress;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	/**
	 * These counter methods share incObj with start, so start cannot send its start command while
	 * the count is being changed.
	 */
	public void incStoppedCount() {
		synchronized (incObj) {
			++stoppedCount;
		}
	}

	public void decStoppedCount() {
		synchronized (incObj) {
			--stoppedCount;
		}
	}

	public int getStoppedCount() {
		synchronized (incObj) {
			return stoppedCount;
		}
	}

	/**
	 * Reads one command from the input stream into a fresh packet. Any successful read also clears
	 * an outstanding ping stamp. On failure, a closed handler throws a plain "closed"
	 * JMSException; otherwise the error is logged and rethrown as C4002.
	 */
	public ReadWritePacket readPacket() throws JMSException {

		TlqRemoteReadWritePacket pkt = null;
		try {
			pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(connection.getProtocolType());
			Command command = (Command)readWireformat.unmarshal(is);
			pkt.setCommand(command);
			if (isPingTimeStampSet) {
				resetPingTimeStamp();
			}
            if(logger.isTraceEnabled()){
				logger.trace("read packet ... "+pkt.getCommand(),pkt.getCommand());
				if(pkt.getCommand().getDataStructureType()==10){
					logger.trace("connectionId : {},localPort:{}",connectionId ,new Integer(localPort));
				}
            }
		}catch (Exception e) {
			if (isClosed) {
				throw new JMSException("ProtocolHandler is closed");
			}
			logger.error("read fail from "+ connection, e);
			ExceptionHandler.handleException(e, "C4002", true);
		}
		return pkt;
	}

	/**
	 * The steps run in a fixed order: expiration and JMSX properties, body into packet,
	 * compression, header cleanup, message id, properties into packet, destination and producer
	 * id, the acknowledge decision, then the send through FileMessageSender or
	 * PartialMessageSender.
	 */
	public void writeJMSMessage(Message message) throws JMSException {
		ReadWritePacket pkt = null;
		MessageImpl messageImpl = null;
		
			messageImpl = (MessageImpl) message;

			long jmsExpiration = message.getJMSExpiration();
			/**
			 * The expiration header is sent as whole seconds (at least 3);
			 * the absolute expiration time is kept as a property.
			 */
			if (jmsExpiration != 0) {
				// Relative milliseconds are rounded up to whole seconds, with a floor of 3. For
				// example, 2500 gives 2499/1000+1 = 3, 10001 gives 11, and 1000 gives 1, which is
				// raised to 3. An expiration of 0 skips all of this.
				long exprit = (jmsExpiration - 1) / 1000 + 1;

				if (exprit < 3) {
					exprit = 3;
				}

				message.setJMSExpiration(exprit);

				// The property keeps millisecond precision as an absolute time: 2500 becomes
				// now+2500, while the header carries the rounded seconds.
				jmsExpiration += System.currentTimeMillis();
				message.setLongProperty("JMSExpiration", jmsExpiration);
			}

			// Store the app specific id if required
			if (setJMSXAppID) {
				message.setStringProperty("JMSXAppID", jmsxAppID);
			}

			// Store the UserID if required
			if (setJMSXUserID) {
				message.setStringProperty("JMSXUserID", jmsxUserID);
			}



			messageImpl.setMessageBodyToPacket();
			// imq.zip.enable forces compression for every message. Otherwise the message's
			// shouldCompress decides, and an uncompressed message has flag 1024 cleared on its
			// packet.
			if (enableZip) {
				messageImpl.compress();
			} else if (messageImpl.shouldCompress) {
				messageImpl.compress();
			} else {
				messageImpl.getPacket().setFlag(1024, false);
			}
			addJmsHeaderToUserProperties(messageImpl);

			pkt = (ReadWritePacket) messageImpl.getPacket();
			//the message id is not necessary
			boolean setMsgId = messageImpl.getBooleanProperty("SetMessageID");
			// Unless MsgIdDebug is set or the message carries SetMessageID=true, any id already on
			// the message is discarded, so the generator below supplies a fresh one.
			if (!MESSAGEID_DEBUG&& !setMsgId) {
				messageImpl.resetJMSMessageID();
				pkt.setMessageID(null);
			}
			MessageId messageId = null;
			String msgid = messageImpl.getJMSMessageID();
			// A kept id also stores its length in tlqmsgidlen. Generated ids are expected to be 32
			// characters; any other length is only logged.
			if (msgid != null && !msgid.equals("")) {
				messageId = new MessageId(msgid);
				messageImpl.setIntProperty("tlqmsgidlen",msgid.length());
			} else {
				messageId = new MessageId(messageIDGenerator.nextMessageId());
				if(messageId.getValue().length()!=32){
					logger.warn("Messageid not 32 chars ,check it {}",messageId);
				}
			}

			messageImpl.setPropertiesToPacket();
			// The SetMessageID marker is removed from the packet properties after they have been
			// filled in. Failures here are ignored.
			if(setMsgId){
				try {
					((TlqRemoteReadWritePacket)pkt).getProperties().remove("SetMessageID");
				} catch (Exception e) {
				}
			}
			Destination dest =(Destination) messageImpl.getJMSDestination();
			if (xmlValidationTable.containsKey(dest)) {
				if (pkt.getPacketType() == 1) {
					logger.trace("*** Validating xml message ....");
				}
			}else {
				logger.trace("***** no validation for message ... on dest: " + dest.getName());
			}
			pkt.setDestination(dest.getName());
			pkt.setDestinationClass(dest.getClass().getName());
			pkt.setIsQueue(dest.isQueue());
			com.pelbevia.remote.protocol.command.Destination destination = 
					com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(),
					this.getDestinationType(dest));
			MessageProducerImpl producer = connection.findMessageProducer(new Long(messageImpl.getProducerID()));
			ProducerId producerId = this.genProducerId(producer,messageImpl);
			// An explicit enableWriteAcknowledge choice wins. Otherwise persistent messages wait
			// for the broker's acknowledgement and non-persistent ones do not.
			if (ackEnabledFlag) {
				produceAck = ackEnabled;
			} else if (message.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT) {
				produceAck = true;
			} else {
				produceAck = false;
			}
			try{
				// The timestamp is set in seconds, not milliseconds. A failure only logs a warning
				// and does not stop the send.
				message.setJMSTimestamp(System.currentTimeMillis()/1000);
			} catch (Exception e){
				logger.warn("set JMSTimestamp error !",e);
			}
			// Packet type 7 is the file message type, the same code getJMSMessage maps to
			// FileMessageImpl. It goes through a new FileMessageSender, which receives os and
			// writeWireformat directly.
			if(pkt.getPacketType()==7){
				FileMessageSender fileSender = new FileMessageSender(this);
				messageId.setProducerId(producerId);
				fileSender.sendFileMessage(messageImpl,os,messageId,writeWireformat,produceAck,producer);		
			}else{
				TlqRemoteReadWritePacket sendPacket = (TlqRemoteReadWritePacket)pkt;
				com.pelbevia.remote.protocol.command.Message sendMessage = (com.pelbevia.remote.protocol.command.Message)sendPacket.getCommand();
				sendMessage.setMessageId(messageId);
				sendMessage.setProducerId(producerId);
				sendMessage.setDestination(destination);
				sendMessage.setMessageType(pkt.getPacketType());
				// The packet's transaction id is narrowed to int and paired with connectionId as a
				// local transaction id.
				sendMessage.setTransactionId(new LocalTransactionId(connectionId,
	                    (int)messageImpl.getPacket().getTransactionID()));
				sendPacket.setMessageID(messageId.getValue());
				sendMessage.setUsrContext(getUsrContextFromMessage(messageImpl));
				logger.trace("send message, need ack {} ", produceAck);
	       
				// When no acknowledgement is wanted, the packet's send-acknowledge flag is cleared
				// before the message goes to the partial sender.
				if (!produceAck) {
					pkt.setSendAcknowledge(false);
				}
				messageSender.sendWithPartialReply(sendMessage,
                        os,writeWireformat,this,produceAck,producer);
			   }
	}
	/**
	 * Encodes JMS_TONG_UsrContext in GB2312, falling back to the platform charset, with a limit of
	 * 64 bytes. Sixty-four ASCII characters pass; thirty-three GB2312 Chinese characters (66
	 * bytes) throw. On success the property is removed from the packet, so the value travels only
	 * in the usrContext field. No property gives null.
	 */
	public static byte[] getUsrContextFromMessage(MessageImpl message) throws JMSException {
        String usrContext = message.getStringProperty("JMS_TONG_UsrContext");
        if (usrContext != null) {
			byte [] usrBytes = null;
			try{
				usrBytes = usrContext.getBytes("GB2312");
			} catch(UnsupportedEncodingException e){
				usrBytes = usrContext.getBytes();
			}
			if(usrBytes.length>64){
				throw new JMSException("UsrContext too long !");
			}
			try {
				((TlqRemoteReadWritePacket)message.getPacket()).getProperties().remove("JMS_TONG_UsrContext");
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
	 * Builds the id from the producer's broker session, connectionId and the message's producer
	 * id, each narrowed to int. producer must be non-null, so the connection must know the
	 * message's producer id.
	 */
	private ProducerId genProducerId(MessageProducerImpl producer,
			MessageImpl messageImpl){
		ProducerId producerId = new ProducerId();
		producerId.setSessionId((int)producer.getSession().getBrokerSessionID());
		producerId.setConnectionId(connectionId.getValue());
		producerId.setValue((int)messageImpl.getProducerID());
		return producerId;
	}

	
	// Drop JMSCorrelationID and JMSType properties without a header value; record reply-to and message type
	private void addJmsHeaderToUserProperties(MessageImpl msg) throws JMSException {
		
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)msg.getPacket();
	    String correlationId = pkt.operateCommandAsMessage().getCorrelationId();
        if (correlationId == null) {
            try {
				((TlqRemoteReadWritePacket)pkt).getProperties().remove("JMSCorrelationID");
			} catch (Exception e) {
				logger.debug("clear JMSCorrelationID error",e);
			}
        }
        
        if (pkt.operateCommandAsMessage().getType()==null) {
            try {
            	((TlqRemoteReadWritePacket)pkt).getProperties().remove("JMSType");
			} catch (Exception e) {
				logger.debug("clear JMSType error",e);
			}
        }

		if (msg.getJMSReplyTo() != null) {
	        Destination replyTo = (Destination) msg.getJMSReplyTo();
	        ((TlqRemoteReadWritePacket)pkt).setReplyTo(replyTo.getName());
	        ((TlqRemoteReadWritePacket)pkt).setReplyToClass(replyTo.getClass().getName());
		}

		// The message type property is set only when absent. getJMSMessage on the receiving side
		// uses it to choose the message class.
		if (!msg.propertyExists("JMS_TONG_MessageType")) {
			msg.setIntProperty("JMS_TONG_MessageType", pkt.getPacketType());
		}
	}
    
	/**
	 * Reverses writeJMSMessage. The message class comes from JMS_TONG_MessageType when present,
	 * otherwise from the command's own type. A type outside 1 to 7 is rejected.
	 */
	public MessageImpl getJMSMessage(ReadOnlyPacket pkt) throws JMSException {

		MessageImpl message = null;
		Command command = ((TlqRemoteReadOnlyPacket)pkt).getCommand();
		com.pelbevia.remote.protocol.command.Message msg = (com.pelbevia.remote.protocol.command.Message)command;

        Object msgType = msg.getProperties().get("JMS_TONG_MessageType");
        // Without the type property, a non-file message is treated as a bytes message. Its
        // expiration, counted in seconds, becomes an absolute JMSExpiration in milliseconds: 5
        // becomes now+5000, and -1 becomes 0. The chosen type is then written back as the
        // property.
        if (msgType == null) {
		    if(msg.getMessageType()== 7){
		      msg.setMessageType(7);
	        }else{
		      msg.setMessageType(2);
		      msg.setProperty("JMSExpiration",new Long(msg.getExpiration()==-1?0:msg.getExpiration()
			                            *1000L+System.currentTimeMillis()));
	        }
        msg.setProperty("JMS_TONG_MessageType",
                new Integer( msg.getMessageType() ));
        } else {
        	msg.setMessageType ( ((Integer)msgType).intValue());
        }

		int protocolType = connection.getProtocolType(); 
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
		TlqRemoteReadWritePacket tlqPkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(protocolType);
        tlqPkt.setCommand(msg);
		// The command is wrapped in a fresh packet of the connection's protocol type. Properties
		// are read from it before usrContext and the receive timestamp are added, and the body is
		// read after them.
		message.setPacket(tlqPkt);
		message.getPropertiesFromPacket();
		if(message instanceof FileMessage){
			// File messages expose the command's DF-bridge receive flag as JMS_TONG_RENAME_FLAG.
			message.setBooleanProperty("JMS_TONG_RENAME_FLAG", msg.isRecievedByDFBridge());
		}
		if(msg.getUsrContext()!=null){
			String usrContext = null;
            try {
				usrContext = new String(msg.getUsrContext(),"GB2312");
			} catch (UnsupportedEncodingException e) {
				usrContext = new String(msg.getUsrContext());
			}
            message.setStringProperty("JMS_TONG_UsrContext",usrContext);
		}
		message.getMessageBodyFromPacket();
		if (setJMSXRcvTimestamp) {
			message.setStringProperty("JMSXRcvTimestamp", String.valueOf(System.currentTimeMillis()));
		}
		// Body and properties become read-only, as the JMS API requires for received messages.
		message.setMessageReadMode(true);
		message.setPropertiesReadMode(true);
		// The broker's message id serves as the system id, the fixed id and JMSMessageID. The
		// command's sequence id becomes both the packet's consumer id and the message's seqId, and
		// the target consumer becomes the interest id.
		message.setMessageID(new TlqSysMessageID(msg.getMessageId().toString()));
		tlqPkt.setMessageID(msg.getMessageId().toString());
		tlqPkt.setConsumerID(msg.getSeqId());
		message.setFixedMessageID(msg.getMessageId().toString());
		message.setInterestID(msg.getTargetConsumerId().getValue());
		message.setJMSMessageID(msg.getMessageId().toString());
        message.setSeqId(msg.getSeqId());
		return message;
	}

	/**
	 * Resends connection.clientID only if a client id was sent before on this handler.
	 */
	public void resetClientID() throws JMSException {
		if (sentSetClientID) {
			setClientID(connection.clientID);
		}
	}

	/**
	 * Idempotent, and synchronized with writes. isClosed is set before the streams close, so
	 * readPacket can tell a deliberate close from a network failure. Errors while closing become
	 * C4004.
	 */
	public synchronized void close() throws JMSException {
		if (isClosed)
			return;
		try {
			isClosed = true;
			connectionHandler.getInputStream().close();
			is.close();
			os.close();
			connectionHandler.close();
			TlqRemoteReadChannel readMessageChannel = (TlqRemoteReadChannel)connection.readChannel;
           xmlValidationTable.clear();
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "C4004", true);
		}
		logger.trace("ConnectionHandler closed ...");
	}

	// ACTIVATE TRANSACTION
	public long startTransaction(long transactionID, int xaflags, JMQXid xid) throws JMSException {
		return this.startTransaction(transactionID, xaflags, xid, false, 0);
	}

	public long startTransaction(long transactionID, int xaflags, JMQXid xid ,long brokerSessionID) throws JMSException {
		return this.startTransaction(transactionID, xaflags, xid, true,brokerSessionID);
	}

	public JMQXid[] recover(int xaflags) throws JMSException {
		return null;
	}

	public void prepareHATransaction(long transactionID) throws JMSException {
        
	}

    public void commitHATransaction(long transactionID) throws JMSException {
        
    }

    public int verifyHATransaction(long transactionID, int tstate)
            throws JMSException {
       
        return this.verifyHATransaction(transactionID,tstate,null);
    }

    public int verifyHATransaction(long transactionID, int tstate, JMQXid xid)
            throws JMSException {
        
        return 0;
    }

	public void prepare(long transactionID, JMQXid xid) throws JMSException {
		this.prepare(transactionID, xid, false);
	}

	/**
	 * Sends a type 1 TransactionInfo. onePhase selects a local id; otherwise an XA id built from
	 * xid is sent. A transactionID of -1 sends no id at all.
	 */
	public void prepare(long transactionID, JMQXid xid, boolean onePhase) throws JMSException {
		if(logger.isTraceEnabled()){
			logger.trace("comit TX, IS ONEPHASE " + onePhase);
		}
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		TransactionInfo tInfo = new TransactionInfo();
		tInfo.setType((byte)1);
		pkt.setCommand(tInfo);
		if (transactionID != -1) {
			if (onePhase) {
				tInfo.setTransactionId(new LocalTransactionId(connectionId,(int)transactionID));
			}else {
				tInfo.setTransactionId(new XATransactionId(xid, (int)transactionID));
			}
		}

		// writePacketWithReply already throws on a missing reply, an ExceptionResponse or any type
		// other than 30, so returning here means the broker answered as expected.
		ReadOnlyPacket ack = (ReadOnlyPacket)writePacketWithReply(pkt, 30);
		int statusCode = 200;
		if(statusCode == 200){
			return;
		}else if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(),
                    "C4101"));
        }
        // check for Remote Status
        this.checkRemoteFailedStatus(statusCode, (ack));
        this.throwServerErrorException(ack);
	}

	public Hashtable getLicense() throws JMSException {
		return null;
	}

	public long generateUID() throws JMSException {

		long globalUID = 0;

		return globalUID;
	}

	public void rollback(long transactionID, JMQXid xid) throws JMSException {
		this._rollbackXA(transactionID, xid, false, false);
	}

	public void rollback(long transactionID, JMQXid xid, boolean redeliver) throws JMSException {
		this._rollbackXA(transactionID, xid, redeliver, false);
	}

	public void rollback(long transactionID, JMQXid xid, boolean redeliver,
			boolean setIBit) throws JMSException {
		_rollbackXA(transactionID, xid, redeliver, setIBit);

	}

	/**
	 * Sends a type 4 TransactionInfo. With no xid, a local id is sent unless transactionID is -1.
	 * With an xid, the XA id is sent.
	 */
	private void _rollbackXA(long transactionID, JMQXid xid,
			boolean setJMQRedeliver, boolean setIBit) throws JMSException {
		if(logger.isTraceEnabled()){
		logger.trace("rollbackXA.");
		}
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		TransactionInfo tInfo = new TransactionInfo();
		tInfo.setType((byte)4);
		if(xid == null){
		   if(transactionID!=(-1)){
		   tInfo.setTransactionId(new LocalTransactionId(connectionId,(int) transactionID));
		  }
         }else{
		tInfo.setTransactionId(new XATransactionId(xid, (int)transactionID));
         }

		pkt.setCommand(tInfo);
		// As with prepare, a wrong or missing reply has already thrown inside writePacketWithReply
		// before this point.
		ReadOnlyPacket ack = (ReadOnlyPacket)writePacketWithReply(pkt, 30);
		int statusCode = 200;
		if(statusCode == 200){
			return;
		}else if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(),
                    "C4101"));
        }
        // check for Remote Status
        this.checkRemoteFailedStatus(statusCode, (ack));
        this.throwServerErrorException(ack);

	}

	public void commit(long transactionID, int xaflags, JMQXid xid) throws JMSException {
		 this.commit(transactionID,xaflags,xid,false);
	}

 	/**
 	 * The type byte is 2 when xaflags equals 1073741824 and 3 otherwise. The id follows the same
 	 * local or XA choice as rollback.
 	 */
 	public void commit(long transactionID, int xaflags, JMQXid xid,
 			boolean onePhasePropRequired) throws JMSException {
		if(logger.isTraceEnabled()){
			logger.trace("comit TX, IS ONEPHASE " + (xaflags == 1073741824)+", XID: "+xid+",txid:"+transactionID);
		}
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		TransactionInfo tInfo = new TransactionInfo();
		if (xaflags == 1073741824) {
			tInfo.setType((byte)2);
		}else {
			tInfo.setType((byte)3);
		}	
		pkt.setCommand(tInfo);
	    if(xid == null){
	      if (transactionID != -1) {
              if(logger.isTraceEnabled()){
		    	 logger.trace("comit TX, local, txid:"+transactionID);
		      }
			  tInfo.setTransactionId(new LocalTransactionId(connectionId,(int)transactionID));
		      }
         }else {
                  if(logger.isTraceEnabled()){
        		    logger.trace("comit TX, XA, txid:"+transactionID);
        		   }
		    tInfo.setTransactionId(new XATransactionId(xid, (int)transactionID));
	       }

		ReadOnlyPacket ack = (ReadOnlyPacket)writePacketWithReply(pkt, 30);
		int statusCode = 200;
		if(statusCode == 200){
			return;
		}else if (statusCode == 400) {
            String errorString = AdministeredObject.cr.getKString("C4027",
                    new Long(transactionID)) + getUserBrokerInfo();
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString,
                    "C4027"));
        }
        // check for Remote Status
        this.checkRemoteFailedStatus(statusCode, (ack));
        this.throwServerErrorException(ack);
	}

	/**
	 * Always sends a local id and, unlike the other transaction commands, also sets the connection
	 * id on the TransactionInfo.
	 */
	public void rollback(long transactionID) throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		TransactionInfo tInfo = new TransactionInfo();
		tInfo.setType((byte)4);
		tInfo.setConnectionId(connectionId);
		tInfo.setTransactionId(new LocalTransactionId(connectionId,(int)transactionID));
		pkt.setCommand(tInfo);
		writePacketWithReply(pkt, 30);
	}

	/**
	 * Only compiles the selector locally; destination and browser are not used. A syntax error
	 * becomes InvalidSelectorException naming the selector.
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
	 * Sends a browser-flagged ConsumerInfo with a new consumer id and waits for a type 33 reply,
	 * read as a DataArrayResponse whose entries are MessageIds. The consumer's interest id is set
	 * before the send, and the consumer travels as request metadata.
	 */
	public SysMessageID[] browse(Consumer consumer) throws JMSException {
		Destination dest = (Destination)consumer.getDestination();
		String selector = consumer.getMessageSelector();
		TlqRemoteReadWritePacket pktsend = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

		ConsumerInfo cInfo = new ConsumerInfo();
		cInfo.setBrowser(true);
		cInfo.setConsumerId(new ConsumerId(new SessionId(connectionId, 
				(int)consumer.getSession().getBrokerSessionID()), 
				(int)consumerIdGenerator.getNextSequenceId()));
        cInfo.setDestination(com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(),this.getDestinationType(dest)));
        if(selector!=null){
        cInfo.setSelector(selector);
        }
		consumer.setInterestId(new Long(cInfo.getConsumerId().getValue()));
		Hashtable props = new Hashtable();
		props.put("requestMetaData", consumer);
		pktsend.setCommand(cInfo);
		pktsend.setPacketProperties(props);
		TlqRemoteReadOnlyPacket pktrev = (TlqRemoteReadOnlyPacket)writePacketWithReply(pktsend, 33);
		DataArrayResponse msgIDS = (DataArrayResponse)pktrev.getCommand();

		int statusCode = -1;
		statusCode = 200;

		if (statusCode == 400 && selector != null) {
			String errorString = AdministeredObject.cr.getKString(
					"C4022", selector) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.InvalidSelectorException(errorString,
					"C4022"));
		}

		if (statusCode == 404) {
			String errorString = AdministeredObject.cr.getKString(
					"C4019", dest.getName())
					+ getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString,
					"C4019"));
		}
		if (statusCode == 403) {
			String errorString = AdministeredObject.cr.getKString(
					"C4083", dest.getName())
					+ getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new JMSSecurityException(errorString,
					"C4083"));
		}
		if (statusCode != 200) {
			throwServerErrorException(pktrev);
		}
		DataStructure[]data = msgIDS.getData();
		// No data, or an empty array, gives an empty result rather than null.
		if(data==null||data.length==0){
			SysMessageID[] ids = new SysMessageID[0];
			return ids;
		}
		int numItems=data.length;
		SysMessageID[] ids = new SysMessageID[numItems];
		for (int i = 0; i < numItems; i++) {
			ids[i] = new TlqSysMessageID(((MessageId)data[i]).getValue());
		}

		return ids;
	}

	/**
	 * bos must hold writeUTF-encoded message ids back to back. Reading stops at the end of the
	 * stream, so an empty stream sends a MessagePull with no ids. Other read errors are printed,
	 * and the ids read so far are still sent.
	 */
	public boolean deliver(ByteArrayOutputStream bos, Consumer consumer) throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		MessagePull pInfo = new MessagePull();
		pInfo.setConsumerId(new ConsumerId(new SessionId(
				connectionId,(int)consumer.getSession().getBrokerSessionID())
				,(int)consumer.getInterestId().longValue()));
 
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()) );
		
		ArrayList msgIds = new ArrayList();
		try{
			while(true){
				MessageId id = new MessageId(is.readUTF());
				msgIds.add(id);
			}
		}catch(EOFException e){
				
		}catch (IOException e1) {
			e1.printStackTrace();
		}
		pInfo.setMessageId((MessageId[])msgIds.toArray(new MessageId[0]));
		pkt.setCommand(pInfo);

		int statusCode = 200;
		TlqRemoteReadWritePacket ack = null;
		try {
			// A failure whose message contains "315" at any position after the first character
			// makes the method return false. Every other failure propagates.
			ack = (TlqRemoteReadWritePacket)writePacketWithReply(pkt, 30);
		} catch (JMSException e) {
			if (e.getMessage().indexOf("315") > 0)
				statusCode = 404;
			else
				throw e;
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

	public void suspendMessageDelivery() throws JMSException {
		this.stop();
	}

	public void resumeMessageDelivery() throws JMSException {
		this.start();
	}

	/**
	 * Non-transacted sessions send their acknowledge mode. A session without a broker id yet sends
	 * -1. The type 33 reply holds the session id as a decimal string in data[0]; it replaces the
	 * local id and is stored on the session.
	 */
	public void createSession(SessionImpl session) throws JMSException {
		SessionInfo sInfo = new SessionInfo();
		
		TlqRemoteReadWritePacket reply = null;
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		if(!session.isTransacted){
			sInfo.setAcknowledgeMode(session.acknowledgeMode);
		}
		long sessionId;
		if (session.getBrokerSessionID()!= -1 ) {
			sessionId = session.getBrokerSessionID();
		}else{
			sessionId =-1 ;
		}
		sInfo.setSessionId(new SessionId(connectionId,(int)sessionId));
		pkt.setCommand(sInfo);

		reply = (TlqRemoteReadWritePacket)writePacketWithReply(pkt, 33);

		DataArrayResponse response = (DataArrayResponse)reply.getCommand();
		DataStructure[] data = response.getData();
		sessionId = Integer.parseInt(((StringInfo)data[0]).getInfo());
		sInfo.setSessionId(new SessionId( connectionId,(int)sessionId));
		int statusCode = -1;
		long sessionID = -1 ;
		
		session.setBrokerSessionID(sInfo.getSessionId().getValue());
		logger.trace("Added session, JMQSessionID: {}", session.getBrokerSessionID());

	}

	/**
	 * Sends a RemoveInfo for the session id and requires a type 32 reply.
	 */
	public void deleteSession(SessionImpl session) throws JMSException {

		logger.trace("removing session ....,{}",session.getBrokerSessionID());

		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		RemoveInfo rInfo = new RemoveInfo();
		rInfo.setObjectId(new SessionId(connectionId,(int)session.getBrokerSessionID()));
		pkt.setCommand(rInfo);

		ReadWritePacket ack = (ReadWritePacket)writePacketWithReply(pkt, 32);
		int statusCode = 200;

		if (statusCode != 200) {
			throwServerErrorException(ack);
		}
	}

	protected static Command getOpenWireReplyPacket(ReadWritePacket ack) throws JMSException {
		return ((TlqRemoteReadWritePacket)((TlqRemoteReadWritePacket)ack)).getCommand();
	}
	protected static int getReplyStatus(ReadWritePacket ack) throws JMSException {
		int statusCode = 200;
		return statusCode;
	}

	protected static Hashtable getReplyProperties(Command ack) throws JMSException {

		Hashtable ackProperties = null;
		return ackProperties;
	}


	/**
	 * An ExceptionResponse (type 31) is reported with the broker's message before the type
	 * comparison, so errors raised by the broker do not surface as a C4093 mismatch.
	 */
	protected void checkReplyType(ReadWritePacket ack, int expectedType)
	throws JMSException {
		   Command command = ((TlqRemoteReadWritePacket)ack).getCommand();
		   int receivedType = command.getDataStructureType();
			if(receivedType==31){
				String info = ((ExceptionResponse)command).getException().getMessage();
				ExceptionHandler.throwJMSException(
						new com.pelbevia.jms.JMSException(info));
			}
			if (receivedType != expectedType) {
				String errorString  = AdministeredObject.cr.getKString("C4093", 
						PacketType.getString(expectedType),
						PacketType.getString(receivedType))+getUserBrokerInfo();
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(
                		errorString,"C4093"));	
			}
		}

	/**
	 * Always ends by throwing C4036. When reply properties can be read, JMQReason and JMQStatus
	 * are folded into the message as "[packet name] text :[status] reason", followed by the user
	 * and broker suffix.
	 */
	public void throwServerErrorException(Command ack) throws JMSException {
		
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
			logger.warn("",e);
		}

		ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString,
				"C4036"));
	}

	/**
	 * Returns unless the status is 410 and the reply properties have JMQRemote set to true. In
	 * that case it throws a RemoteAcknowledgeException that carries those properties.
	 */
	public void checkRemoteFailedStatus(int statusCode, Response ack) throws JMSException {
		if (statusCode != 410) {
			return;
		}
		Hashtable replyProps = getReplyProperties(ack);
		if (replyProps == null) {
			return;
		}

		Boolean value = (Boolean) replyProps.get("JMQRemote");
		if (value != null && value.booleanValue()) {
			String errorString = AdministeredObject.cr.getKString(
					"C4110");
			RemoteAcknowledgeException raex = new RemoteAcknowledgeException(errorString,
					"C4110");
			raex.setProperties(replyProps);
			ExceptionHandler.throwJMSException(raex);
		}
	}

	/**
	 * Closes the streams and the handler without setting isClosed and without taking the write
	 * lock. Unlike close, failures are only logged.
	 */
	public void abort() {
		try {
			is.close();
			os.close();
			connectionHandler.close();
		} catch (Exception e) {
			ExceptionHandler.logCaughtException(e);
			logger.warn("",e);
		}
	}

	/**
	 * Fire-and-forget keep-alive. With abort-on-timeout on and a positive timeout, flag 16 is set
	 * and the outstanding-ping stamp is updated before the write.
	 */
	public void ping() throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		KeepAliveInfo kInfo = new KeepAliveInfo();
		pkt.setCommand(kInfo);
		
		if (imqAbortOnTimeout && timeout > 0) {
			pkt.setFlag(16, true);
			// Set ping time stamp so an unanswered ping marks the broker as non-responsive
			setPingTimeStamp();
		}

		writePacketNoAck(pkt);
	}

	public void pingReply(ReadOnlyPacket ping) throws JMSException {
		// do nothing.
		return;
	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	/**
	 * Suffix for error messages, such as " user=null, broker=unavailable" before a connection
	 * handler exists. An empty user name is shown as empty/blank.
	 */
	public String getUserBrokerInfo() {
		String lname = connection.getUserName();
		if (lname == null) {
			lname = "null";
		} else if (lname.length() == 0) {
			lname = "empty/blank";
		}

		String info = null;
		if (connectionHandler == null) {
			info = "unavailable";
		} else {
			info = connectionHandler.getBrokerAddress();
		}

		return " user=" + lname + ", broker=" + info;
	}

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Closes, points the initiator at url, then reinitializes with isReconnect true. A failure
	 * during close is only logged, so the redirect still goes ahead.
	 */
	public void redirect(String url) throws JMSException {
		logger.info("ProtocolHandler: redirect connection to the URL : {}" , url);
		try {
			close();
		} catch (Exception e) {
			ExceptionHandler.logCaughtException(e);
			logger.warn("",e);
		}
		connection.initiator.setRedirectURL(url);
		init(true);
		logger.info("*** ProtocolHandler: connection redirected to the URL: {}" , url);
	}

	/**
	 * Resends an already built packet as is, without registering a reply queue.
	 */
	public void resend(ReadWritePacket pkt) throws JMSException {
		writePacketNoAck (pkt);
	}

	public void setDebugInboundPkt(boolean flag) {
		debugInboundPkt = flag;
	}

	public void setDebugOutboundPkt(boolean flag) {
		debugOutboundPkt = flag;
	}

	public void setPktFilter(String filterSpec) {
		pktFilter = filterSpec;
	}

	public boolean isClientIDsent() {
		return sentSetClientID;
	}

	public String toString() {
		if (connectionHandler != null)
			return connectionHandler.toString();

		return "";
	}

	private void setXMLValidation(Destination dest, Response ack)
	throws JMSException {

		if (turnOffXMLValidation)
			return;

		try {
			Hashtable ackProperties = getReplyProperties(ack);

			// check for xml validation on the destination.
			Object validateObj = ackProperties.get("JMQValidateXMLSchema");
			boolean shouldValidate = false;
			if (validateObj != null) {
				shouldValidate = ((Boolean)validateObj).booleanValue();
			}

			if (shouldValidate) {
				String xsdURIList =  null;
				Object uriobj = ackProperties.get("JMQXMLSchemaURIList");
				if (uriobj != null) {
					xsdURIList = (String) uriobj;
				}
				if (!xmlValidationTable.containsKey(dest)) {
					logger.trace("Adding xml validation entry for destination: {}, uriList: ", dest.getName(), xsdURIList);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "C4005", true);
		}
	}

	/**
	 * Binds the connection, shares its requestMetaData table, then calls init(false). Setting the
	 * connection therefore also opens the network connection.
	 */
	public void setConnection(ConnectionImpl connection) throws JMSException {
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
		authenticated = b;
	}

	public boolean getAuthenticated() {
		return authenticated;
	}

	public void setTwoPhaseCommitFlag(boolean b) {
		twoPhaseCommitFlag = b;
	}
	public void sendConsumerPause(Consumer consumer) throws JMSException {}
	public void checkout() throws JMSException {}
	public void checkout(Transaction transcation)
    throws JMSException {
    }
	
	public BlockingQueue getCheckinQueue() {
		return null;
	}
	
	/**
	 * readType is ignored; this is the same as readPacket().
	 */
	public com.pelbevia.tmqi.io.ReadWritePacket readPacket(int readType)
			throws JMSException {
		return this.readPacket();
	}

	public ConnectionResult getConnectionResult() throws JMSException {
		return new ConnectionResult("Tcp Connection", 0);
	}
	
	/**
	 * The packet body is a series of records: consumer id (long), message id (string), sequence id
	 * (long). The loop ends when TupleInput runs past the end and throws
	 * IndexOutOfBoundsException. Records whose consumer is no longer in the interest table are
	 * skipped; any other error is logged and stops reading.
	 */
	public void acknowledge(com.pelbevia.tmqi.io.ReadWritePacket pkt) throws JMSException {
		 if(logger.isTraceEnabled()){
	       logger.trace("TlqRemoteProtocolHandler: acknowledge");
		 }
	       TupleInput is = new TupleInput(pkt.getMessageBody());
	       TlqRemoteReadWritePacket sendPacket = (TlqRemoteReadWritePacket)InjectorUtil
	       			.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
	       	
	       ArrayList midList = new ArrayList();
	       ArrayList cidList = new ArrayList();
	       try {
	            while(true){	
		          ConsumerId cid = null;
		          long consumerId = is.readLong();
		          Consumer consumer = connection.interestTable.getConsumer(
		                          new Long(consumerId));
		          if(consumer!=null){
		          cid = new ConsumerId(new SessionId(connectionId, 
			                    (int)consumer.getSession().getBrokerSessionID()),(int)consumerId);
		          }
		          MessageId mid = new MessageId(is.readString());
		          long seqId = is.readLong();
		         if(consumer!=null){
		         midList.add(new LongInfo(seqId));
		         cidList.add(cid);
	 	         logger.info("Acknowledge messageId:{},consumerId:{},seqId:{}",
	 			         new Object[]{mid,cid,new Long(seqId)});
		         }
	            }
	            
	      } catch (IndexOutOfBoundsException e) {
		  } catch (Exception e) {
		    logger.error("",e);
	      }
	      // If no record survived, nothing is sent.
	      if (midList.size()==0) {
	          logger.warn("Messageid size is 0! ");
	          return;
	      }
         // Sequence ids and consumer ids go out as parallel arrays, with the packet's transaction
         // id as a local transaction id.
         MessageAck ackInfo = new MessageAck();
	     ackInfo.setConsumerIds((ConsumerId[])cidList.toArray(new ConsumerId[0]));
		 ackInfo.setSeqIds((LongInfo[])midList.toArray(new LongInfo[0]));
		 ackInfo.setTransactionId(new LocalTransactionId(connectionId,(int)pkt.getTransactionID()));
		 sendPacket.setCommand(ackInfo);
		 logger.trace("Acknowledge TransactionId :{}"+ackInfo.getTransactionId());
		 ackAck = false;
		    if (pkt.getSendAcknowledge() && ackAck) {
	            if(logger.isTraceEnabled()){
	        	   logger.trace("need ack back ....");
	            }
		        ReadWritePacket ack = (ReadWritePacket)writePacketWithReply(
				    sendPacket, 30);
	            int statusCode = getReplyStatus(ack);
	            
	            if(statusCode==200){
	        	   return;
	            }
               // check for Remote Status
	            this.checkRemoteFailedStatus(statusCode,(ack));
	            this.throwServerErrorException(ack);
	           
		    }else{
		    	// This path clears the send-acknowledge flag and writes without waiting for any
		    	// reply.
		    	sendPacket.setSendAcknowledge(false);
		        writePacketNoAck(sendPacket);
		    }
	        if(logger.isTraceEnabled()){
        	   logger.trace("TlqLocalProtocolHandler: end of acknowledge");
            }
	}

	public void acknowledgeUndeliverable(
	        com.pelbevia.tmqi.io.ReadWritePacket pkt, boolean sendToDMQ)
			throws JMSException {
		
	}

	/**
	 * Browser consumers return at once; browse registers them instead. A bad selector fails here
	 * before anything is sent.
	 */
	public void addInterest(Consumer consumer) throws JMSException, InvalidSelectorException {
		
		if (consumer instanceof BrowserConsumer) {
			return;
		}

		String messageSelector = consumer.getMessageSelector();
		try {
			Selector.compile(messageSelector);
		} catch (SelectorFormatException e) {
			throw new InvalidSelectorException(messageSelector + "compile fail, because " + e.getMessage());
		}
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		ConsumerInfo info = new ConsumerInfo();
		Destination dest = (Destination)consumer.getDestination();
		// createDestination runs first for every non-browser consumer, before the consumer id is
		// chosen.
		createDestination(dest);
		long consuemrid ;
		// An existing interest id is reused; otherwise a new one is drawn. The id is narrowed to
		// int in the ConsumerId and written back to the consumer before the send.
		if(consumer.getInterestId()==null){
			consuemrid = consumerIdGenerator.getNextSequenceId();
		}else{
			consuemrid = consumer.getInterestId();
		}
		
		info.setConsumerId(new ConsumerId(new SessionId(connectionId, 
				(int)consumer.getSession().getBrokerSessionID()),(int)consuemrid));
		if (consumer.getDurable()) {
           info.setSubscriptionName(consumer.getDurableName());
	    }

        info.setDestination(com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(),this.getDestinationType(dest)));
		
		if (consumer.getMessageSelector() != null) {
			info.setSelector(consumer.getMessageSelector());
		}
        info.setNoLocal(consumer.getNoLocal());
		
		if(consumer.acknowledgeMode>0){
		}
		
		// The consumer's prefetch limit is passed through unchanged.
		info.setPrefetchSize(consumer.getPrefetchMaxMsgCount());
	    
	    if (((Object)consumer) instanceof MessageConsumerImpl) {
		} else if ((((Object)consumer) instanceof ConnectionConsumerImpl)) {
			hasConnectionConsumer = true;

		}
		
		
		if (consumer.getInterestId() != null) {
		}

		consumer.setInterestId(new Long(info.getConsumerId().getValue()));
		Hashtable props = new Hashtable();
		props.put("requestMetaData", consumer);
		pkt.setPacketProperties(props);
		pkt.setCommand(info);
		// Requires a type 30 reply. The consumer object travels as request metadata under the
		// command id.
		ReadWritePacket reply = (ReadWritePacket)writePacketWithReply(pkt, 30);
		getReplyStatus(reply);

		logger.trace("added interest, JMQConsumerID: {}", consumer.getInterestId());
	}

	public void checkRemoteFailedStatus(int statusCode, ReadOnlyPacket ack) throws JMSException {}
	
	/**
	 * A temporary destination is only sent when TemporaryDestination.checkSendCreateDest allows
	 * it. Each destination's configuration is converted by getDestinationValue and serialized into
	 * the command's property data, with operation type 0.
	 */
	public void createDestination(javax.jms.Destination dest) throws JMSException{
		Destination destination = (Destination) dest;
		TlqRemoteReadWritePacket pkt = null;
		ReadWritePacket ack = null;
		Properties userPro = null;
		int statusCode = 0;

		if (destination.isTemporary()) {
			userPro = getDestinationValue(destination);
			TemporaryDestination tmpDest = (TemporaryDestination) destination;
			if (!tmpDest.checkSendCreateDest(destination, connection)) {
				return;
			}
		}else{
	       userPro = getDestinationValue(destination);
		}
		pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		DestinationInfo dInfo = new DestinationInfo();
		dInfo.setConnectionId(connectionId);
		com.pelbevia.remote.protocol.command.Destination desti = com.pelbevia.remote.protocol.command.Destination.createDestination(destination.getName(),this.getDestinationType(destination));
		desti.setPropertyData(getUserDestinationValue(userPro));
        dInfo.setDestination(desti);
		dInfo.setOperationType((byte)0);
		
		pkt.setCommand(dInfo);
		ack = writePacketWithReply(pkt, 30);
		statusCode = getReplyStatus(ack);

logger.trace("got create destination reply ...");
	}



	/**
	 * Works on a clone, so the destination's own configuration is not changed. Every long key read
	 * here must be present; an empty string is allowed. A non-empty value is copied under a short
	 * key, numbers as Integer: for example MsgSize "1024" becomes MS=1024. The long key is always
	 * removed. A missing key throws NullPointerException, and a non-numeric number throws
	 * NumberFormatException.
	 */
	private Properties getDestinationValue(Destination destination) 
                          throws InvalidPropertyValueException {
		Properties pro = (Properties)destination.getConfiguration().clone();
       
       boolean isQueue = destination.isQueue();
       int num=0;
	   // LocalQueueName becomes QN only for queues; for topics it is simply dropped.
	   if(isQueue&&!pro.get("LocalQueueName").equals("")){
		   pro.put("QN", pro.get("LocalQueueName"));
	   }
	   pro.remove("LocalQueueName");
       
       if(!pro.get("MsgSize").equals("")){
       		num = Integer.parseInt(pro.get("MsgSize").toString());
          	pro.put("MS",new Integer(num) );
       }
       pro.remove("MsgSize");
	   
       if(!pro.get("MsgNum").equals("")){
       		num = Integer.parseInt(pro.get("MsgNum").toString());
          	pro.put("MN",new Integer(num) );
       }
       pro.remove("MsgNum");
	   
       if(!pro.get("QueSpaceSize").equals("")){
       		num = Integer.parseInt(pro.get("QueSpaceSize").toString());
          	pro.put("QSS",new Integer(num) );
       }
       pro.remove("QueSpaceSize");
	   
       if(!pro.get("LocalQueDataBuff").equals("")){
       		num = Integer.parseInt(pro.get("LocalQueDataBuff").toString());
          	pro.put("DB",new Integer(num) );
       }
	   pro.remove("LocalQueDataBuff");
       if(!pro.get("MsgArrangeMode").equals("")){
       		num = Integer.parseInt(pro.get("MsgArrangeMode").toString());
          	pro.put("MAM",new Integer(num) );
       }
	   pro.remove("MsgArrangeMode");
       if(!pro.get("UsageType").equals("")){
       		num = Integer.parseInt(pro.get("UsageType").toString());
          	pro.put("UT",new Integer(num) );
       }
	   pro.remove("UsageType");
       if(!pro.get("DefPriority").equals("")){
       		num = Integer.parseInt(pro.get("DefPriority").toString());
          	pro.put("DP",new Integer(num) );
       }
	   pro.remove("DefPriority");
       if(!pro.get("DefPersistence").equals("")){
       		num = Integer.parseInt(pro.get("DefPersistence").toString());
          	pro.put("DPS",new Integer(num) );
       }
	   pro.remove("DefPersistence");
		 // Only the first byte of TrigType is kept, and it must be A, N, F or E; "ABC", for
		 // example, keeps 'A'.
		 if(!pro.get("TrigType").equals("")){
			byte s = pro.get("TrigType").toString().getBytes()[0];
		 	if(s!='A'&&s!='N'&&s!='F'&&s!='E'){
		 		throw new InvalidPropertyValueException("TrigType",String.valueOf(s));
		 	}	
          	pro.put("TT",new Byte(s) );
	   	}
	   	pro.remove("TrigType");
	   	if(!pro.get("TrigProgId").equals("")){
       		num = Integer.parseInt(pro.get("TrigProgId").toString());
          	pro.put("TPI",new Integer(num) );
	   	}
	   	pro.remove("TrigProgId");
	   	if(!pro.get("TrigAmount").equals("")){
       		num = Integer.parseInt(pro.get("TrigAmount").toString());
          	pro.put("TA",new Integer(num) );
	   	}
	   	pro.remove("TrigAmount");
	   	if(!pro.get("TrigPara").equals("")){
			String s = pro.get("TrigPara").toString();
			if(s.equals("")){
				throw new InvalidPropertyValueException("TrigPara",s);
			}
			pro.put("TP", s);
	   	} 
	   	pro.remove("TrigPara");
	   	// The first byte of QueueType must be R, C, S, L or V and is stored as a Byte under QT.
	   	if(!pro.get("QueueType").equals("")){
			byte s = pro.get("QueueType").toString().getBytes()[0];
			if(s!='R'&&s!='C'&&s!='S'&&s!='L'&&s!='V'){
				throw new InvalidPropertyValueException("TrigType",String.valueOf(s));
			}
			pro.put("QT", new Byte(s));
	   	}	
	   	pro.remove("QueueType");
       return pro;
	}

	/**
	 * Serializes the map with TlqKnlMessagePropertiesUtil into a stream that starts with a 50-byte
	 * array, and returns that stream's buffer.
	 */
	private byte[] getUserDestinationValue(Map pro){
		JMQByteArrayOutputStream os = new JMQByteArrayOutputStream(new byte[50]);
		TlqKnlMessagePropertiesUtil.getByte(pro,os);
		return os.getBuf();
	}	
	
	/**
	 * tmqiProducerFlowBytesLimit must be set and numeric, or parseInt throws. Its value is both
	 * the window size sent to the broker and the producer's flow limit. createDestination runs
	 * first, as in addInterest.
	 */
	public void createMessageProducer(MessageProducerImpl producer, javax.jms.Destination destination) throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		Destination dest = (Destination) destination;
	    createDestination(dest);
		int jmqBytes = Integer.parseInt(connection.getTrimmedProperty("tmqiProducerFlowBytesLimit"));
		ProducerInfo pInfo = new ProducerInfo();
		pInfo.setWindowSize(jmqBytes);
		com.pelbevia.remote.protocol.command.Destination topicDesti = com.pelbevia.remote.protocol.command.Destination.createDestination(dest.getName(),this.getDestinationType(dest));
		// Only topics carry the destination's converted property data in the producer command.
		if(destination instanceof Topic){
			topicDesti.setPropertyData(getUserDestinationValue(getDestinationValue(dest)));
		}
		pInfo.setDestination(topicDesti);
		// A new producer id is drawn from producerIdGenerator and tied to the producer's broker
		// session.
		pInfo.setProducerId(new ProducerId(new SessionId(connectionId,
				(int)producer.getSession()
		.getBrokerSessionID()),(int)producerIdGenerator.getNextSequenceId()));
		producer.addProducerDest=dest;
		Hashtable ht = new Hashtable();
		ht.put("requestMetaData",producer); 
		pkt.setPacketProperties(ht);
		pkt.setCommand(pInfo);
		
		ReadWritePacket ack = writePacketWithReply(pkt, 30);
		long producerID = pInfo.getProducerId().getValue();
		int statusCode = -1;
		int jmqSize = -1;

		if (statusCode == 404) {
			String errorString = AdministeredObject.cr.getKString(
					"C4019", dest.getName())
					+ getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new InvalidDestinationException(errorString,
					"C4019"));
		}

		if (statusCode == 403) {
			String errorString = AdministeredObject.cr.getKString(
					"C4076", dest.getName())
					+ getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new JMSSecurityException(errorString,
					"C4076"));
		}
		if (statusCode == 405) {
			String destString = AdministeredObject.cr
					.getString(dest.isQueue() ? "L0950"
							: "L0951");
			String errorString = AdministeredObject.cr.getKString(
					"C4088", destString, dest.getName())
					+ getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new ResourceAllocationException(errorString,
					"C4088"));
		}

		// save producer ID.
		producer.setProducerID(dest, pInfo.getProducerId().getValue());
		// The id is recorded for dest on the producer, and the same id receives the flow byte
		// limit.
		producer.setFlowBytesLimit(producerID, jmqBytes);
		logger.trace("got create producer reply ...");
	}

	
	/**
	 * Sends operation type 1 with no property data and requires a type 30 reply.
	 */
	public void deleteDestination(javax.jms.Destination dest) throws JMSException {

		Destination destination = (Destination) dest;
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		DestinationInfo dInfo = new DestinationInfo();
		dInfo.setConnectionId(connectionId);
		dInfo.setDestination( com.pelbevia.remote.protocol.command.Destination.createDestination(destination.getName(),this.getDestinationType(destination)));
		dInfo.setOperationType((byte)1);
		pkt.setCommand(dInfo);
		ReadWritePacket ack = writePacketWithReply(pkt, 30);
		int statusCode = getReplyStatus(ack);

		if (statusCode != 200 && statusCode != 404) {
			throwServerErrorException(ack);
		}
		logger.trace("got delete destination reply ...");
	}

	public void endHATransaction(long transactionID) throws JMSException {
		 
   }
	/**
	 * Sends a type 7 TransactionInfo, always with an XA id built from xid.
	 */
	public void endTransaction(long transactionID, int xaflags, JMQXid xid)
			throws JMSException {
		
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		TransactionInfo tInfo = new TransactionInfo();
		tInfo.setType((byte)7);
		

		pkt.setCommand(tInfo);
		tInfo.setTransactionId(new XATransactionId(xid, (int)transactionID));

		ReadOnlyPacket ack = (ReadOnlyPacket)writePacketWithReply(pkt, 30);
		int statusCode = 200;
		if(statusCode == 200){
			return;
		}else if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(),
                    "C4101"));
        }
        // check for Remote Status
        this.checkRemoteFailedStatus(statusCode, (ack));
        this.throwServerErrorException(ack);
      
	}
	
	public long getInterestId(ReadWritePacket pkt) {
		return 0;
	}

	/**
	 * Removes the connection by sending a RemoveInfo with connectionId. With reply true it waits
	 * for a type 32 reply; otherwise it only writes. Any failure is rethrown as C4001.
	 */
	public void goodBye(boolean reply) throws JMSException { 
		logger.trace("start call goodbye ....,{}"+connectionId);
		try {	
			TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
					InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);	
			RemoveInfo rInfo = new RemoveInfo();
			rInfo.setObjectId(connectionId);
			pkt.setCommand(rInfo);
			if (reply){
				writePacketWithAck(pkt, 32);
			}else{
				writePacketNoAck(pkt);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e,"C4001",true);
		}
	}

	/**
	 * Reads the same record layout as acknowledge. An id that is not in the interest table fails
	 * inside the loop; the error is logged, reading stops, and the entries read so far are still
	 * sent.
	 */
	public void redeliver(ReadWritePacket pkt, boolean flag, boolean isTransacted) throws JMSException {
		if(logger.isTraceEnabled()){
	       logger.trace("TlqRemoteProtocolHandler: redeliver");
		}
	       TupleInput is = new TupleInput(pkt.getMessageBody());
	       TlqRemoteReadWritePacket sendPacket = (TlqRemoteReadWritePacket)InjectorUtil
	       			.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
	       	
	       ArrayList midList = new ArrayList();
	       ArrayList cidList = new ArrayList();
	       Consumer consumer = null;
	       try {
	            while(true){	
		      long consumerId = is.readLong();
		          consumer = connection.interestTable.getConsumer(
		                          new Long(consumerId));
		          ConsumerId cid = new ConsumerId(new SessionId(connectionId, 
		        		  (int)consumer.getSession().getBrokerSessionID()),(int)consumerId);
		          MessageId mid = new MessageId(is.readString());
		          long seqId = is.readLong();
		         midList.add(new LongInfo(seqId));
		         cidList.add(cid);
	 	         logger.trace("Redeliver messageId:{},consumerId:{},seqId{}",new Object[]{mid,cid,new Long(seqId)});
	            }
	            
	      } catch (IndexOutOfBoundsException e) {
		  } catch (Exception e) {
		    logger.error("",e);
	      }
	         Redeliver deliverInfo = new Redeliver();
	         int startIndex =0;
	         // Batches of 650. With 1400 entries: 0–650, 650–1300, then subList(1300,1950) throws,
	         // so endIndex = 1400%650+1300 = 1400 and the last batch is 1300–1400. With exactly
	         // 1300, the loop stops after the second batch. With none, one Redeliver with empty
	         // arrays is sent.
	         int endIndex = EVER_REDELIVER_NUM;
	         int allNum = midList.size();
	         // send the ids in batches of EVER_REDELIVER_NUM; the last batch takes the remainder
	         for(;;){
		         try {
		        	 deliverInfo.setSeqIds((LongInfo[])midList.subList(startIndex, endIndex).toArray(new LongInfo[0]));			
			         deliverInfo.setConsumerId((ConsumerId[])cidList.subList(startIndex, endIndex).toArray(new ConsumerId[0]));			
		         }catch (IndexOutOfBoundsException ibe){
		        	 endIndex = allNum %EVER_REDELIVER_NUM + startIndex; 
		        	 deliverInfo.setSeqIds((LongInfo[])midList.subList(startIndex, endIndex).toArray(new LongInfo[0]));			
			         deliverInfo.setConsumerId((ConsumerId[])cidList.subList(startIndex, endIndex).toArray(new ConsumerId[0]));			
		         }
		         deliverInfo.setRedelivered(flag);
		         // A transaction id is attached only for transacted sessions with a non-negative
		         // id. deliverInfo is reused, so it stays set for later batches.
		         if(isTransacted){
		        	 long tid = pkt.getTransactionID();
		        	 if(tid>-1){
		        		 deliverInfo.setTransactionId(new LocalTransactionId(connectionId,(int)pkt.getTransactionID()));			
		        	 } 
		         }
		         sendPacket.setCommand(deliverInfo);
		         logger.trace("deliver isTransacted:{}",new Boolean(isTransacted));
		         logger.trace("deliver TransactionId :{}",new Long(pkt.getTransactionID()));
		         
			     // Each batch waits for its type 30 reply before the next is built, so batches are
			     // strictly sequential.
			     writePacketWithReply(sendPacket, 30);
			     if(logger.isTraceEnabled()){
                    logger.trace("TlqRemoteProtocolHandler: end of deliver");
                 }
			     if (allNum==endIndex){
			    	 break;
			     }
			     startIndex=endIndex;
			     endIndex+=EVER_REDELIVER_NUM;
	         }
	}
	
	private void writeDeliverParket(int startNum,int endNum,boolean isTransacted,ArrayList midList,
			ArrayList cidList,ReadWritePacket pkt,TlqRemoteReadWritePacket sendPacket){
	
	}

	/**
	 * After the broker confirms with a type 32 reply, the read channel's file-message receiver
	 * state for this consumer id is cleaned up. A failed removal throws first and leaves that
	 * state in place.
	 */
	public void removeInterest(Consumer consumer) throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

		ConsumerId consumerId = new ConsumerId(new SessionId(connectionId, 
				(int)consumer.getSession().getBrokerSessionID()),consumer.getInterestId().intValue());
		TlqRemoteReadChannel readMessageChannel = (TlqRemoteReadChannel)connection.readChannel;
		RemoveInfo rInfo = new RemoveInfo();
        rInfo.setObjectId(consumerId);
        pkt.setCommand(rInfo);

		logger.trace("removing interest ....{}" , consumer.getInterestId());

		ReadWritePacket ack = writePacketWithReply(pkt, 32);
		int statusCode = getReplyStatus(ack);

		if (statusCode != 200) {
			throwServerErrorException(ack);
		}
		
		readMessageChannel.readChannel.cleanUpFileMessageReceiver(consumerId);
		
		logger.trace("interest removed: {}" , consumer.getInterestId());
	}

	/**
	 * Sends a RemoveInfo for the producer id in the producer's broker session and requires a type
	 * 32 reply.
	 */
	public void removeProducer(MessageProducerImpl producer, long producerid) throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		ProducerId producerId = new ProducerId(new SessionId(connectionId,
				(int)producer.getSession().getBrokerSessionID()),(int)producerid);
		RemoveInfo rInfo = new RemoveInfo();
        rInfo.setObjectId(producerId);
        pkt.setCommand(rInfo);

		logger.trace("removing producer ....{}" , producerid);

		ReadWritePacket ack = writePacketWithReply(pkt,32);
		int statusCode = getReplyStatus(ack);

		if (statusCode != 200) {
			throwServerErrorException(ack);
		}
		logger.trace("producer removed:{}" , producerid);
	}

	public void resumeConsumerFlow(Consumer consumer, int maxMessages) throws JMSException {}
	
	public void resumeFlow(int maxMessages) throws JMSException {
		
	}

	/**
	 * Sends a ClientIdInfo with operation 1 and requires a type 33 reply. sentSetClientID is set
	 * only after the reply arrives.
	 */
	public void setClientID(String clientID) throws JMSException {
		ClientIdInfo cid = new ClientIdInfo();	
       cid.setValue(clientID);
       cid.setClientOperate((short)1);
       if(logger.isTraceEnabled()){
      		logger.trace("before sendClientID id is "+ clientID);
       }
       sendCommandWithAck(cid,33 );
       sentSetClientID = true;
	}
	/**
	 * Sends a start control only while stoppedCount is 0, holding incObj across the send so the
	 * count cannot change in the middle of the request. Failures become C4001.
	 */
	public void start() throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

		try {

			synchronized (incObj) {

				if (stoppedCount == 0) {
					
					ConnectionControl connectionInfo = new ConnectionControl();
					connectionInfo.setStart(true);
					pkt.setCommand(connectionInfo);
					writePacketWithAck(pkt, 30);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e,"C4001",true);
		}
	}

	public long startTransaction(long transactionID, int xaflags, JMQXid xid, boolean setSessionID, long brokerSessionID) throws JMSException {
		logger.trace("startTransaction....");
		
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		TransactionInfo tInfo = new TransactionInfo();
		tInfo.setConnectionId(connectionId);
		tInfo.setType((byte)0);
		if (xid != null) {
			tInfo.setTransactionId(new XATransactionId(xid, (int)transactionID));
		}
		
		pkt.setCommand(tInfo);
		 
		tInfo.setSessionId((int)brokerSessionID);
		if (twoPhaseCommitFlag) {
		}
		int statusCode = 200;
		TlqRemoteReadWritePacket replypkt = (TlqRemoteReadWritePacket)writePacketWithReply(pkt, 32);
		DataResponse responseTxid = (DataResponse)replypkt.getCommand();
		TransactionId txid = (TransactionId)responseTxid.getData();
		if(txid.isLocalTransaction()){
			transactionID= ((LocalTransactionId)txid).getValue();
		}
		if (statusCode == 409) {
			String errorString = AdministeredObject.cr.getKString(
					"C4028", new Long(
							transactionID)) + getUserBrokerInfo();
			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString,
					"C4028"));
		}

		if (statusCode != 200) {
			throwServerErrorException(replypkt);
		}

		logger.trace("got transactionID:{}" , new Long(transactionID));
		return transactionID;
	}

	/**
	 * Sends a suspend control whatever the value of stoppedCount, and requires a type 30 reply.
	 */
	public void stop() throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);

		ConnectionControl connectionInfo = new ConnectionControl();
		connectionInfo.setSuspend(true);
		pkt.setCommand(connectionInfo);
		writePacketWithAck(pkt, 30);
	}

	public void throwServerErrorException(ReadOnlyPacket ack) throws JMSException {}

	public void unsetClientID() throws JMSException {
		
	}

	/**
	 * Removes the durable subscription for connection.clientID and requires a type 33 reply.
	 */
	public void unsubscribe(String durableName) throws JMSException {
		RemoveSubscriptionInfo removeInfo = new RemoveSubscriptionInfo();
		removeInfo.setSubName(durableName);	
        removeInfo.setClientId(connection.clientID);
        if(logger.isTraceEnabled()){
      		logger.trace("before durableName is "+ durableName);
        }
        sendCommandWithAck(removeInfo,33);
        sentSetClientID = true;
		
	}



	public String getConnectinId() throws JMSException {
		return String.valueOf(connectionId.getValue());
	}

	/**
	 * Byte totals come from the buffered wrappers; with buffering disabled, both report 0.
	 */
	public long getConnectionTotalSendCount() {
		if(out!=null){
			return out.getTotalCount();
		}else{
			return 0;
		}
	}
	
public long getConnectionTotalRecCount() {
	if(in!=null){
		return in.getTotalCount();
	}else{
		return 0;
	}
	}

	/**
	 * Sends a type 6 TransactionInfo with an XA id and requires a type 30 reply.
	 */
	public void forgetTransaction(long transactionID, JMQXid xid)
			throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		TransactionInfo tInfo = new TransactionInfo();
		tInfo.setType((byte)6);
		pkt.setCommand(tInfo);
		tInfo.setTransactionId(new XATransactionId(xid, (int)transactionID));
		
		ReadOnlyPacket ack = (ReadOnlyPacket)writePacketWithReply(pkt, 30);
		int statusCode = 200;
		if(statusCode == 200){
			return;
		}else if (statusCode == 400) {
            ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(tInfo.toString(),
                    "C4101"));
        }
        // check for Remote Status
        this.checkRemoteFailedStatus(statusCode, (ack));
        this.throwServerErrorException(ack);
	}

	/**
	 * Writes the control command without waiting for any reply.
	 */
	public void sendServerControl(byte type) throws JMSException {
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
				connection.getProtocolType());
		ServerControl info = new ServerControl();
		info.setType(type);
		pkt.setCommand(info);
		writePacketNoAck(pkt);
	}
	
	/**
	 * writeJMSMessage hands this same stream and writeWireformat to the message senders.
	 */
	public DataOutputStream getDataOutputStream(){
		return this.os;
	}
	
	public OpenWireFormat getOpenWireFormat(){
		return this.writeWireformat;
	}
	
	/**
	 * Generic request for other classes: wraps the command, waits for expectedReplyType and
	 * returns the reply command.
	 */
	public Command sendCommandWithAck(Command command,int expectedReplyType) throws JMSException{
		int statusCode=200;
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil
				.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		pkt.setCommand(command);
		TlqRemoteReadWritePacket replypkt=(TlqRemoteReadWritePacket) writePacketWithReply(pkt,expectedReplyType);
		statusCode = getReplyStatus(replypkt);	
		if (statusCode != 200){
			throwServerErrorException(replypkt);
		}
	    Command response = replypkt.getCommand();
		return response;
	}
	
	
	public void sendCommandNoAck(Command command) throws JMSException{
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) InjectorUtil
				.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		pkt.setCommand(command);
		writePacketNoAck(pkt);
	}
	
	/**
	 * Consumes the partial-message error entry for ackid. A missing entry, or status 0, returns
	 * quietly; any other status throws, with the reason as message and the status as error code.
	 * The entry is removed either way, so a second call for the same id returns without error.
	 */
	public static void handleSendError(Long ackid,TlqRemoteProtocolHandler handler) throws JMSException{
		Map errorMap = handler.partialMessageErrorAckMap;
		Object response =  errorMap.get(ackid);
		if(response!=null){
			PartialMessageAck ack = (PartialMessageAck)response;
			errorMap.remove(ackid);
			if(ack.getStatusCode()!=0){
				throw new JMSException(ack.getReason(),String.valueOf(ack.getStatusCode()));
			}
		}
	}
	
	/**
	 * Same wait as writePacketWithAck, but on a queue the caller registered; it neither registers
	 * nor removes the queue. A null result becomes C4000 naming the connection and the ack id.
	 */
	public static TlqRemoteReadWritePacket waitForAck(TlqRemoteProtocolHandler handler,Long ackid,AckQueue tmpQ) throws JMSException{
		TlqRemoteReadWritePacket ack;
		if ((handler.connection.connectionIsBroken || handler.connection.recoverInProcess) && tmpQ.isEmpty())
			ack = null;
		else {
			ack = (TlqRemoteReadWritePacket) tmpQ.dequeueWait(
					handler.connection, null, handler.timeout);
		}
		if (ack == null) {
			String errorString = AdministeredObject.cr
					.getKString("C4000")
					+ handler.getUserBrokerInfo() + " connection id:" +handler.connectionId +
					"expected ackId:"+ackid+" "+handler.timeout ;

			ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString,
					"C4000"));
		}
		return ack;
	}


	public void stopSession(SessionImpl session) throws JMSException {
		
	}

	public void resumeSession(SessionImpl session) throws JMSException {
		
	}

	/**
	 * Sends a SessionControl with only rollback set and requires a type 32 reply. The reply data,
	 * when present, is a LongInfo sequence id; the partial message and file info for it are
	 * dropped from the read channel.
	 */
	public void rollbackSession(SessionImpl session) throws JMSException {
		 SessionControl sControl = new SessionControl();
		
         TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
	                                                         connection.getProtocolType());
	     
		 sControl.setSessionId(new SessionId(connectionId,(int) session.getBrokerSessionID()));
		 sControl.setRollback(true);
		 sControl.setResume(false);
		 sControl.setSuspend(false);
		 sControl.setClose(false);
		 pkt.setCommand(sControl);
		 TlqRemoteReadWritePacket reply = null;
		 try{
		    reply = (TlqRemoteReadWritePacket)writePacketWithReply(pkt,32);
		 }catch(JMSException e){
			 logger.error("rollbackSession error {}",sControl.getSessionId());
			 throw e;
		 }
		 int statusCode = getReplyStatus(reply);	
		 if (statusCode != 200 ){
			throwServerErrorException(reply);
		 }
		 DataResponse responseMsgid = (DataResponse)reply.getCommand();
			if(null!=responseMsgid.getData()){
				long seqId = ((LongInfo)responseMsgid.getData()).getInfo();
				Hashtable consumers = session.getAllMessageConsumer();
				Enumeration consumerIds = consumers.keys();
				TlqRemoteReadMessageChannel readMessageChannel = ((TlqRemoteReadChannel)connection.readChannel).readChannel;
				readMessageChannel.partialMessageMap.remove(new Long(seqId));
				readMessageChannel.fileInfoMap.remove(new Long(seqId));
	    		// For each consumer of the session, its file receiver is dropped, and the files
	    		// named in its transaction file list, separated by ';' (for example "a.tmp;b.tmp"
	    		// gives two), are deleted when they exist. Every consumer must be a
	    		// MessageConsumerImpl.
	    		while(consumerIds.hasMoreElements()){
	    			Long id = (Long) consumerIds.nextElement();
	    			readMessageChannel.fileReceiverMap.remove(new ConsumerId(new SessionId(connectionId,(int) session.getBrokerSessionID()),id.intValue()));
	    			
	    			MessageConsumerImpl consumer = (MessageConsumerImpl) consumers.get(id);
	    			String fileNames = consumer.getTranMsgFileName();
	    			String[] files = fileNames.split(";");
	    			for(int n=0;n<files.length;n++){
	    				File f = new File(files[n]);
	    				if(f.exists()&&f.isFile()){
	    					f.delete();
	    				}
	    			}
	    			consumer.deleteFileOfRollbackMsg();
	    		}
			}
	}

	public void rollbackEnd(Long txId) throws JMSException {
		
		
	}

	public void rollbackStart(SessionImpl sessionImpl) {
		
		
	}

	/**
	 * Sends the caller's MonitorInfo and expects type 36, read as a MonitorResponse. Its byte
	 * value is decoded into Properties over its full length.
	 */
	public Properties monitor(MonitorInfo monitorInfo) throws Exception {
		Properties pro = null;
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
                connection.getProtocolType());
		pkt.setCommand(monitorInfo);
		ReadWritePacket replyPkt = writePacketWithReply(pkt, 36);
		MonitorResponse command = (MonitorResponse)((TlqRemoteReadWritePacket)replyPkt).getCommand();
		byte [] value = command.getValue();
		pro = TlqKnlMessagePropertiesUtil.getProperties(value,value.length);
		return pro;
	}
	
	/**
	 * Wraps a RemoveFileMessage carrying the message id bytes, producer id and force flag inside a
	 * RemoveInfo, and requires a type 30 reply.
	 */
	public void removeFilemessage(byte[] messageId,ProducerId producerId,boolean force) throws JMSException{
		
		TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket)InjectorUtil.createReadWritePacket(
                InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		RemoveInfo removeInfo = new RemoveInfo();
		RemoveFileMessage removeCommand = new RemoveFileMessage();
		removeCommand.setByteValue(messageId);
		removeCommand.setProducerId(producerId);
		removeCommand.setForce(force);
		removeInfo.setObjectId(removeCommand);
		pkt.setCommand(removeInfo);
		ReadWritePacket replyPkt = writePacketWithReply(pkt, 30);
		Response response = (Response)((TlqRemoteReadWritePacket)replyPkt).getCommand();
	}

}
