package com.pelbevia.jms.tlq;

import com.pelbevia.jms.protocol.TlqLocalReadWritePacket;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tlq.basement.LocalBasement;
import com.pelbevia.tlq.basement.TlqException;
import com.pelbevia.tlq.basement.TlqId;
import com.pelbevia.tlq.basement.TlqMessage;
import com.pelbevia.tlq.basement.TlqMsgOpt;
import com.pelbevia.tlq.basement.TlqQCUHdl;
import com.pelbevia.tmqi.io.PacketProperties;
import com.pelbevia.tmqi.io.ReadWritePacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * The local route's link to the JMS kernel of a QCU, over {@link LocalBasement}: one kernel connection
 * (Jms_Conn with the QCU name), each packet written with Jms_Write, replies read with Jms_Read flag 0,
 * messages and the 120, 137 and 160 packets read with Jms_Read flag 1, Jms_DisConn at close.
 * <p>
 * A packet and a kernel message map one to one, in both directions:
 * <ul>
 * <li>TlqMsgOpt.OperateType = the packet type;</li>
 * <li>TlqMsgOpt.AnsId = the consumerID in decimal: the ack id of a request and of its reply, the consumer's
 * interest id on a delivered message;</li>
 * <li>TlqMessage.MsgOperateInfo = the other header fields as a {@link PacketProperties} table: Long
 * "transactionID", "producerID", "expiration" (ms), "timeToLive" (ms), "timestamp" (ms); Integer "priority",
 * "flags" (1 queue, 2 redelivered, 4 persistent, 16 send acknowledge, 32 last of a browse batch,
 * 1024 compress, 2048 indempotent); String "destination", "destinationClass", "messageID",
 * "fixedMessageID", "correlationID", "replyTo", "replyToClass", "messageType", "srcNode", "pubQueue",
 * "subQueue", present when set (an absent entry leaves the packet's default);</li>
 * <li>the property block (TlqMessage.setProperties(byte[]) / getProperties()) = the packet's property table,
 * typed, as a {@link PacketProperties} table; null when the packet has none (UserPropertyLen and
 * UserPropertyNum are not used);</li>
 * <li>the message data (setMsgData / getMsgData) = the body, null when there is none; MsgSize = its length.</li>
 * </ul>
 * The kernel takes Jms_Write and both Jms_Read calls from different threads at the same time: a pending read
 * must not hold up a write or the other read. Jms_DisConn ends a read pending on the connection with a
 * TlqException; after closeConnection both reads throw without calling the kernel.
 */
public class TlqWrapper
{
    static Logger logger = LoggerFactory.getLogger(TlqWrapper.class);

    private static final int READ_REPLY = 0;
    private static final int READ_MESSAGE = 1;

    private String qcuName;
    private LocalBasement basement = null;
    private TlqId connId = null;
    private TlqQCUHdl connHdl = null;
    private volatile boolean closed = false;

    public TlqWrapper(String qcuName)
    {
        this.qcuName = qcuName;
    }

    /**
     * Connects to the kernel of the QCU; loads the kernel library.
     */
    public void openConnection() throws TlqException
    {
        try {
            basement = new LocalBasement();
        } catch (UnsatisfiedLinkError e) {
            throw new TlqException("kernel library jtlq_direct cannot be loaded: " + e.getMessage());
        }
        TlqId id = new TlqId();
        TlqQCUHdl hdl = new TlqQCUHdl();
        hdl.setQCUName(qcuName);
        basement.Jms_Conn(id, hdl);
        connId = id;
        connHdl = hdl;
        if (logger.isDebugEnabled()) {
            logger.debug("connected to the kernel of QCU {}", qcuName);
        }
    }

    public void closeConnection() throws TlqException
    {
        if (closed) {
            return;
        }
        closed = true;
        if (connId != null) {
            basement.Jms_DisConn(connId, connHdl);
            if (logger.isDebugEnabled()) {
                logger.debug("disconnected from the kernel of QCU {}", qcuName);
            }
        }
    }

    /** Writes a packet of the local route (a TlqLocalReadWritePacket) to the kernel. */
    public void jmsWrite(ReadWritePacket pkt) throws TlqException, IOException
    {
        checkOpen();
        TlqMessage msg = new TlqMessage();
        TlqMsgOpt opt = new TlqMsgOpt();
        toKernelMessage((TlqLocalReadWritePacket) pkt, msg, opt);
        basement.Jms_Write(connId, connHdl, msg, opt);
    }

    /** Waits for the next reply. */
    public ReadWritePacket jmsAckRead() throws TlqException, IOException
    {
        return read(READ_REPLY);
    }

    /** Waits for the next message (types 1-7) or stop reply (120), pause (137) or goodbye (160). */
    public ReadWritePacket jmsMessageRead() throws TlqException, IOException
    {
        return read(READ_MESSAGE);
    }

    private ReadWritePacket read(int flag) throws TlqException, IOException
    {
        checkOpen();
        TlqMessage msg = new TlqMessage();
        TlqMsgOpt opt = new TlqMsgOpt();
        basement.Jms_Read(connId, connHdl, msg, opt, flag);
        return toPacket(msg, opt);
    }

    private void checkOpen() throws TlqException
    {
        if (closed) {
            throw new TlqException("connection to the kernel of QCU " + qcuName + " is closed");
        }
        if (connId == null) {
            throw new TlqException("connection to the kernel of QCU " + qcuName + " is not open");
        }
    }

    /** Fills a kernel message and its options from a packet (see the class comment). */
    static void toKernelMessage(TlqLocalReadWritePacket pkt, TlqMessage msg, TlqMsgOpt opt) throws IOException
    {
        opt.OperateType = pkt.getPacketType();
        opt.AnsId = String.valueOf(pkt.getConsumerID());

        Hashtable header = new Hashtable();
        header.put("transactionID", new Long(pkt.getTransactionID()));
        header.put("producerID", new Long(pkt.getProducerID()));
        header.put("expiration", new Long(pkt.getExpiration()));
        header.put("timeToLive", new Long(pkt.getTimeToLive()));
        header.put("timestamp", new Long(pkt.getTimestamp()));
        header.put("priority", new Integer(pkt.getPriority()));
        int flags = 0;
        for (int bit = 1; bit > 0; bit <<= 1) {
            if (pkt.getFlag(bit)) {
                flags |= bit;
            }
        }
        header.put("flags", new Integer(flags));
        putString(header, "destination", pkt.getDestination());
        putString(header, "destinationClass", pkt.getDestinationClass());
        putString(header, "messageID", pkt.getMessageID());
        putString(header, "fixedMessageID", pkt.getFixedMessageID());
        putString(header, "correlationID", pkt.getCorrelationID());
        putString(header, "replyTo", pkt.getReplyTo());
        putString(header, "replyToClass", pkt.getReplyToClass());
        putString(header, "messageType", pkt.getMessageType());
        putString(header, "srcNode", pkt.getSrcNode());
        putString(header, "pubQueue", pkt.getPubQueue());
        putString(header, "subQueue", pkt.getSubQueue());
        msg.MsgOperateInfo = encode(header);

        Hashtable props;
        try {
            props = pkt.getProperties();
        } catch (ClassNotFoundException e) {
            throw new IOException(e.toString());
        }
        if (props != null) {
            msg.setProperties(encode(props));
        }

        byte[] body = pkt.getMessageBody();
        msg.setMsgData(body);
        msg.MsgSize = (body == null) ? 0 : body.length;
    }

    /** Makes the packet a kernel message and its options describe (see the class comment). */
    static TlqLocalReadWritePacket toPacket(TlqMessage msg, TlqMsgOpt opt) throws IOException
    {
        TlqLocalReadWritePacket pkt = new TlqLocalReadWritePacket();
        pkt.setPacketType(opt.OperateType);
        if (opt.AnsId != null && opt.AnsId.trim().length() > 0) {
            pkt.setConsumerID(Long.parseLong(opt.AnsId.trim()));
        }

        if (msg.MsgOperateInfo != null) {
            Hashtable h = decode(msg.MsgOperateInfo);
            pkt.setTransactionID(longOf(h, "transactionID", pkt.getTransactionID()));
            pkt.setProducerID(longOf(h, "producerID", pkt.getProducerID()));
            pkt.setExpiration(longOf(h, "expiration", pkt.getExpiration()));
            pkt.setTimeToLive(longOf(h, "timeToLive", pkt.getTimeToLive()));
            pkt.setTimestamp(longOf(h, "timestamp", pkt.getTimestamp()));
            Object priority = h.get("priority");
            if (priority != null) {
                pkt.setPriority(((Integer) priority).intValue());
            }
            Object flags = h.get("flags");
            if (flags != null) {
                pkt.setFlag(((Integer) flags).intValue(), true);
            }
            pkt.setDestination(stringOf(h, "destination", pkt.getDestination()));
            pkt.setDestinationClass(stringOf(h, "destinationClass", pkt.getDestinationClass()));
            pkt.setMessageID(stringOf(h, "messageID", pkt.getMessageID()));
            pkt.setFixedMessageID(stringOf(h, "fixedMessageID", pkt.getFixedMessageID()));
            pkt.setCorrelationID(stringOf(h, "correlationID", pkt.getCorrelationID()));
            pkt.setReplyTo(stringOf(h, "replyTo", pkt.getReplyTo()));
            pkt.setReplyToClass(stringOf(h, "replyToClass", pkt.getReplyToClass()));
            pkt.setMessageType(stringOf(h, "messageType", pkt.getMessageType()));
            pkt.setSrcNode(stringOf(h, "srcNode", pkt.getSrcNode()));
            pkt.setPubQueue(stringOf(h, "pubQueue", pkt.getPubQueue()));
            pkt.setSubQueue(stringOf(h, "subQueue", pkt.getSubQueue()));
        }

        byte[] props = msg.getProperties();
        if (props != null) {
            pkt.setProperties(decode(props));
        }
        pkt.setMessageBody(msg.getMsgData());
        return pkt;
    }

    private static void putString(Hashtable header, String key, String value)
    {
        if (value != null) {
            header.put(key, value);
        }
    }

    private static long longOf(Hashtable h, String key, long dflt)
    {
        Object v = h.get(key);
        return (v == null) ? dflt : ((Long) v).longValue();
    }

    private static String stringOf(Hashtable h, String key, String dflt)
    {
        Object v = h.get(key);
        return (v == null) ? dflt : (String) v;
    }

    private static byte[] encode(Map table) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PacketProperties.write(table, bos);
        return bos.toByteArray();
    }

    private static Hashtable decode(byte[] table) throws IOException
    {
        return PacketProperties.parseProperties(new ByteArrayInputStream(table));
    }
}
