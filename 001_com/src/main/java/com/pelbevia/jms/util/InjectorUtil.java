/*
 * Builds protocol-specific client components (read channel, packet, protocol handler, stream
 * handler, address, message-ID writer, browser consumer) by reflection, chosen by an int protocol
 * type. init() loads every implementation class by name once and caches it in a static field, and
 * also creates one MessageIDWriter for local and one for remote; the create methods then
 * instantiate from those cached classes, so init must have succeeded first. The HTTP type reuses
 * the remote classes for everything except the stream handler. Reflection failures are logged and
 * rethrown as RuntimeException, and a type code that matches no branch yields null.
 */
package com.pelbevia.jms.util;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.io.MQAddress;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.jmsclient.BrowserConsumer;
import com.pelbevia.tmqi.jmsclient.MessageIDWriter;
import com.pelbevia.tmqi.jmsclient.ProtocolHandler;
import com.pelbevia.tmqi.jmsclient.QueueBrowserImpl;
import com.pelbevia.tmqi.jmsclient.StreamHandler;
import com.pelbevia.tmqi.jmsclient.UnifiedReadChannel;

import java.lang.reflect.Constructor;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.Queue;

public class InjectorUtil {

	/**
	 * Set only after all classes have loaded and both writers were built, so a failed init leaves
	 * it false and the next call starts over from the first lookup.
	 */
	private static boolean isInited = false;
	static Logger logger = LoggerFactory.getLogger(InjectorUtil.class);
	/**
	 * Type codes accepted by the create methods; any other value matches no branch.
	 */
	public static final int PROTOCOL_TYPE_TLQ_LOCAL = 1;
	public static final int PROTOCOL_TYPE_TLQ_REMOTE = 2;
	public static final int PROTOCOL_TYPE_TLQ_HTTP = 3;

	static Properties protocolXmlProps = new Properties();

	private static Class readWritePacketLocalClass = null;
	private static Class protocolHandlerLocalClass = null;
	private static Class readChannelLocalClass = null;
	private static Class streamHandlerLocalClass = null;
	private static Class mqAddressLocalClass = null;
	private static Class msgIDWriterLocalClass = null;
	/**
	 * Single writer created in init; createMessageIDWriter returns this same object to every
	 * caller asking for the local type.
	 */
	private static MessageIDWriter messageIDWriterLocal = null;
	private static Class browserConsumerLocal = null;

	private static Class readWritePacketRemoteClass = null;
	private static Class protocolHandlerRemoteClass = null;
	private static Class readChannelRemoteClass = null;
	private static Class streamHandlerRemoteClass = null;
	private static Class streamHandlerHTTPClass = null;
	private static Class mqAddressRemoteClass = null;
	private static Class msgIDWriterRemoteClass = null;
	/**
	 * Single writer shared by every caller asking for the remote or HTTP type.
	 */
	private static MessageIDWriter messageIDWriterRemote = null;
	private static Class browserConsumerRemote = null;

	/**
	 * If any class name cannot be found or a writer cannot be built, the exception is logged and
	 * rethrown as RuntimeException; classes assigned before the failure stay set, but isInited
	 * stays false.
	 */
	public static void init() {
		if (isInited) {
			return;
		}

		try {
			readChannelLocalClass = Class.forName("com.pelbevia.jmsclient.TlqLocalReadChannel");
			readWritePacketLocalClass = Class.forName("com.pelbevia.jms.protocol.TlqLocalReadWritePacket");
			protocolHandlerLocalClass = Class.forName("com.pelbevia.jms.protocol.TlqLocalProtocolHandler");
			streamHandlerLocalClass = Class.forName("com.pelbevia.jms.protocol.io.TlqLocalStreamHandler");
			mqAddressLocalClass = Class.forName("com.pelbevia.jms.protocol.io.TlqLocalMQAddress");
			msgIDWriterLocalClass = Class.forName("com.pelbevia.jmsclient.TlqLocalMessageIDWriter");
			browserConsumerLocal = Class.forName("com.pelbevia.tmqi.jmsclient.LocalBrowserConsumer");

			readChannelRemoteClass = Class.forName("com.pelbevia.jmsclient.TlqRemoteReadChannel");
			readWritePacketRemoteClass = Class.forName("com.pelbevia.jms.protocol.TlqRemoteReadWritePacket");
			protocolHandlerRemoteClass = Class.forName("com.pelbevia.jms.protocol.TlqRemoteProtocolHandler");
			streamHandlerRemoteClass = Class.forName("com.pelbevia.jms.protocol.io.TlqRemoteStreamHandler");
			streamHandlerHTTPClass = Class.forName("com.pelbevia.jms.protocol.http.HTTPStreamHandler");
			mqAddressRemoteClass = Class.forName("com.pelbevia.jms.protocol.io.TlqRemoteMQAddress");
			msgIDWriterRemoteClass = Class.forName("com.pelbevia.jmsclient.TlqRemoteMessageIDWriter");
			browserConsumerRemote = Class.forName("com.pelbevia.tmqi.jmsclient.RemoteBrowserConsumer");

			// Writers are created eagerly with their no-arg constructors, so a writer class
			// without one makes the whole init fail.
			messageIDWriterLocal = (MessageIDWriter) msgIDWriterLocalClass.newInstance();
			messageIDWriterRemote = (MessageIDWriter) msgIDWriterRemoteClass.newInstance();

			isInited = true;
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException("get class " + e.getMessage() + "fail.");
		}

	}

