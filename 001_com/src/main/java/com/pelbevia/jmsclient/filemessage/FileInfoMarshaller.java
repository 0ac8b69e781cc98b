/*
 * Serializes FileInfo commands in the OpenWire tight and loose encodings. It also sends a file's
 * marshalled properties as a run of FileInfo frames, each carrying one slice of them.
 * sendWithPartial resets msgPropertiesoffset and sets messagePropertiesPktSize before each marshal
 * call, and marshal writes the frame and then advances the offset by the slice length. The
 * property helpers read only these two fields, not the array's full length.
 */
package com.pelbevia.jmsclient.filemessage;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.util.ByteSequence;
import com.pelbevia.protocol.util.DataByteArrayOutputStream;
import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.v3.BaseCommandMarshaller;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

public class FileInfoMarshaller extends BaseCommandMarshaller {
	static Logger logger = LoggerFactory.getLogger(FileInfoMarshaller.class);
	
	/**
	 * Reused buffer for loose frames that need a size prefix, so the frame's length is known
	 * before any of it is written to the real stream.
	 */
	DataByteArrayOutputStream bytesOut = new DataByteArrayOutputStream();
	/**
	 * Length of the property slice carried by the current frame.
	 */
	private int messagePropertiesPktSize;
	/**
	 * Start of that slice within the properties array.
	 */
	private int msgPropertiesoffset;

	public byte getDataStructureType() {
		return 82;
	}

	public DataStructure createObject() {
		return new FileInfo();

	}

