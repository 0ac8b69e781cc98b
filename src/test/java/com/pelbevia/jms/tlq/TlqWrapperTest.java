package com.pelbevia.jms.tlq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.jms.protocol.TlqLocalReadWritePacket;
import com.pelbevia.tlq.basement.TlqMessage;
import com.pelbevia.tlq.basement.TlqMsgOpt;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The packet / kernel message mapping of TlqWrapper (no kernel is called).
 */
public class TlqWrapperTest {

    @Test
    public void packetSurvivesTheKernelMessageWithHeaderPropertiesAndBody() throws Exception {
        TlqLocalReadWritePacket pkt = new TlqLocalReadWritePacket();
        pkt.setPacketType(1);
        pkt.setConsumerID(9000000000L);
        pkt.setProducerID(77L);
        pkt.setTransactionID(12L);
        pkt.setExpiration(1700000005000L);
        pkt.setTimeToLive(5000L);
        pkt.setTimestamp(1700000000000L);
        pkt.setPriority(7);
        pkt.setIsQueue(true);
        pkt.setPersistent(true);
        pkt.setRedelivered(true);
        pkt.setSendAcknowledge(true);
        pkt.setFlag(1024, true);
        pkt.setDestination("lq1");
        pkt.setDestinationClass("com.pelbevia.tmqi.Queue");
        pkt.setMessageID("ID:0001");
        pkt.setFixedMessageID("sub-3");
        pkt.setCorrelationID("corr");
        pkt.setReplyTo("tq");
        pkt.setReplyToClass("com.pelbevia.tmqi.Queue");
        pkt.setMessageType("order");
        pkt.setSrcNode("node1");
        pkt.setPubQueue("pubq");
        pkt.setSubQueue("subq");
        Hashtable props = new Hashtable();
        props.put("b", Boolean.TRUE);
        props.put("y", new Byte((byte) -3));
        props.put("s", new Short((short) 300));
        props.put("i", new Integer(-5));
        props.put("l", new Long(1L << 40));
        props.put("f", new Float(1.5f));
        props.put("d", new Double(-2.25));
        props.put("t", "text \u4e2d");
        pkt.setProperties(props);
        byte[] body = new byte[] {0, 1, (byte) 0xff, 42};
        pkt.setMessageBody(body);

        TlqMessage msg = new TlqMessage();
        TlqMsgOpt opt = new TlqMsgOpt();
        TlqWrapper.toKernelMessage(pkt, msg, opt);
        assertEquals(1, opt.OperateType);
        assertEquals("9000000000", opt.AnsId);

        TlqLocalReadWritePacket back = TlqWrapper.toPacket(msg, opt);
        assertEquals(1, back.getPacketType());
        assertEquals(9000000000L, back.getConsumerID());
        assertEquals(77L, back.getProducerID());
        assertEquals(12L, back.getTransactionID());
        assertEquals(1700000005000L, back.getExpiration());
        assertEquals(5000L, back.getTimeToLive());
        assertEquals(1700000000000L, back.getTimestamp());
        assertEquals(7, back.getPriority());
        assertTrue(back.getIsQueue());
        assertTrue(back.getPersistent());
        assertTrue(back.getRedelivered());
        assertTrue(back.getSendAcknowledge());
        assertTrue(back.getFlag(1024));
        assertFalse(back.getIsLast());
        assertEquals("lq1", back.getDestination());
        assertEquals("com.pelbevia.tmqi.Queue", back.getDestinationClass());
        assertEquals("ID:0001", back.getMessageID());
        assertEquals("sub-3", back.getFixedMessageID());
        assertEquals("corr", back.getCorrelationID());
        assertEquals("tq", back.getReplyTo());
        assertEquals("com.pelbevia.tmqi.Queue", back.getReplyToClass());
        assertEquals("order", back.getMessageType());
        assertEquals("node1", back.getSrcNode());
        assertEquals("pubq", back.getPubQueue());
        assertEquals("subq", back.getSubQueue());
        assertEquals(props, back.getProperties());
        assertArrayEquals(body, back.getMessageBody());
    }
}
