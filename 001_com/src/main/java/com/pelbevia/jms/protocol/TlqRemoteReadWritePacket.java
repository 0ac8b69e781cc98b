/*
 * Builds the writable form of a remote packet. Setters store values in fields or on the wrapped
 * command message. Each setter marks either the header or the ROP (field entries, properties and
 * body) as dirty. writePacket rebuilds only the dirty buffers and then hands off to the read-only
 * parent to send them. Rebuilding the ROP recomputes packetSize, propertyOffset and propertySize,
 * so the header is always rewritten right after it. Each plain write stamps a sequence number and
 * a timestamp unless these are turned off. Fragments of a large message are gathered with
 * appendPartialMessage and then attached to the command by setPartialBufToMessage.
 */
package com.pelbevia.jms.protocol;

import com.pelbevia.jms.JMSException;
import com.pelbevia.log.Logger;
import com.pelbevia.remote.protocol.command.BaseMessage;
import com.pelbevia.remote.protocol.command.Command;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;
import com.pelbevia.tmqi.io.PacketProperties;
import com.pelbevia.tmqi.io.ReadWritePacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class TlqRemoteReadWritePacket extends TlqRemoteReadOnlyPacket
    implements ReadWritePacket
{
    /**
     * Static, so it is shared by all instances. It is only incremented inside
     * updateSequenceNumber, under the lock of the runtime class.
     */
    static int sequenceNumber = 0;
    /**
     * Set by header-only setters. It tells updateBuffers to rewrite headerBuffer while leaving the
     * ROP bytes as they are.
     */
    protected boolean headerBufferDirty = false;
    /**
     * Set by setters of ROP fields, properties or body. It makes updateBuffers rebuild the ROP and
     * then the header.
     */
    protected boolean ropBufferDirty = false;
    /**
     * Filled from the command content during updateRopBuffer and by clone. The offset and length
     * pick the slice that gets written into the ROP.
     */
    protected byte[] messageBody = null;
    protected int    messageBodyOffset = 0;
    protected int    messageBodyLength = 0;

    /**
     * Both flags start on. generateTimestamp and generateSequenceNumber turn off the stamping done
     * in writePacket(OutputStream).
     */
    private boolean genTimestamp      = true;
    private boolean genSequenceNumber = true;

    public TlqRemoteReadWritePacket() 
    {
        super();
        reset();
    }
    
    public synchronized void readPacket(InputStream is)
        throws IOException, EOFException
    {
        super.readPacket(is);
    }

    public synchronized void writePacket(OutputStream os)
        throws IOException
    {
        // Stamping must come before updateBuffers because both stamps mark the header dirty, so
        // the rebuilt header includes them.
        if (genSequenceNumber) updateSequenceNumber();
        if (genTimestamp)      updateTimestamp();
        updateBuffers();
        super.writePacket(os);
    }

    public synchronized void writePacket(OutputStream os, int new_version)
        throws IOException
    {
        // This overload does no sequence or timestamp stamping. A changed version marks the header
        // dirty, so updateBuffers rewrites it in the new layout.
        setVersion(new_version);
        updateBuffers();
        super.writePacket(os);
    }

    public synchronized void updateTimestamp()
    {
        setTimestamp(System.currentTimeMillis());
    }

    public synchronized void updateSequenceNumber()
    {
        synchronized (getClass()) 
        {
            sequenceNumber++;
            setSequence(sequenceNumber);
        }
    }

    public void writePacket(OutputStream os,
                            long new_consumerID,
                            boolean new_pauseFlow,
                            boolean new_redelivered,
                            boolean new_lastPkt)
        throws IOException
    {
        // Keeps the current version, so only the consumer and flag fields change before the normal
        // stamping write.
        writePacket(os, version, new_consumerID,
                    new_pauseFlow, new_redelivered, new_lastPkt);
    }

    public void writePacket(OutputStream os, 
                            int new_version, 
                            long new_consumerID,
                            boolean new_pauseFlow, 
                            boolean new_redelivered, 
                            boolean new_lastPkt)
        throws IOException
    {
        // setRedelivered only updates the command; the other setters mark the header dirty. The
        // final writePacket(os) then stamps the packet and rebuilds its buffers as usual.
        setVersion(new_version);
        setRedelivered(new_redelivered);
        setConsumerID(new_consumerID);
        setIsLast(new_lastPkt);
        setFlowPaused(new_pauseFlow);
        writePacket(os);
    }

    public void updateBuffers()
        throws IOException 
    {
        // A missing or stale ROP is rebuilt first because that recomputes the sizes and offsets
        // the header records. A header-only change leaves the ROP bytes untouched.
        if ((ropBuffer == null) || ropBufferDirty)
        {
            updateRopBuffer();
            updateHeaderBuffer();
        }
        else if (headerBufferDirty) 
        {
            updateHeaderBuffer();
        }
    }

    private void updateHeaderBuffer()
        throws IOException
    {
        // Writes into the existing headerBuffer. The order and width of the writes below fix the
        // header layout.
        JMQByteArrayOutputStream bos = new JMQByteArrayOutputStream(headerBuffer);
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(469754818);
        dos.writeShort(version);
        dos.writeShort(packetType);
        dos.writeInt(packetSize);
        // Version 103 writes the transaction ID as an int and cuts the consumer ID to an int.
        // Other versions leave the transaction ID out of the header and write the consumer ID as a
        // long.
        if (version == 103) {
            dos.writeInt((int)transactionID);
        }
        dos.writeLong(expiration);
        dos.writeInt(propertyOffset);
        dos.writeInt(propertySize);
        dos.writeByte(priority);
        dos.writeByte(encryption);
        dos.writeShort(bitFlags);
        if (version == 103) {
            dos.writeInt((int)consumerID);
        } else {
            dos.writeLong(consumerID);
        }
        dos.flush();
        bos.flush();
        // Keeps the stream's current buffer so the next rebuild writes into it again.
        headerBuffer = bos.getBuf();
        headerBufferDirty = false;
    }

    private void updateRopBuffer() throws IOException
    {
        byte[] pad = new byte[4];
        /*
         * Ensure that all the properties are cached.
         */
        try 
        {
            // Called only to fill the properties cache before they are serialized. A
            // ClassNotFoundException is swallowed, and the ROP is built from whatever the
            // properties field then holds.
            getProperties();
        } 
        catch (ClassNotFoundException ex) 
        {
            ;
        }

        /*
         * Get message body if there is one.
         */
        this.messageBody = this.getMessageBody();

        /*
         * If there is no buffer yet, allocate one large enough for the
         * ROP fields plus the message body.
         */
        if (ropBuffer == null) 
        {
            // Only on the first build: 1024 bytes for the fields plus room for the body. For
            // example, a 4000-byte body gives a 5024-byte buffer.
            int size = 1024;
            if (messageBody != null) size += messageBodyLength;
            ropBuffer = new byte[size];
        }

        /*
         * Get data output stream based on the buffer owned by this object.
         */
        JMQByteArrayOutputStream bos = new JMQByteArrayOutputStream(ropBuffer);
        DataOutputStream dos = new DataOutputStream(bos);

        // Each ROP entry starts with a short type code, and long entries add a short length of 8.
        // The transaction ID is written only for version 200 and up when it is non-zero, and the
        // producer ID only when it is non-zero.
        if (version >= 200 && transactionID != 0)
        {
            writeLong(dos, 8,
                    transactionID);
        }
        if (producerID != 0)
        {
            writeLong(dos, 9,
                    producerID);
        }
        writeString(dos, 1, destination);
        writeString(dos, 6, destinationClass);
        writeString(dos, 2, messageID);
        writeString(dos, 3, correlationID);
        writeString(dos, 4, replyTo);
        writeString(dos, 7, replyToClass);
        writeString(dos, 5, messageType);

        // end of properties in ROP
        dos.writeShort(0); 

        // Pads to a 4-byte boundary with 1 to 4 zero bytes. A count of 37 gets 3 bytes and reaches
        // 40, while a count already at 40 still gets 4 and reaches 44.
        int padding = 4 - (bos.getCount() % 4);
        dos.flush();
        bos.write(pad, 0, padding);
        bos.flush();

        // propertyOffset is the ROP position plus 72, the same amount packetSize adds to
        // ropLength. propertySize subtracts the 72 back out, so it counts only the bytes the
        // properties wrote.
        propertyOffset = bos.getCount() + 72;
        if (this.properties != null)
        {
            // Version 301 uses the PacketProperties encoding; every other version writes the
            // Hashtable with Java serialization.
            if (version == 301) 
            {
                PacketProperties.write(this.properties, bos);
            }
            else
            {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(this.properties);
                oos.flush();
                oos.close();
            }
        }
        propertySize = bos.getCount() - (propertyOffset - 72);

        /*
         * Now include the message body.
         */
        if (this.messageBody != null)
        {
            // Only the selected slice of the body is copied, after the properties, so the body
            // ends the ROP.
            bos.write(messageBody, messageBodyOffset, messageBodyLength);
        }

        ropLength = bos.getCount();
        // For example, a ROP of 200 bytes gives a packetSize of 272.
        packetSize = ropLength + 72;

        /*
         * Set ROP buffer.
         */
        bos.flush();
        ropBuffer = bos.getBuf();
        ropBufferDirty = false;
        bos.close();
    }

    private void writeString(DataOutputStream dos, int type, String value)
        throws IOException
    {
        // A null string writes nothing, not even its type code. writeUTF puts its own two-byte
        // length before the modified UTF-8 bytes.
        if (value != null) 
        {
            dos.writeShort(type);
            dos.writeUTF(value);
        }
    }

    private void writeLong(DataOutputStream dos, int type, long value)
        throws IOException
    {
        dos.writeShort(type);
        dos.writeShort(8);
        dos.writeLong(value);
    }

    public void generateSequenceNumber(boolean generate) 
    {
        genSequenceNumber = generate;
    }

    public void generateTimestamp(boolean generate) 
    {
        genTimestamp = generate;
    }

    public synchronized void setPacketType(int pType)
    {
        packetType = pType;
        headerBufferDirty = true;
    }

    /**
     * Stores the value on the command and as the JMSTimestamp property, then marks only the header
     * dirty.
     */
    public synchronized void setTimestamp(long t)
    {
        operateCommandAsMessage().setTimestamp(t);
        operateCommandAsMessage().setProperty("JMSTimestamp", new Long(t));

        headerBufferDirty = true;
    }

    public synchronized void setExpiration(long e)
    {
        operateCommandAsMessage().setExpiration(e);
        operateCommandAsMessage().setProperty("JMSExpiration", new Long(e));

        headerBufferDirty = true;
    }

    public synchronized void setPort(int p)
    {
        headerBufferDirty = true;
    }

    public synchronized void setIP(byte[] ip)
    {
        headerBufferDirty = true;
    }

    public synchronized void setIP(byte[] ip, byte[] mac)
    {
        headerBufferDirty = true;
    }

    public synchronized void setSequence(int n)
    {
        headerBufferDirty = true;
    }

    /**
     * Marks the header dirty only on a real change, so setting the same version again does not
     * force a header rebuild.
     */
    public synchronized void setVersion(int n) {
        if (version != n) {
            version = n;
            headerBufferDirty = true;
        }
    }

    public synchronized void setTransactionID(long n) {
        transactionID = n;
        headerBufferDirty = true;
    }

    public synchronized void setEncryption(int e)
    {
        encryption = e;
        headerBufferDirty = true;
    }

    public synchronized void setPriority(int p)
    {
        priority = p;
        // Stored both in the header field and, cut to a byte, on the command.
        operateCommandAsMessage().setPriority((byte)p);
        headerBufferDirty = true;
    }

    public void setConsumerID(long n) {
        consumerID = n;
        headerBufferDirty = true;
    }

    public void setInterestID(int n) {
        setConsumerID((long) n);
    }

    public void setPersistent(boolean b) {
        operateCommandAsMessage().setPersistent(b);
        // Persistence is recorded twice: on the command and as flag bit 4 of the header.
        setFlag(4, b);
    }
    
    public void setRedelivered(boolean b) {
        // Only the command changes here, so no buffer is marked dirty.
        operateCommandAsMessage().setRedelivered(b);
    }

    public void setIsQueue(boolean b) {
        setFlag(1, b);
    }

    public void setSelectorsProcessed(boolean b) {
        setFlag(8, b);
    }

    public void setSendAcknowledge(boolean b)  {
        setFlag(16, b);
    }

    public void setIsLast(boolean b)  {
        setFlag(32, b);
    }

    public void setFlowPaused(boolean b)  {
        setFlag(64, b);
    }

    public void setIsTransacted(boolean b)  {
        setFlag(128, b);
    }

    public void setConsumerFlow(boolean b)  {
        setFlag(256, b);
    }

    public void setIndempotent(boolean b)  {
        setFlag(2048, b);
    }

    /**
     * Each flag is one bit of bitFlags. Turning a flag on ORs it in and turning it off masks it
     * out: setting 4 and then 32 gives 36, and clearing 4 leaves 32.
     */
    public synchronized void setFlag(int flag, boolean on)
    {
        if (on) bitFlags |= flag;
        else    bitFlags &= ~flag;
        headerBufferDirty = true;
    }

    public synchronized void setProducerID(long l)
    {
        // ROP setters mark ropBufferDirty, so the next write rebuilds both the ROP and the header.
        producerID = l;
        ropBufferDirty = true;
    }
    
    public synchronized void setDestination(String d)
    {
        operateCommandAsMessage().setProperty("JMSDestination", d);
        ropBufferDirty = true;
    }

    public synchronized void setDestinationClass(String d)
    {
        ropBufferDirty = true;
    }

    public synchronized void setMessageID(String id)
    {
        messageID = id;
        ropBufferDirty = true;
    }

    public synchronized void setCorrelationID(String id)
    {
        // A null or empty ID is ignored entirely, leaving the earlier value and the dirty flag
        // unchanged. The reply-to, reply-to class and type setters below follow the same rule.
        if(id != null && !id.equals(""))
        {
            operateCommandAsMessage().setCorrelationId(id);
            operateCommandAsMessage().setProperty("JMSCorrelationID", id);
            ropBufferDirty = true;
        }
    }

    public synchronized void setReplyTo(String r)
    {
        if(r != null && !r.equals(""))
        {
            operateCommandAsMessage().setProperty("JMSReplyTo", r);
            ropBufferDirty = true;
        }
    }

    public synchronized void setReplyToClass(String r)
    {
        if(r != null && !r.equals(""))
        {
            operateCommandAsMessage().setProperty("JMS_TONG_ReplyToClass", r);
            ropBufferDirty = true;
        }
    }

    public synchronized void setMessageType(String t)
    {
        if(t != null && !t.equals(""))
        {
            operateCommandAsMessage().setType(t);
            operateCommandAsMessage().setProperty("JMSType", t);
            ropBufferDirty = true;
        }
    }

    public synchronized void setProperties(java.util.Hashtable props)
    {
        // Merges into the command's properties instead of replacing them, so existing keys that
        // are not in props are kept.
        operateCommandAsMessage().getProperties().putAll(props);
        ropBufferDirty = true;
    }

    public synchronized void setMessageBody(byte[] body)
    {
        // A null or empty body clears the command's content and size. The offset goes back to 0
        // because the command holds the whole array.
        if(body == null || body.length == 0)
        {
            operateCommandAsMessage().setContent(null);
            operateCommandAsMessage().setMsgSize(0);
        }
        else
        {
            operateCommandAsMessage().setContent(body);
            operateCommandAsMessage().setMsgSize(body.length);
        }
        messageBodyOffset = 0;

        if (body != null)  this.messageBodyLength = body.length;
        else               this.messageBodyLength = 0;
        ropBufferDirty = true;
    }

    public synchronized void setMessageBody(byte[] body, int off, int len) 
    {
        // Copies the slice into a new array, so later changes to the caller's array do not reach
        // the packet, and the offset becomes 0.
        byte[] buf = new byte[len];
        System.arraycopy(body, off, buf, 0, len);
        
        operateCommandAsMessage().setContent(buf);
        operateCommandAsMessage().setMsgSize(len);

        this.messageBodyOffset = 0;
        this.messageBodyLength = len;
        ropBufferDirty = true;
    }

    public synchronized int getMessageBodyLength()
    {
        return messageBodyLength;
    }

    public synchronized int getMessageBodySize()
    {
        return getMessageBodyLength();
    }

    public synchronized int getMessageBodyOffset()
    {
        return messageBodyOffset;
    }

    public synchronized byte[] getMessageBody()
    {
       // Reads the command content, not the messageBody field, which only updateRopBuffer and
       // clone assign.
       return operateCommandAsMessage().getContent();
    }

    public Object cloneShallow()
    {
        return super.cloneShallow();
    }

    public Object clone()
    {
        // The body copy is cut down to its slice, so the clone's offset is 0 and its length equals
        // the array's length.
        TlqRemoteReadWritePacket newPkt = (TlqRemoteReadWritePacket) super.clone();
        if (messageBody != null) {
            byte[] b = new byte[messageBodyLength];
            System.arraycopy(messageBody, messageBodyOffset, b, 0, messageBodyLength);
            newPkt.messageBody = b;
            newPkt.messageBodyOffset = 0;
            newPkt.messageBodyLength = b.length;
        }
        return newPkt;
    }

    public synchronized void reset()
    {
        super.reset();
        headerBufferDirty = false;
        ropBufferDirty    = false;
        messageBody       = null;
        messageBodyOffset = 0;
        messageBodyLength = 0;
    }

    public void dump(Logger logger)
    {
        try 
        {
          // The extra lines are collected in a PrintStream over a byte buffer and logged at trace
          // level as one string, after the parent's dump.
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          PrintStream os = new PrintStream(bos);
            super.dump(logger);
            if (messageBody == null) {
                os.println("    messageBodyBuffer: "+"null");
            } else {
                os.println("    messageBodyBuffer: "+messageBody+" "
                           +messageBodyLength+" bytes");
            }
            os.println("    headerBufferDirty: "+headerBufferDirty +
                       "    ropBufferDirty: "+ropBufferDirty);
            os.println("         genTimestamp: "+genTimestamp +
                       "  genSequenceNumber: "+genSequenceNumber);
            os.flush();
            os.close();
            bos.close();
            logger.trace(bos.toString());
        } 
        catch (IOException ex) 
        {
            logger.warn("", ex);
        }
    }

	public void setTimeToLive(long timetolive) {
		// Writes expiration directly, without updating the command or marking headerBufferDirty.
		this.expiration = timetolive;
	}
	
	public long getTimeToLive() {
		return expiration;
	}
	
	public String getSrcNode() {
		return null;
	}

	public void setFixedMessageID(String id) {	
	}

	public void setSrcNode(String trim) {		
	}

	public void setPubQueue(String pubQueue){
		
	}
	
	public void setSubQueue(String subQueue){
		
	}

	public void setCommand(Command command) {
		// Replaces openwireCommand, which appendPartialMessage and setPartialBufToMessage cast to
		// Message.
		openwireCommand = command;
	}

	public void setPacketProperties(Hashtable props) {
		this.properties = props;
	}

	public void appendPartialMessage(BaseMessage message) throws JMSException {
		try {
			// On the first fragment, sizes both buffers from the command's declared message and
			// property sizes. It moves the command's current content and marshalled properties
			// into these buffers and clears them on the command. Each later call appends the
			// fragment's bytes and nulls them on the fragment.
			if(msgContentBuf == null) {
				msgContentBuf = new JMQByteArrayOutputStream(new byte[((Message)openwireCommand).getMsgSize()]);
				byte[] content = ((Message)openwireCommand).getContent();
				if(content != null && content.length != 0) {
					msgContentBuf.write(content);
				}
				((Message)openwireCommand).setContent(null);
			}
			if(message.getContent() != null && message.getContent().length != 0)
				msgContentBuf.write(message.getContent());
			message.setContent(null);
			
			if(msgPropBuf == null) {
				msgPropBuf = new JMQByteArrayOutputStream(new byte[((Message)openwireCommand).getPropSize()]);
				byte[] marshalledProperties = ((Message)openwireCommand).getMarshalledProperties();
				if(marshalledProperties != null && marshalledProperties.length != 0) {
					msgPropBuf.write(marshalledProperties);
				}
				((Message)openwireCommand).setMarshalledProperties(null);
			}
			if(message.getMarshalledProperties() != null && message.getMarshalledProperties().length != 0)
				msgPropBuf.write(message.getMarshalledProperties());
			message.setMarshalledProperties(null);
		}
		catch (IOException e) {
			// An I/O failure is rethrown as a JMSException with the original exception as its
			// cause.
			throw new JMSException(e.getMessage(),"",e);
		}
	}

	/**
	 * Needs at least one earlier appendPartialMessage so both buffers exist. It hands the gathered
	 * bytes back to the command as its content and marshalled properties.
	 */
	public void setPartialBufToMessage() {
		((Message)openwireCommand).setContent(msgContentBuf.getBuf());
		
		((Message)openwireCommand).setMarshalledProperties(msgPropBuf.getBuf());
	}

	public void setPartialMessageLastRecTimestamp(long timestamp) {
		// Only records when the last fragment arrived; nothing else changes.
		partialMessageLastRecTimestamp = timestamp;
		
	}
}
