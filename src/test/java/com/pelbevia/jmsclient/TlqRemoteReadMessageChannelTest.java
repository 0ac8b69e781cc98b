package com.pelbevia.jmsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;
import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.BaseMessage;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.ConnectionId;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.command.LocalTransactionId;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.command.MessageId;
import com.pelbevia.remote.protocol.command.PartialMessage;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.remote.protocol.command.SessionId;
import com.pelbevia.remote.protocol.command.TmqiQueue;
import com.pelbevia.testsupport.Doubles;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/**
 * Messages and file infos in several frames: a large message sent by the client's partial-message
 * path comes back whole, and the remote read channel joins the parts the server pushes.
 */
public class TlqRemoteReadMessageChannelTest {

    private final ConnectionId connectionId = new ConnectionId((short) 3);

    @Test
    public void aLargeMessageSentInPartsIsReadBackWhole() throws Exception {
        byte[] body = new byte[100000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        char[] note = new char[40000];
        Arrays.fill(note, 'n');

        // the message as the remote handler fills it before writeJMSMessage sends it
        TlqRemoteReadWritePacket sent = new TlqRemoteReadWritePacket();
        sent.setMessageBody(body);
        sent.setCorrelationID("corr-7");
        sent.setMessageType("orders");
        sent.setPriority(7);
        sent.setPersistent(true);
        sent.setTimestamp(1700000000123L);
        sent.setExpiration(5);
        sent.setReplyTo("replies");
        sent.setReplyToClass("com.pelbevia.tmqi.Queue");
        Hashtable props = new Hashtable();
        props.put("JMSExpiration", new Long(1700000005123L));
        props.put("JMS_TONG_MessageType", new Integer(2));
        props.put("note", new String(note));
        props.put("count", new Integer(3));
        props.put("flag", Boolean.TRUE);
        props.put("small", new Short((short) 7));
        props.put("tiny", new Byte((byte) -3));
        props.put("ratio", new Double(0.25));
        sent.setProperties(props);
        Message msg = sent.operateCommandAsMessage();
        ProducerId producerId = new ProducerId(new SessionId(connectionId, 1), 9);
        msg.setProducerId(producerId);
        msg.setMessageId(new MessageId("ID:0123456789abcdef0123456789abcd"));
        msg.setDestination(new TmqiQueue("orders.in"));
        msg.setMessageType(2);
        msg.setTransactionId(new LocalTransactionId(connectionId, 11));
        msg.setUsrContext("ctx".getBytes());
        msg.setGroupID("group");
        msg.setGroupSequence(4);
        Hashtable sentProperties = new Hashtable(sent.getProperties());

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OpenWireFormat format = wireFormat();
        new PartialMessageMarshaller(32768, 384).sendWithPartial(msg, new DataOutputStream(wire), format,
                handler(), false, null, new Long(77), producer(9));

        // read back and joined as a receiver joins the parts of one message
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        TlqRemoteReadWritePacket whole = new TlqRemoteReadWritePacket();
        whole.setCommand((Command) format.unmarshal(in));
        BaseMessage part = whole.operateCommandAsMessage();
        int frames = 1;
        while (!part.isLast()) {
            part = (BaseMessage) format.unmarshal(in);
            assertEquals(msg.getMessageId().getValue(), part.getMessageId().getValue());
            whole.appendPartialMessage(part);
            frames++;
        }
        whole.setPartialBufToMessage();
        assertEquals(0, in.available());
        assertTrue("frames: " + frames, frames >= 5);

        Message got = whole.operateCommandAsMessage();
        assertArrayEquals(body, got.getContent());
        assertEquals(sentProperties, whole.getProperties());
        assertEquals(producerId, got.getProducerId());
        assertEquals(msg.getMessageId().getValue(), got.getMessageId().getValue());
        assertEquals("orders.in", got.getDestination().getDestinationName());
        assertEquals(new LocalTransactionId(connectionId, 11).toString(), got.getTransactionId().toString());
        assertArrayEquals("ctx".getBytes(), got.getUsrContext());
        assertEquals("group", got.getGroupID());
        assertEquals(4, got.getGroupSequence());
        assertEquals(2, got.getMessageType());
        assertEquals(5, got.getExpiration());
        assertEquals(body.length, got.getMsgSize());

        // the header values MessageImpl reads from the packet
        assertEquals("corr-7", whole.getCorrelationID());
        assertEquals("orders", whole.getMessageType());
        assertEquals(1700000005123L, whole.getExpiration());
        assertEquals(1700000000123L, whole.getTimestamp());
        assertEquals(7, whole.getPriority());
        assertTrue(whole.getPersistent());
        assertFalse(whole.getRedelivered());
        assertEquals("replies", whole.getReplyTo());
        assertEquals("com.pelbevia.tmqi.Queue", whole.getReplyToClass());
        assertEquals("orders.in", whole.getDestination());
        assertEquals("com.pelbevia.tmqi.Queue", whole.getDestinationClass());
        assertTrue(whole.getIsQueue());
    }

    @Test
    public void partsOfPushedMessagesAreJoinedBySeqId() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OpenWireFormat format = wireFormat();
        format.marshal(part(new Message(), 1, "a1", false), new DataOutputStream(wire));
        format.marshal(part(new Message(), 2, "b1", false), new DataOutputStream(wire));
        format.marshal(part(new PartialMessage(), 2, "b2", true), new DataOutputStream(wire));
        format.marshal(part(new PartialMessage(), 1, "a2", true), new DataOutputStream(wire));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        Map partials = new HashMap();
        assertNull(join(partials, format.unmarshal(in)));
        assertNull(join(partials, format.unmarshal(in)));
        assertEquals("b1b2", new String(join(partials, format.unmarshal(in)).getMessageBody()));
        assertEquals("a1a2", new String(join(partials, format.unmarshal(in)).getMessageBody()));
        assertTrue(partials.isEmpty());
    }