	/**
	 * First tight pass: sums the byte sizes of the variable-length fields and pushes flags into bs
	 * without writing data. The field order must match tightMarshal2, which replays bs flag by
	 * flag.
	 */
	public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
		FileInfo info = (FileInfo) o;
		int rc = super.tightMarshal1(wireFormat, o, bs);
		rc += this.tightMarshalLong1(wireFormat, info.getSeqId(), bs);
		rc += this.tightMarshalCachedObject1(wireFormat, info.getProducerId(), bs);
		rc += this.tightMarshalCachedObject1(wireFormat, info.getDestination(), bs);
		rc += this.tightMarshalCachedObject1(wireFormat, info.getTargetConsumerId(), bs);
		rc += this.tightMarshalCachedObject1(wireFormat, info.getMessageId(), bs);
		rc += this.tightMarshalString1(info.getFileName(), bs);
		bs.writeBoolean(info.isLast());
		rc += this.tightMarshalMessageProperties1(info.getMarshalledProperties(), bs);
		rc += this.tightMarshalCachedObject1(wireFormat, info.getTransactionId(), bs);
		rc += this.tightMarshalLong1(wireFormat, info.getExpiration(), bs);
		rc += this.tightMarshalLong1(wireFormat, info.getTimestamp(), bs);
		rc += this.tightMarshalString1(info.getCorrelationId(), bs);
		rc += this.tightMarshalCachedObject1(wireFormat, info.getReplyTo(), bs);
		bs.writeBoolean(info.isPersistent());
		rc += this.tightMarshalString1(info.getType(), bs);		
		rc += this.tightMarshalString1(info.getGroupID(), bs);
		bs.writeBoolean(info.isCompressed());
		rc += this.tightMarshalString1(info.getUserID(), bs);
		rc += this.tightMarshalLong1(wireFormat, info.getFileSize(), bs);
		bs.writeBoolean(info.isResume());
		bs.writeBoolean(info.isRenamed());
		rc += this.tightMarshalByteArray1(info.getUsrContext(), bs);
		return rc + 33;
	}

	public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs) throws IOException {
		super.tightMarshal2(wireFormat, o, dataOut, bs);
		FileInfo info = (FileInfo) o;
		this.tightMarshalLong2(wireFormat, info.getSeqId(), dataOut, bs);
		this.tightMarshalCachedObject2(wireFormat, info.getProducerId(), dataOut, bs);
		this.tightMarshalCachedObject2(wireFormat, info.getDestination(), dataOut, bs);
		this.tightMarshalCachedObject2(wireFormat, info.getTargetConsumerId(), dataOut, bs);
		this.tightMarshalCachedObject2(wireFormat, info.getMessageId(), dataOut, bs);
		this.tightMarshalString2(info.getFileName(), dataOut, bs);
		// Consumes the isLast flag, whose value travels in bs, so the later helpers read their own
		// flags; the other bare readBoolean calls below do the same.
		bs.readBoolean();
		this.tightMarshalMessageProperties2(info.getMarshalledProperties(), dataOut, bs);
		this.tightMarshalCachedObject2(wireFormat, info.getTransactionId(), dataOut, bs);
		this.tightMarshalLong2(wireFormat, info.getExpiration(), dataOut, bs);
		this.tightMarshalLong2(wireFormat, info.getTimestamp(), dataOut, bs);
		this.tightMarshalString2(info.getCorrelationId(), dataOut, bs);
		this.tightMarshalCachedObject2(wireFormat, info.getReplyTo(), dataOut, bs);
		bs.readBoolean();
		this.tightMarshalString2(info.getType(), dataOut, bs);
		// Fixed-width values such as priority and the int counters go straight to dataOut and take
		// no bs flag.
		dataOut.writeByte(info.getPriority());
		this.tightMarshalString2(info.getGroupID(), dataOut, bs);
		dataOut.writeInt(info.getGroupSequence());
		bs.readBoolean();
		this.tightMarshalString2(info.getUserID(), dataOut, bs);
		dataOut.writeInt(info.getRedeliveryCounter());
		this.tightMarshalLong2(wireFormat, info.getFileSize(), dataOut, bs);
		dataOut.writeInt(info.getPropSize());
		dataOut.writeInt(info.getPieceSize());
		bs.readBoolean();
		dataOut.writeInt(info.getPropNum());
		bs.readBoolean();
		dataOut.writeInt(info.getSeq());
		this.tightMarshalByteArray2(info.getUsrContext(), dataOut, bs);
		dataOut.writeInt(info.getMsgIdx());
		dataOut.writeInt(info.getFlag());
	}

	/**
	 * Writes the same fields inline in the tight order, with booleans as whole bytes rather than
	 * bs flags.
	 */
	public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
		FileInfo info = (FileInfo) o;
		super.looseMarshal(wireFormat, o, dataOut);
		this.looseMarshalLong(wireFormat, info.getSeqId(), dataOut);
		this.looseMarshalCachedObject(wireFormat, info.getProducerId(), dataOut);
		this.looseMarshalCachedObject(wireFormat, info.getDestination(), dataOut);
		this.looseMarshalCachedObject(wireFormat, info.getTargetConsumerId(), dataOut);
		this.looseMarshalCachedObject(wireFormat, info.getMessageId(), dataOut);
		this.looseMarshalString(info.getFileName(), dataOut);
		dataOut.writeBoolean(info.isLast());
		this.looseMarshalMessageProperties(wireFormat, info.getMarshalledProperties(), dataOut);
		this.looseMarshalCachedObject(wireFormat, info.getTransactionId(), dataOut);
		this.looseMarshalLong(wireFormat, info.getExpiration(), dataOut);
		this.looseMarshalLong(wireFormat, info.getTimestamp(), dataOut);
		this.looseMarshalString(info.getCorrelationId(), dataOut);
		this.looseMarshalCachedObject(wireFormat, info.getReplyTo(), dataOut);
		dataOut.writeBoolean(info.isPersistent());
		this.looseMarshalString(info.getType(), dataOut);
		dataOut.writeByte(info.getPriority());
		this.looseMarshalString(info.getGroupID(), dataOut);
		dataOut.writeInt(info.getGroupSequence());
		dataOut.writeBoolean(info.isCompressed());
		this.looseMarshalString(info.getUserID(), dataOut);
		dataOut.writeInt(info.getRedeliveryCounter());
		this.looseMarshalLong(wireFormat, info.getFileSize(), dataOut);
		dataOut.writeInt(info.getPropSize());
		dataOut.writeInt(info.getPieceSize());
		dataOut.writeBoolean(info.isResume());
		dataOut.writeInt(info.getPropNum());
		dataOut.writeBoolean(info.isRenamed());
		dataOut.writeInt(info.getSeq());
		this.looseMarshalByteArray(wireFormat, info.getUsrContext(), dataOut);
		dataOut.writeInt(info.getMsgIdx());
		dataOut.writeInt(info.getFlag());
	}
	
	/**
	 * When properties are present, reserves the slice length plus 4 for the int length prefix that
	 * the second pass writes; a null array costs only the flag.
	 */
	protected int tightMarshalMessageProperties1(byte[] marshalledProperties, BooleanStream bs) throws IOException {
        bs.writeBoolean(marshalledProperties != null);
		if (marshalledProperties != null)  			
			return messagePropertiesPktSize + 4;		
        else { 
            return 0;
        }
    }

	protected void tightMarshalMessageProperties2(byte[] marshalledProperties, DataOutput dataOut, BooleanStream bs) throws IOException {
        // Writes only the current slice, e.g. offset 300 and size 400 write bytes 300 to 699.
        if (bs.readBoolean()) 
        {
        	//write properties chunk length first
        	dataOut.writeInt(messagePropertiesPktSize);
        	dataOut.write(marshalledProperties, msgPropertiesoffset, messagePropertiesPktSize);
        }
    }

	protected void looseMarshalMessageProperties(OpenWireFormat wireFormat, byte[] marshalledProperties, DataOutput dataOut) throws IOException {
        dataOut.writeBoolean(marshalledProperties != null);
        if (marshalledProperties != null) 
        {
        	dataOut.writeInt(messagePropertiesPktSize);
    		dataOut.write(marshalledProperties, msgPropertiesoffset, messagePropertiesPktSize);
        }
    }

	
	/**
	 * Synchronized, so concurrent calls on this marshaller do not interleave frames or share
	 * bytesOut. A null o becomes a single zero byte, prefixed by the length 1 unless prefixes are
	 * disabled.
	 */
	public synchronized void marshal(Object o, DataOutputStream dataOut, OpenWireFormat wireFormat) throws IOException 
	{
		int size = 1;
		if (o == null) 
		{
			if (!wireFormat.isSizePrefixDisabled()) { dataOut.writeInt(size); }
			dataOut.writeByte(0);
        }
		else 
		{
			DataStructure command = (DataStructure) o;
			byte type = this.getDataStructureType();
			// The size must be complete before the prefix goes out, so tightMarshal1 runs before
			// any bytes are written.
			if (wireFormat.isTightEncodingEnabled()) 
			{
				BooleanStream bs = new BooleanStream();
			    size += this.tightMarshal1(wireFormat, command, bs);
			    size += bs.marshalledSize();
				if (!wireFormat.isSizePrefixDisabled()) { dataOut.writeShort((size+=3)); }
                dataOut.writeByte(1);
				dataOut.writeByte(type);
				bs.marshal(dataOut);
				this.tightMarshal2(wireFormat, command, dataOut, bs);
			}
			else 
			{
				DataOutput looseOut = dataOut;
				if (!wireFormat.isSizePrefixDisabled()) 
				{
		            bytesOut.restart();
					looseOut = bytesOut;
				}
				looseOut.writeByte(type);
				this.looseMarshal(wireFormat, command, looseOut);
				if (!wireFormat.isSizePrefixDisabled()) 
				{
					ByteSequence sequence = bytesOut.toByteSequence();
					dataOut.writeInt(sequence.getLength());
		            dataOut.write(sequence.getData(), sequence.getOffset(), sequence.getLength());
				}
			}
            // Moves on to the next slice for the following frame; this step is skipped for a null
            // o.
            msgPropertiesoffset += messagePropertiesPktSize;
		}
	}

	//for marshal fileinfo partially
	public void sendWithPartial(DataOutputStream os, OpenWireFormat format2, FileMessageSender sender, boolean needAck, AckQueue tmpQ, Long ackId)
			throws JMSException {
		// No slice exceeds sender.pktSize, and the first slice also leaves room for
		// sender.msgInfoSize. Example: 1000 property bytes, pktSize 400 and msgInfoSize 100 give
		// slices of 300, 400 and 300, with the last one flagged isLast.
		try{
			int propertiesLength = sender.fileInfo.getPropSize();
			// The ack id becomes the command id, narrowed to int.
			sender.fileInfo.setCommandId((int) ackId.longValue());
			// The ack queue is registered before any frame is sent, and only when an ack is wanted
			// and a queue is given.
			if(needAck){
				if(tmpQ!=null)
					sender.handler.connection.addToAckQTable(ackId, tmpQ);
			}
			
			// Reset on each call because marshal advances this shared field after every frame.
			msgPropertiesoffset = 0;			
			int seq = 0;
			sender.fileInfo.setLast(false);	
			while (msgPropertiesoffset <= propertiesLength && !sender.fileInfo.isLast())
			{				
				// A pktSize of 0 sends all properties in one frame, which the check below then
				// marks last.
				if (sender.pktSize == 0)
				{
					messagePropertiesPktSize = propertiesLength;
				}
				else if (msgPropertiesoffset < propertiesLength)
				{
					if ((propertiesLength - msgPropertiesoffset) > sender.pktSize)
						messagePropertiesPktSize = sender.pktSize;
					else
						messagePropertiesPktSize = propertiesLength - msgPropertiesoffset;

					if (((seq == 0)) && 
						((messagePropertiesPktSize + sender.msgInfoSize) > sender.pktSize))
						messagePropertiesPktSize = sender.pktSize - sender.msgInfoSize;
				}
				else
				{
					// The offset is already at the end, e.g. when propertiesLength is 0, so this
					// frame carries an empty slice that is marked last below.
					messagePropertiesPktSize = 0;
				}
				// The frame whose slice ends exactly at propertiesLength is flagged last, and the
				// loop condition checks that flag before the next pass.
				if ((msgPropertiesoffset + messagePropertiesPktSize) == propertiesLength)
					sender.fileInfo.setLast(true);
				
				sender.fileInfo.setSeq(seq++);
				// Called before each frame; the slice length is added through increaseUsage after
				// the frame is written.
				sender.producer.waitForSpace(sender.producerId.getValue());

				//all fileinfo messages need to be sent synchronously.
				synchronized(sender.handler){		
					// Holding the handler's monitor keeps this frame and its flush from
					// interleaving with other code that locks the same handler.
					marshal(sender.fileInfo, os, format2);
					os.flush();
				}
				logger.trace("send a fileinfo : {},", sender.fileInfo);
				//hold msg info, free messages properties
				sender.producer.increaseUsage(sender.producerId.getValue(), messagePropertiesPktSize);
				sender.fileInfo.resetFileinfo();	
				sender.handler.setTimeToPing(false);
			}

		}catch(Exception e){
			// Any exception, including I/O failures, is passed to ExceptionHandler with code
			// C4001.
			ExceptionHandler.handleException(e,"C4001",true);
		}

	}

}
