/*
 * Read-only packet that serves message header values from protected fields and keeps the
 * properties and body in ropBuffer. ropBuffer holds the packet bytes that follow a 72-byte header,
 * so offsets measured from the packet start are reduced by 72 before indexing it. Properties are
 * parsed lazily on the first getProperties call, either in the PacketProperties format or by Java
 * deserialization limited to a list of allowed classes. Many interface methods throw
 * UnsupportedOperationException. Of the fields, only srcNode and properties are assigned by
 * methods in this class.
 */
package com.pelbevia.jms.protocol;

import com.pelbevia.log.Logger;
import com.pelbevia.tmqi.io.PacketProperties;
import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.io.SysMessageID;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.util.Hashtable;

public class TlqLocalReadOnlyPacket implements ReadOnlyPacket
{
 /**
  * 0x012d equals 301, so a packet that keeps the default version takes the PacketProperties branch
  * in parseProperties.
  */
 public static short defaultVersion=0x012d;
  protected static final int HEADER_SIZE=72;
  protected byte[] headerBuffer=new byte[72];
  protected byte[] ropBuffer=null;
  protected int ropLength=0;
  /**
   * Copied from the static default when the packet is created, so changing defaultVersion later
   * affects only packets made afterwards.
   */
  protected int version=defaultVersion;
  protected int magic=469754818;
  protected int packetType=0;
  protected int packetSize=0;
  protected long expiration=0L;
  protected int propertyOffset=0;
  protected int propertySize=0;
  protected int encryption=0;
  protected long transactionID=-3L;
  protected int priority=5;
  /**
   * Bits tested by the getters: 1 queue, 2 redelivered, 4 persistent, 16 send acknowledge, 32 last
   * packet.
   */
  protected int bitFlags=0;

  protected long consumerID=0L;
  protected SysMessageID sysMessageID=new SysMessageID();

  protected String destination=null;

  protected String destinationClass=null;

  protected String messageID=null;

  protected String correlationID=null;

  protected String replyTo=null;

  protected String replyToClass=null;

  protected String messageType=null;

  protected long producerID=0L;
   private String srcNode="";

   protected String pubQueue=null;

   protected String subQueue=null;
   protected String fixedMessageID=null;
   protected boolean stringsParsed=false;

  protected Hashtable properties=null;

  /**
   * Exact class names that the deserializing stream may resolve. Number is listed because a
   * serialized Integer, Long and similar values also carry their superclass descriptor, which
   * passes through resolveClass too. Any other class, such as BigDecimal or an array, is rejected.
   */
  private static final String[] PROPERTY_CLASSES = {
    "java.util.Hashtable",
    "java.lang.String",
    "java.lang.Boolean",
    "java.lang.Byte",
    "java.lang.Short",
    "java.lang.Integer",
    "java.lang.Long",
    "java.lang.Float",
    "java.lang.Double",
    "java.lang.Number"
  };

  /**
   * Linear, case-sensitive exact match against the allowed names.
   */
  private static boolean isPropertyClass(String name)
  {
    for (int i = 0; i < PROPERTY_CLASSES.length; i++) {
      if (PROPERTY_CLASSES[i].equals(name)) {
        return true;
      }
    }
    return false;
  }


  public Object clone()
  {
    return null;
  }
  public Object cloneShallow()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public void dump(Logger os)
  {
  }

