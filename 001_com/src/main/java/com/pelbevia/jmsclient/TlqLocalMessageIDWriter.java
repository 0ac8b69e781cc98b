/*
 * Serialises a message identity for local mode in one layout. The layout is the consumer or
 * interest ID as a long, then the message ID, queue flag, destination, source node and sub-queue.
 * The three overloads take that data from a MessageImpl, an unacknowledged-message record or a raw
 * packet, so callers can write the same layout from whichever they hold.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.jmsclient.MessageIDWriter;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.SessionImpl;
import com.pelbevia.tmqi.util.TupleOutput;

import java.io.IOException;

/**
 * 本端local模式ID序列化器
 * @see MessageIDWriter
 */
public class TlqLocalMessageIDWriter implements MessageIDWriter
{
    static Logger logger = LoggerFactory.getLogger(TlqLocalMessageIDWriter.class);

    /**
     * 把消息ID输出到流中
     *@param out 消息ID目标流
     *@param msg 输出的消息实例
     */
    public void writeID(TupleOutput out, MessageImpl msg) throws IOException
    {
        if(logger.isDebugEnabled())
            logger.debug("InterestID:{},messageID:{},destination:{},isQueue:{},srcNode:{}", 
            new Object[]{new Long(msg.getInterestID()), msg.getPacket().getMessageID(),
                msg.getPacket().getDestination(), new Boolean(msg.getPacket().getIsQueue()), 
                msg.getPacket().getSrcNode()});

        // When the message carries stored ack info, those bytes are copied instead of rebuilt,
        // leaving off the buffer's final 8 bytes. For example, a 60-byte buffer contributes 52
        // bytes.
        TupleOutput realAckMsgInfo = msg.getRealAckMsgInfo();
        if (realAckMsgInfo == null)
        {
            out.writeLong(msg.getInterestID());
            out.writeString(msg.getPacket().getMessageID());
            out.writeBoolean(msg.getPacket().getIsQueue());
            out.writeString(msg.getPacket().getDestination());
            out.writeString(msg.getPacket().getSrcNode());
            out.writeString(msg.getPacket().getSubQueue());
        }
        else
        {
            out.write(realAckMsgInfo.getBufferBytes(), realAckMsgInfo.getBufferOffset(),
                realAckMsgInfo.getBufferLength()-8);
        }

    }

    /**
     * 把消息ID输出到流中
     *@param out 消息ID目标流
     *@param msg 输出的消息实例
     */
    public void writeID(TupleOutput out, SessionImpl.UnAckedMessage msg) throws IOException
    {
        // Same field order as the MessageImpl branch above, with the consumer ID in place of the
        // interest ID.
        out.writeLong(msg.getConsumerID());
        out.writeString(msg.getMsgId());
        out.writeBoolean(msg.getIsQueue());
        out.writeString(msg.getDestination());
        out.writeString(msg.getSrcNode());
        out.writeString(msg.getSubQueue());
    }

    /**
     * 把消息ID输出到流中
     *@param out 消息ID目标流
     *@param msg 输出的消息实例
     */
    public void writeID(TupleOutput out, ReadOnlyPacket msg) throws IOException
    {
        // Takes every field directly from the packet's header accessors.
        out.writeLong(msg.getConsumerID());
        out.writeString(msg.getMessageID());
        out.writeBoolean(msg.getIsQueue());
        out.writeString(msg.getDestination());
        out.writeString(msg.getSrcNode());
        out.writeString(msg.getSubQueue());
    }

}
