/*
 * Serialises a message identity for remote mode as three fields: a long consumer or interest ID,
 * the message ID string and a long sequence ID. The overloads take these from a MessageImpl, an
 * unacknowledged-message record, or a packet whose command carries the sequence ID.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.remote.protocol.command.BaseMessage;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.jmsclient.MessageIDWriter;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.SessionImpl;
import com.pelbevia.tmqi.util.TupleInput;
import com.pelbevia.tmqi.util.TupleOutput;

import java.io.IOException;

/**
 * 远程模式ID序列化器
 * @see MessageIDWriter
 */
public class TlqRemoteMessageIDWriter implements MessageIDWriter
{
    /**
     * 把消息ID输出到流中
     *@param out 消息ID目标流
     *@param msg 输出的消息实例
     */
    public void writeID(TupleOutput out, MessageImpl msg) throws IOException
    {

        TupleOutput realAckMsgInfo = msg.getRealAckMsgInfo();

        // Without stored ack info, the fixed message ID is written rather than the packet's
        // message ID.
        if (realAckMsgInfo == null)
        {
            out.writeLong(msg.getInterestID());
            out.writeString(msg.getFixedMessageID());
            out.writeLong(msg.getSeqId());


        }
        else
        {
            // With stored ack info, the first long and string are read back out of its buffer and
            // rewritten, followed by a further long from the same input, rather than copying the
            // raw bytes.
            TupleInput input = new TupleInput(realAckMsgInfo.getBufferBytes(), 
                realAckMsgInfo.getBufferOffset(), realAckMsgInfo.getBufferLength());
            out.writeLong(input.readLong());
            out.writeString(input.readString());

            input.mark(realAckMsgInfo.getBufferLength()-8);
            input.reset();
            out.writeLong(input.readLong());
        }

    }

    /**
     * 把消息ID输出到流中
     *@param out 消息ID目标流
     *@param msg 输出的消息实例
     */
    public void writeID(TupleOutput out, SessionImpl.UnAckedMessage msg) throws IOException
    {
        out.writeLong(msg.getConsumerID());
        out.writeString(msg.getMsgId());
        out.writeLong(msg.getSeqId());


    }

    /**
     * 把消息ID输出到流中
     *@param out 消息ID目标流
     *@param msg 输出的消息实例
     */
    public void writeID(TupleOutput out, ReadOnlyPacket msg) throws IOException
    {
        out.writeLong(msg.getConsumerID());
        out.writeString(msg.getMessageID());
        // The packet must be a TlqRemoteReadWritePacket whose command is a BaseMessage, or the
        // casts throw ClassCastException.
        BaseMessage message = (BaseMessage)((TlqRemoteReadWritePacket)msg).getCommand();
        out.writeLong(message.getSeqId());

    }

}