    private static BaseMessage part(BaseMessage frame, long seqId, String content, boolean last) {
        frame.setSeqId(seqId);
        frame.setContent(content.getBytes());
        frame.setLast(last);
        if (frame instanceof Message) {
            ((Message) frame).setMsgSize(4);
        }
        return frame;
    }

    private static TlqRemoteReadWritePacket join(Map partials, Object command) throws Exception {
        TlqRemoteReadWritePacket pkt = new TlqRemoteReadWritePacket();
        pkt.setCommand((Command) command);
        return TlqRemoteReadMessageChannel.joinMessage(partials, pkt);
    }

    @Test
    public void aFileInfoInSeveralFramesIsJoinedIntoItsFirstFrame() throws Exception {
        Hashtable props = new Hashtable();
        for (int i = 0; i < 300; i++) {
            props.put("property" + i, "value of property " + i);
        }
        JMQByteArrayOutputStream os = new JMQByteArrayOutputStream(new byte[64]);
        TlqKnlMessagePropertiesUtil.getByte(props, os);
        byte[] encoded = Arrays.copyOf(os.getBuf(), os.getCount());

        // the first frame carries the file's header, every frame a slice of the properties
        ConsumerId consumerId = new ConsumerId(new SessionId(connectionId, 1), 5);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OpenWireFormat format = wireFormat();
        int slice = encoded.length / 3 + 1;
        for (int offset = 0, seq = 0; offset < encoded.length; offset += slice, seq++) {
            FileInfo frame = new FileInfo();
            frame.setSeqId(31);
            frame.setSeq(seq);
            frame.setMarshalledProperties(Arrays.copyOfRange(encoded, offset, Math.min(encoded.length, offset + slice)));
            frame.setLast(offset + slice >= encoded.length);
            if (seq == 0) {
                frame.setTargetConsumerId(consumerId);
                frame.setMessageId(new MessageId("ID:fedcba9876543210fedcba9876543210"));
                frame.setFileName("\"report.txt\"");
                frame.setFileSize(12345);
                frame.setPieceSize(4096);
                frame.setPropSize(encoded.length);
                frame.setPropNum(props.size());
            }
            format.marshal(frame, new DataOutputStream(wire));
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        Map infos = new HashMap();
        assertNull(TlqRemoteReadMessageChannel.joinFileInfo(infos, (FileInfo) format.unmarshal(in)));
        assertNull(TlqRemoteReadMessageChannel.joinFileInfo(infos, (FileInfo) format.unmarshal(in)));
        FileInfo whole = TlqRemoteReadMessageChannel.joinFileInfo(infos, (FileInfo) format.unmarshal(in));
        assertEquals(0, in.available());

        assertSame(whole, infos.get(new Long(31)));
        assertEquals(consumerId, whole.getTargetConsumerId());
        assertEquals("\"report.txt\"", whole.getFileName());
        assertEquals(12345, whole.getFileSize());
        assertEquals(4096, whole.getPieceSize());
        assertArrayEquals(encoded, whole.getMarshalledProperties());
    }

    private static OpenWireFormat wireFormat() {
        OpenWireFormat format = new OpenWireFormat();
        format.setTightEncodingEnabled(true);
        format.setVersion(3);
        return format;
    }

    private static TlqRemoteProtocolHandler handler() {
        TlqRemoteProtocolHandler handler = new TlqRemoteProtocolHandler();
        handler.partialMessageErrorAckMap = new ConcurrentHashMap();
        return handler;
    }

    /** A producer made without its constructor (which needs a session): only its window is used. */
    private static MessageProducerImpl producer(long producerID) throws Exception {
        MessageProducerImpl producer = (MessageProducerImpl) Doubles.withoutConstructor(MessageProducerImpl.class);
        producer.producerStates = new Hashtable();
        producer.producerStates.put(new Long(producerID), new MessageProducerImpl.ProducerState());
        return producer;
    }
}
