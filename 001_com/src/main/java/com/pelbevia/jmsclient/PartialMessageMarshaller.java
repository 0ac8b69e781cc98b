/*
 * Splits one outgoing Message into a series of framed packets no larger than partSize and writes
 * them to a stream. sendWithPartial decides, packet by packet, how many property bytes and then
 * content bytes to carry, waits for producer window space, and calls marshal, which writes the
 * frame and then advances the shared offsets. The first packet, recognised by both offsets still
 * being zero, carries the full message header with type 23; later ones carry only base fields and
 * a slice, with type 60. The offsets and slice sizes are instance fields read during marshalling,
 * so one instance serves one send at a time.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.util.ByteSequence;
import com.pelbevia.protocol.util.DataByteArrayOutputStream;
import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.v3.BaseMessageMarshaller;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

public class PartialMessageMarshaller extends BaseMessageMarshaller {

	static Logger logger = LoggerFactory.getLogger(PartialMessageMarshaller.class);

	/**
	 * Reused buffer for loose encoding with a size prefix, restarted for each packet so the body
	 * length is known before it is written.
	 */
	DataByteArrayOutputStream bytesOut = new DataByteArrayOutputStream();
	/**
	 * 0 means no splitting: the whole message goes in one packet.
	 */
	private int partSize = 0;
	/**
	 * Current slice sizes and offsets: marshal writes bytes [offset, offset + size) of each array,
	 * then adds the size to the offset.
	 */
	private int messageContentPktSize = 0;
	private int msgContentoffset = 0;
	private int messagePropertiesPktSize;
	private int msgPropertiesoffset;
	private int msgSeq = 0;// 分包序列
	/**
	 * Room reserved for the first packet's header when its slice is trimmed.
	 */
	private int msgInfoSize = 384;

	protected PartialMessageMarshaller(int partSize, int msgInfoSize) {
		super();
		this.partSize = partSize;
		this.msgInfoSize = msgInfoSize;
	}

	/**
	 * Resets the offsets and sequence on each call, so the same instance can resend a message. Any
	 * exception, including a send error rethrown below, is caught at the end and passed to
	 * ExceptionHandler.handleException with code C4001.
	 */
	public void sendWithPartial(Message msg, DataOutputStream os, OpenWireFormat format, TlqRemoteProtocolHandler handler, boolean needAck, AckQueue tmpQ, Long ackId,
	        MessageProducerImpl producer) throws JMSException {
		try {
			// 施行发送前的语义
			msg.beforeMarshall(format);
			int contentLength = msg.getMsgSize();
			int propertiesLength = msg.getPropSize();
			msg.setCommandId(ackId.intValue());
			msg.setResponseRequired(needAck);
			if (needAck && tmpQ != null) {
				// The queue is entered under ackId before any packet is written, so it is in the
				// table by the time a reply for this ackId can come back.
				handler.connection.addToAckQTable(ackId, tmpQ);
			}
			msgContentoffset = 0;
			msgPropertiesoffset = 0;
			msgSeq = 0;// 第一个包分包序列为0，后续 +1
			msg.setLast(false);
			// The middle clause forces one pass even when both content and properties are empty;
			// after that pass msgSeq is at least 1, so only unsent bytes keep the loop going.
			while (msgContentoffset < contentLength || (msgContentoffset == 0 && msgSeq == 0) || msgPropertiesoffset < propertiesLength) {

				if (partSize == 0) {
					// 如果不分包，把分包长度置为消息body长度
					messageContentPktSize = contentLength;
					messagePropertiesPktSize = propertiesLength;
					// This branch never calls setMsgSeq; raising msgSeq only makes the middle loop
					// clause fail, so the single packet is also the last.
					msgSeq++;// 避免死循环
				} else {
					// 判断是否出错了
					try {
						// Checked before every split packet: without needAck a send error ends the
						// send quietly, with needAck it propagates.
						TlqRemoteProtocolHandler.handleSendError(ackId, handler);
					} catch (JMSException e) {
						if (needAck)
							throw e;
						else {
							logger.debug("send message error ", e);
							return;
						}
					}

					msg.setMsgSeq(msgSeq++);
					// Properties go out before content. Content only starts in the packet that
					// finishes the properties, so the content offset is still 0 here and
					// contentLength is what remains; e.g. on a later packet with partSize 1000 and
					// 300 property bytes left, 300 property bytes and up to 700 content bytes go.
					if (msgPropertiesoffset < propertiesLength) {
						// 表示还有属性没有拆分完毕
						if (propertiesLength - msgPropertiesoffset > partSize)
							messagePropertiesPktSize = partSize;
						else
							messagePropertiesPktSize = (propertiesLength - msgPropertiesoffset);
						messageContentPktSize = partSize - (messagePropertiesPktSize);
						if (contentLength < messageContentPktSize)
							messageContentPktSize = contentLength;
					} else {
						// Properties are done, so the packet carries only content, at most
						// partSize bytes.
						messagePropertiesPktSize = 0;
						if ((contentLength - msgContentoffset) > partSize)
							messageContentPktSize = partSize;
						else
							messageContentPktSize = contentLength - msgContentoffset;
					}
				}
				// Only the first packet holds the full header, so its slice is cut until slice
				// plus msgInfoSize fits in partSize, taking from content first and then from
				// properties. E.g. partSize 1000, msgInfoSize 384, 200 property bytes, 5000
				// content bytes: 200 + 800 + 384 = 1384, needSpace 384, content drops to 416; the
				// next packet then carries 1000 content bytes.
				if (partSize != 0 && msg.getMsgSeq() == 0) {
					int totalLen = messageContentPktSize + messagePropertiesPktSize + msgInfoSize;
					if (totalLen > partSize) {
						int needSpace = totalLen - partSize;
						if (messageContentPktSize >= needSpace)
							messageContentPktSize -= needSpace; // 压缩Body
						else { // 部分properties，不带Body
							messagePropertiesPktSize -= (needSpace - messageContentPktSize);
							messageContentPktSize = 0;
						}
					}
				}
				// Marks the packet that reaches the end of both arrays; the setLast(false) before
				// the loop keeps earlier packets unmarked.
				if (msgContentoffset + messageContentPktSize == contentLength && msgPropertiesoffset + messagePropertiesPktSize == propertiesLength)
					msg.setLast(true);
				// 设置包头
				producer.waitForSpace(msg.getProducerId().getValue());
				// After waitForSpace has blocked for window room, the window's current usage
				// becomes this packet's sequence id; increaseUsage below adds the slice bytes only
				// after the write.
				MessageProducerImpl.ProducerState ps = (MessageProducerImpl.ProducerState) producer.producerStates.get(new Long(msg.getProducerId().getValue()));
				msg.setSeqId(ps.getProducerWindow().getUsage());
				// Holding the handler's lock keeps this packet's bytes together with any other
				// writes that also lock the handler.
				synchronized (handler) {
					marshal(msg, os, format);
					os.flush();
					// 设置最后一次发送的时间
					handler.setTimeToPing(false);
				}
				producer.increaseUsage(msg.getProducerId().getValue(), messageContentPktSize + messagePropertiesPktSize);
				msg.afterMarshall(format);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "C4001", true);
		}
	}

	/**
	 * BaseMessage不填，获取属性和body 一定放在父类
	 */
	public synchronized void marshal(Object o, DataOutputStream dataOut, OpenWireFormat wireFormat) throws IOException {
		// Each call writes one packet and then advances both offsets, so it runs exactly once per
		// packet.
		if (o != null) {
			DataStructure c = (DataStructure) o;
			byte type = getDataStructureType();
			// Tight encoding takes two passes: pass 1 sizes the frame and records presence flags
			// in the BooleanStream, pass 2 writes the fields and reads the flags back, so both
			// passes must visit fields in the same order.
			if (wireFormat.isTightEncodingEnabled()) {
				BooleanStream bs = new BooleanStream();
				int size = 1;
				size += tightMarshal1(wireFormat, c, bs);
				size += bs.marshalledSize();
				if (!wireFormat.isSizePrefixDisabled()) {
					// Marshal the size prefix..
					dataOut.writeShort(size + 3);
				}
				// Marshal the value..
				dataOut.writeByte(1);
				dataOut.writeByte(type);
				bs.marshal(dataOut);
				tightMarshal2(wireFormat, c, dataOut, bs);
			} else {
				DataOutput looseOut = dataOut;
				// With a size prefix the body is built in bytesOut first, because its length is
				// only known afterwards and is written in front as an int.
				if (!wireFormat.isSizePrefixDisabled()) {
					// We need to figure out the size of the payload..
					bytesOut.restart();
					looseOut = bytesOut;
				}
				looseOut.writeByte(type);
				looseMarshal(wireFormat, c, looseOut);
				if (!wireFormat.isSizePrefixDisabled()) {
					ByteSequence sequence = bytesOut.toByteSequence();
					dataOut.writeInt(sequence.getLength());
					dataOut.write(sequence.getData(), sequence.getOffset(), sequence.getLength());
				}
			}
			// Advanced only after the frame is written, so getDataStructureType and the
			// first-or-continuation choice above still saw the offsets from before this packet.
			msgContentoffset += messageContentPktSize;
			msgPropertiesoffset += messagePropertiesPktSize;
			logger.trace("send a message ...{}", c);
		} else {
			// A null object is written as a single 0 byte, preceded by length 1 when size prefixes
			// are on.
			if (!wireFormat.isSizePrefixDisabled()) {
				int size = 1;
				dataOut.writeInt(size);
			}
			dataOut.writeByte(0);
		}

	}

	/**
	 * The three dispatchers and getDataStructureType all key on isFirstPkt, so the size pass,
	 * write pass and type byte agree for each packet.
	 */
	private int tightMarshal1(OpenWireFormat wireFormat, DataStructure c, BooleanStream bs) throws IOException {
		int rc = 0;
		if (!isFirstPkt()) {
			rc = BaseMessagetightMarshal1(wireFormat, c, bs);
		} else {
			rc = FirstParttightMarshal1(wireFormat, c, bs);
		}
		return rc;
	}

	private void tightMarshal2(OpenWireFormat wireFormat, DataStructure c, DataOutputStream dataOut, BooleanStream bs) throws IOException {
		if (!isFirstPkt()) {
			BaseMessagetightMarshal2(wireFormat, c, dataOut, bs);
		} else {
			FirstParttightMarshal2(wireFormat, c, dataOut, bs);
		}
	}

	private void looseMarshal(OpenWireFormat wireFormat, DataStructure c, DataOutput looseOut) throws IOException {
		if (!isFirstPkt()) {
			BaseMessagelooseMarshal(wireFormat, c, looseOut);
		} else {
			FirstPartlooseMarshal(wireFormat, c, looseOut);
		}
	}

	// ----------------------------------------------------------------

	public int BaseMessagetightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
		Message info = (Message) o;

		int rc = super.tightMarshal1(wireFormat, o, bs);
		// A continuation packet carries only the base fields and the two current slices.
		rc += tightMarshalMessageProperties1(info.getMarshalledProperties(), bs);
		rc += tightMarshalMessageContent1(info.getContent(), bs);
		return rc + 0;
	}

	public void BaseMessagetightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs) throws IOException {
		super.tightMarshal2(wireFormat, o, dataOut, bs);

		Message info = (Message) o;
		tightMarshalMessageProperties2(info, dataOut, bs);
		tightMarshalMessageContent2(info, dataOut, bs);
	}

	public void BaseMessagelooseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
		Message info = (Message) o;
		super.looseMarshal(wireFormat, o, dataOut);
		looseMarshalMessageProperties(wireFormat, info, dataOut);
		looseMarshalMessageContent(wireFormat, info, dataOut);
	}

	// ---------------------------------
	public int FirstParttightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
		Message info = (Message) o;

		int rc = super.tightMarshal1(wireFormat, o, bs);
		rc += tightMarshalCachedObject1(wireFormat, info.getTransactionId(), bs);
		rc += tightMarshalString1(info.getGroupID(), bs);
		rc += tightMarshalString1(info.getCorrelationId(), bs);
		// The persistent and compressed flags exist only in the BooleanStream; pass 2 consumes
		// them with bare readBoolean calls at the matching points.
		bs.writeBoolean(info.isPersistent());
		rc += tightMarshalLong1(wireFormat, info.getExpiration(), bs);
		rc += tightMarshalNestedObject1(wireFormat, info.getReplyTo(), bs);
		rc += tightMarshalLong1(wireFormat, info.getTimestamp(), bs);
		bs.writeBoolean(info.isCompressed());
		rc += tightMarshalByteArray1(info.getUsrContext(), bs);
		rc += tightMarshalMessageProperties1(info.getMarshalledProperties(), bs);
		rc += tightMarshalMessageContent1(info.getContent(), bs);

		// 25 is the bytes that FirstParttightMarshal2 writes directly: four ints for sizes, type
		// and property count (16), groupSequence (4), priority (1) and redelivery counter (4).
		return rc + 25;
	}

	public void FirstParttightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs) throws IOException {
		super.tightMarshal2(wireFormat, o, dataOut, bs);
		Message info = (Message) o;
		dataOut.writeInt(info.getMsgSize());
		dataOut.writeInt(info.getPropSize());
		dataOut.writeInt(info.getMessageType());
		dataOut.writeInt(info.getPropNum());

		tightMarshalCachedObject2(wireFormat, info.getTransactionId(), dataOut, bs);

		tightMarshalString2(info.getGroupID(), dataOut, bs);
		dataOut.writeInt(info.getGroupSequence());
		tightMarshalString2(info.getCorrelationId(), dataOut, bs);
		// Consumes the persistent flag from pass 1 so that the flags read after it stay aligned.
		bs.readBoolean();
		tightMarshalLong2(wireFormat, info.getExpiration(), dataOut, bs);
		byte pri = info.getPriority();
		dataOut.writeByte(pri);
		tightMarshalNestedObject2(wireFormat, info.getReplyTo(), dataOut, bs);
		tightMarshalLong2(wireFormat, info.getTimestamp(), dataOut, bs);
		bs.readBoolean();
		int redel = info.getRedeliveryCounter();
		dataOut.writeInt(redel);
		tightMarshalByteArray2(info.getUsrContext(), dataOut, bs);
		tightMarshalMessageProperties2(info, dataOut, bs);
		tightMarshalMessageContent2(info, dataOut, bs);
	}

	public void FirstPartlooseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
		Message info = (Message) o;
		super.looseMarshal(wireFormat, o, dataOut);
		// Same field order as FirstParttightMarshal2, but the two booleans are written inline
		// instead of going into a BooleanStream.
		dataOut.writeInt(info.getMsgSize());
		dataOut.writeInt(info.getPropSize());
		dataOut.writeInt(info.getMessageType());
		dataOut.writeInt(info.getPropNum());
		looseMarshalCachedObject(wireFormat, info.getTransactionId(), dataOut);
		looseMarshalString(info.getGroupID(), dataOut);
		dataOut.writeInt(info.getGroupSequence());
		looseMarshalString(info.getCorrelationId(), dataOut);
		dataOut.writeBoolean(info.isPersistent());
		looseMarshalLong(wireFormat, info.getExpiration(), dataOut);
		byte pri = info.getPriority();
		dataOut.writeByte(pri);
		looseMarshalNestedObject(wireFormat, info.getReplyTo(), dataOut);
		looseMarshalLong(wireFormat, info.getTimestamp(), dataOut);
		dataOut.writeBoolean(info.isCompressed());
		int redel = info.getRedeliveryCounter();
		dataOut.writeInt(redel);
		looseMarshalByteArray(wireFormat, info.getUsrContext(), dataOut);
		looseMarshalMessageProperties(wireFormat, info, dataOut);
		looseMarshalMessageContent(wireFormat, info, dataOut);
	}

	// ---------------------------------
	protected void looseMarshalMessageProperties(OpenWireFormat wireFormat, DataStructure info, DataOutput dataOut) throws IOException {

	}

	/**
	 * Writes both slice lengths first, then the properties slice and the content slice from their
	 * current offsets; a null array contributes neither a length nor bytes.
	 */
	protected void looseMarshalMessageContent(OpenWireFormat wireFormat, DataStructure info, DataOutput dataOut) throws IOException {
		Message message = (Message) info;
		boolean haveProperties = false;
		boolean haveContent = false;
		if (message.getMarshalledProperties() != null) {
			dataOut.writeInt(messagePropertiesPktSize);
			haveProperties = true;
		}
		if (message.getContent() != null) {
			dataOut.writeInt(messageContentPktSize);
			haveContent = true;
		}
		if (haveProperties) {
			dataOut.write(message.getMarshalledProperties(), msgPropertiesoffset, messagePropertiesPktSize);
		}
		if (haveContent) {
			dataOut.write(message.getContent(), msgContentoffset, messageContentPktSize);
		}
	}

	/**
	 * Costs the slice length plus 4 for its int length, e.g. a 416-byte content slice counts as
	 * 420.
	 */
	protected int tightMarshalMessageContent1(byte data[], BooleanStream bs) throws IOException {
		int rc = 0;
		bs.writeBoolean(data != null);
		if (data != null) {
			rc = messageContentPktSize + 4;
		}
		return rc;
	}

	protected int tightMarshalMessageProperties1(byte[] marshalledProperties, BooleanStream bs) throws IOException {
		int rc = 0;
		bs.writeBoolean(marshalledProperties != null);
		if (marshalledProperties != null) {
			rc = messagePropertiesPktSize + 4;
		}
		return rc;
	}

	/**
	 * Empty because tightMarshalMessageContent2 reads both presence flags and writes the
	 * properties slice as well.
	 */
	protected void tightMarshalMessageProperties2(DataStructure info, DataOutput dataOut, BooleanStream bs) throws IOException {
	}

	protected void tightMarshalMessageContent2(DataStructure info, DataOutput dataOut, BooleanStream bs) throws IOException {
		Message message = (Message) info;
		boolean haveProperties = false;
		boolean haveContent = false;
		// Reads the properties flag and then the content flag, the order in which pass 1 wrote
		// them.
		if (bs.readBoolean()) {
			dataOut.writeInt(messagePropertiesPktSize);
			haveProperties = true;
		}
		if (bs.readBoolean()) {
			dataOut.writeInt(messageContentPktSize);
			haveContent = true;
		}
		if (haveProperties) {
			dataOut.write(message.getMarshalledProperties(), msgPropertiesoffset, messagePropertiesPktSize);
		}
		if (haveContent) {
			dataOut.write(message.getContent(), msgContentoffset, messageContentPktSize);
		}
	}

	public DataStructure createObject() {
		return null;
	}

	public byte getDataStructureType() {
		// Read before marshal advances the offsets, so only the packet sent while both offsets are
		// zero gets 23.
		return isFirstPkt() ? (byte) 23 : (byte) 60;
	}

	private boolean isFirstPkt() {
		return msgContentoffset == 0 && msgPropertiesoffset == 0;
	}
}