  public boolean getConsumerFlow()
  {
    return false;
  }
  public long getConsumerID()
  {
    return this.consumerID;
  }
  public String getCorrelationID()
  {
    return this.correlationID;
  }
  public String getDestination()
  {
    return this.destination;
  }
  public String getDestinationClass()
  {
    return this.destinationClass;
  }
  public int getEncryption()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public long getExpiration()
  {
    return this.expiration;
  }
  /**
   * True only when every bit of flag is set. For example, flag 5 needs both bit 1 and bit 4.
   */
  public boolean getFlag(int flag)
  {
    return ((this.bitFlags & flag) == flag);
  }
  public boolean getFlowPaused()
  {
    return false;
  }
  public byte[] getIP()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public String getIPString()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public boolean getIndempotent()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public int getInterestID()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public boolean getIsLast()
  {
    return getFlag(32);
  }
  public boolean getIsQueue()
  {
    return getFlag(1);
  }
  public boolean getIsTransacted()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public int getMagic()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public int getMessageBodySize()
  {
    // propertyOffset is counted from the packet start, header included. For example, packetSize
    // 200, propertyOffset 72 and propertySize 28 give a body size of 100.
    return (this.packetSize - this.propertyOffset - this.propertySize);
  }
  public InputStream getMessageBodyStream()
  {
    // The body starts right after the properties, shifted back by the 72 header bytes that
    // ropBuffer does not hold. For example, propertyOffset 72, propertySize 28 and ropLength 128
    // give offset 28 and size 100. The method returns null when there is no buffer or no body
    // bytes. The stream reads ropBuffer directly rather than a copy.
    int offset=this.propertyOffset - 72 + this.propertySize;
    int size=this.ropLength - offset;
    if ((this.ropBuffer != null) && (size > 0))
      return new ByteArrayInputStream(this.ropBuffer, offset, size);
    return null;
  }
  public String getMessageID()
  {
    return this.messageID;
  }
  public String getMessageType()
  {
    return this.messageType;
  }
  public int getPacketSize()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public int getPacketType()
  {
    return this.packetType;
  }
  public boolean getPersistent()
  {
    return getFlag(4);
  }
  public int getPort()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public int getPriority()
  {
    return this.priority;
  }
  public long getProducerID()
  {
    return this.producerID;
  }
  public Hashtable getProperties()
    throws IOException, ClassNotFoundException
  {
    // Checked once without the lock and again inside it, so concurrent callers parse at most once
    // per successful parse. With propertySize 0 the method returns null. If parsing throws,
    // properties stays null and the next call tries again.
    if ((this.properties == null) && (this.propertySize > 0)) {
      synchronized (this)
      {
        if (this.properties == null) {
          // The properties region sits at propertyOffset - 72 in ropBuffer, using the same header
          // shift as the body stream.
          parseProperties(new ByteArrayInputStream(this.ropBuffer, this.propertyOffset - 72, this.propertySize));
        }
      }
    }
    return this.properties;
  }
  public int getPropertyOffset()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public int getPropertySize()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public boolean getRedelivered()
  {
    return getFlag(2);
  }
  public String getReplyTo()
  {
    return this.replyTo;
  }
  public String getReplyToClass()
  {
    return this.replyToClass;
  }
  public boolean getSelectorsProcessed()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public boolean getSendAcknowledge()
  {
    return getFlag(16);
  }
  public int getSequence()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public SysMessageID getSysMessageID()
  {
    return this.sysMessageID;
  }
  public long getTimestamp()
  {
    return this.sysMessageID.timestamp;
  }
  public long getTransactionID()
  {
    return this.transactionID;
  }
  public int getVersion()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public boolean isEqual(SysMessageID id)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public void readPacket(InputStream is)
    throws IOException, EOFException, StreamCorruptedException, IllegalArgumentException
  {
  }
  public void retryReadPacket(InputStream is)
    throws IOException, EOFException, StreamCorruptedException, IllegalArgumentException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public String toVerboseString()
  {
    return "";
  }

  public void setSrcNode(String srcNode)
  {
    this.srcNode = srcNode;
  }

  public String getSrcNode()
  {
    return this.srcNode;
  }

  public void writePacket(OutputStream os)
    throws IOException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public void writePacket(OutputStream os, int new_version)
    throws IOException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public void writePacket(OutputStream os, long new_consumerID, boolean new_pauseFlow, boolean new_redelivered, boolean new_lastPkt)
    throws IOException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  public void writePacket(OutputStream os, int new_version, long new_consumerID, boolean new_pauseFlow, boolean new_redelivered, boolean new_lastPkt)
    throws IOException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  private void parseProperties(InputStream is)
    throws IOException, ClassNotFoundException
  {
    if (this.version == 301) {
      this.properties = PacketProperties.parseProperties(is);
    } else {
      // resolveClass is overridden so that any class name outside PROPERTY_CLASSES raises
      // InvalidClassException before that class is loaded.
      ObjectInputStream p = new ObjectInputStream(is) {
        protected Class resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException
        {
          if (!isPropertyClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unsupported property type");
          }
          return super.resolveClass(desc);
        }
      };
      // The top-level object must be a Hashtable. A String or Boolean would pass the class check
      // but would fail this cast with ClassCastException.
      this.properties = ((Hashtable)p.readObject());
    }
  }

  public void dump(PrintStream os)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  public String getFixedMessageID() {
      return this.fixedMessageID;
  }

  public String getPubQueue() {
      return this.pubQueue;
  }

  public String getSubQueue() {
      return this.subQueue;
  }
}