	/**
	 * Creates a new instance on each call; remote (2) and HTTP (3) share the remote class. Before
	 * init the class field is still null, and the resulting exception is turned into a
	 * RuntimeException by the catch.
	 */
	public static UnifiedReadChannel createReadChannel(int type) {

		UnifiedReadChannel readChannel = null;
		try {
			if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL) {
				readChannel = (UnifiedReadChannel) readChannelLocalClass.newInstance();

			} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE || type == InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP) {
				readChannel = (UnifiedReadChannel) readChannelRemoteClass.newInstance();

			}
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException("instance class " + e.getMessage() + " fail.");
		}

		return readChannel;

	}

	/**
	 * Same dispatch as createReadChannel: 1 gives the local packet class, 2 or 3 the remote one,
	 * anything else null.
	 */
	public static ReadWritePacket createReadWritePacket(int type) {
		ReadWritePacket pkt = null;
		try {
			if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL) {
				pkt = (ReadWritePacket) readWritePacketLocalClass.newInstance();
			} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE || type == InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP) {
				pkt = (ReadWritePacket) readWritePacketRemoteClass.newInstance();
			}
		} catch (Exception e) {
			logger.error("create ReadWritePacket fail.", e);
			throw new RuntimeException("instance class " + e.getMessage() + " fail.");
		}
		return pkt;
	}

	public static ProtocolHandler createProtocolHandle(int type) {
		ProtocolHandler protocolHandler = null;

		try {
			if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL) {
				protocolHandler = (ProtocolHandler) protocolHandlerLocalClass.newInstance();
			} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE || type == InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP) {
				protocolHandler = (ProtocolHandler) protocolHandlerRemoteClass.newInstance();
			}
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException("instance class " + e.getMessage() + " fail.");
		}
		return protocolHandler;
	}

	/**
	 * Only factory with a separate HTTP branch: type 2 yields the remote stream handler, type 3
	 * the HTTP stream handler class.
	 */
	public static StreamHandler createStreamHandler(int type) {
		StreamHandler streamHandler = null;

		try {
			if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL) {
				streamHandler = (StreamHandler) streamHandlerLocalClass.newInstance();
			} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE) {
				streamHandler = (StreamHandler) streamHandlerRemoteClass.newInstance();
			} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP) {
				streamHandler = (StreamHandler) streamHandlerHTTPClass.newInstance();
			}
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException("instance class " + e.getMessage() + " fail.");
		}
		return streamHandler;
	}

	public static MQAddress createMQAddress(int type) {
		MQAddress mqAddress = null;

		try {
			if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL) {
				mqAddress = (MQAddress) mqAddressRemoteClass.newInstance();
			} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE || type == InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP) {
				mqAddress = (MQAddress) mqAddressRemoteClass.newInstance();
			}
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException("instance class " + e.getMessage() + " fail.");
		}
		return mqAddress;

	}

	/**
	 * Type-independent variant that always builds the remote address class.
	 */
	public static MQAddress createMQAddress() {
		MQAddress mqAddress = null;

		try {
			mqAddress = (MQAddress) mqAddressRemoteClass.newInstance();
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException("instance class " + e.getMessage() + " fail.");
		}
		return mqAddress;

	}

	/**
	 * Returns the cached shared writers instead of new objects; null if init has not run or the
	 * type is unmatched.
	 */
	public static MessageIDWriter createMessageIDWriter(int type) {

		try {
			if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL) {
				return messageIDWriterLocal;
			} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE || type == InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP) {
				return messageIDWriterRemote;
			}
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException("instance class " + e.getMessage() + " fail.");
		}

		return null;
	}

	/**
	 * Chooses the class by type, then calls its public constructor taking (QueueBrowserImpl,
	 * Destination, String), passing the queue as the Destination argument.
	 */
	public static BrowserConsumer createBrowserConsumer(int type, QueueBrowserImpl queueBrowserImpl, Queue queue,
			String selector) {
		Class clazz = null;
		if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL) {
			clazz = browserConsumerLocal;
		} else if (type == InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE || type == InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP) {
			clazz = browserConsumerRemote;
		}

		try {
			Constructor constructor = clazz.getConstructor(new Class[] { QueueBrowserImpl.class, Destination.class,
					String.class });
			return (BrowserConsumer) constructor.newInstance(new Object[] { queueBrowserImpl, queue, selector });
		} catch (Exception e) {
			// An unmatched type leaves clazz null, so getConstructor throws and the message
			// reports the class as null; unlike the other factories, the cause is neither logged
			// nor attached.
			throw new RuntimeException("instance class " + clazz + " fail.");
		}
	}

}
