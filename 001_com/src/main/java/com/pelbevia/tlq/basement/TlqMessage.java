/*
 * Holds one TLQ message: its header fields, a 64-byte user context, a table of typed user
 * properties, a serialized property buffer and the body bytes. pack compresses the body and then
 * encrypts it through a jcrycomp created on first use, when the JMS_TONG_Compressed or
 * JMS_TONG_Encrypted properties read as true. unpack undoes these steps as directed by
 * CryptCompFlag[0]. Properties move between the table and the byte buffer through
 * KnlMessageProperties: parsePropertiesByte encodes the table and records its length and count,
 * and parseProperties rebuilds the table from the buffer using that length. The buffer size used
 * when none is set comes from the tmqiPropertyLimitMax configuration value, read once when the
 * class loads.
 */
package com.pelbevia.tlq.basement;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tlq.base.jcrycomp;
import com.pelbevia.tmqi.TlqJmsConfiguration;

import java.util.Hashtable;
import java.util.Properties;

/**
 * <tt>TlqMessage</tt>TLQ消息的数据和属性对象
 */
public class TlqMessage {
	
	private static  Logger logger=LoggerFactory.getLogger(TlqMessage.class);
	/**
	 * The constructor allocates both MsgId and CorrMsgId at this length and fills them with zeros.
	 */
	public final static int MESSAGEID_LEN = 33;
	
	public static final int TLQPER_Y = 1;
	public static final int TLQPER_N = 0;
	public static final int TLQPER_AS_QUEDEF = -1;
	
	public static final int TLQPRI_NORMAL  = 4;
	public static final int TLQPRI_LOW     = 0;
	public static final int TLQPRI_MID     = 4;
	public static final int TLQPRI_HIGH    = 9;

	public final static int TLQORIGIN_AP      = 0;
	public final static int TLQORIGIN_JMS     = 1;
	public final static int TLQORIGIN_THINCLI = 2;
	
	public final static int TLQOPER_COMPRESS  = 1;//压缩标志
	public final static int TLQOPER_EXIT      = 2;//退出标志
	
	//消息类型(8位) 普通消息
	public static final int BUF_MSG = 0x0;
	public static final int FILE_MSG = 0x1;
	public static final int EVENT_MSG = 0x2;//事件消息
	public static final int TRIGGER_MSG = 0x3;
	//消息成组标志(8位)	
	public static final int TLQGROUP_NOTIN = 0x0;	//非成组消息
	public static final int TLQGROUP_IN = 0x1;		//成组消息但不是最后一条
	public static final int TLQGROUP_LAST = 0x2;	//成组消息且是组内消息中的最后一条
	
	public static final int TLQVER_0 = 0x0;
	public static final int TLQVER_7 = 0x7;
	
	/*jms消息属性*/
    public final static String JMS_TLQ_Encrypted = "JMS_TONG_Encrypted";   	// 消息是否加密的属性
    public final static String JMS_TLQ_Compressed = "JMS_TONG_Compressed";  // 消息是否压缩的属性
    
    //发布订阅attr字段属性
    public static final int TLQ_QUEUE_FLAG = 0x0;		//队列/点对点消息
    public static final int TLQ_TOPIC_FLAG = 0x1;		//主题/发布订阅消息
	 
	//TlqApPkgHd 公共属性=================================
    public char VerNo = TLQVER_7;
	public char MsgType = 0;
	/**
	 * 65 bytes so that a full 64-byte context still has room for the terminating zero written by
	 * setUsrContext.
	 */
	private byte[] UsrContext = new byte[65];
	public char MsgOperateType;
	public String FileSize = "0";
	public String Reserve = "";
	public short OffSet = 0;//文件消息可能用到
	protected byte[] MsgId = null;
	protected byte[] CorrMsgId = null;
	public int MsgSize = 0;
	public char Persistence    = 1;//1--持久 0--非持久 -1--按目标队列属性配置
	public int Expiry       = -1;//消息过期属性（秒）
	public char Priority       = 4;//优先级 0-低 4-中 9-高
	public byte[] MsgOperateInfo;
	public int RollbackCount   = 0;//消息被回滚的次数	
	public String SrcNode = "";
	public int PutDateTime     = 0;//消息发送日期时间
	public String DestQName;
	public String GroupID = "";
	public int GroupSeq = 0;
	public char GroupStatus = 0;
	public char MsgOrigin      = 0;//0-ap; 1-jms; 2-thincli
	public int OrgMsgLen       = 0;//原消息头部长度(存放本结构对象+属性的长度)
	public int EvTime          = 0;//事件消息发送时间
	public int EvStyle         = 0;//事件消息类型
	protected int UserPropertyLen = 0;	//用户自定义属性长度
	protected int UserPropertyNum = 0;	//用户自定义属性数量
	protected Hashtable properties;
	protected byte[] propStr;
	protected byte[] data;

	//TLQ信息部分
	public char SubFlag = 0;//子消息过期释放标志 1标志子消息需要过期释放
	public char RenamedFlag = 0;//消息已被重定向处理过
	/**
	 * Only index 0 is read here: unpack treats it as the pending decrypt or decompress state, with
	 * values from TLQDECRYPTDECOMP to TLQCOMPENCRYPT (0 to 4).
	 */
	public byte[] CryptCompFlag = new byte[2];
	public static int TLQDECRYPTDECOMP = 0;
	public static int TLQENCRYPT = 1;
	public static int TLQCOMP = 2;
	public static int TLQENCRYPTCOMP = 3;
	public static int TLQCOMPENCRYPT = 4;
	
	//TLQ信息结束======================================
	
	/*用户属性限制长度常量*/
	private static final int DEFAULT_PROP_LIMIT = 1024 * 5;
	
	/**
	 * Size of the buffer that parsePropertiesByte allocates when no property bytes are set; the
	 * static block below fixes it once.
	 */
	private static int PROP_LIMIT = DEFAULT_PROP_LIMIT;
	
	static {
		// Any failure, such as a missing key or a non-numeric value making parseInt throw, falls
		// back to 5120 bytes (1024 * 5). A negative value also falls back, while zero is kept.
		try {
			PROP_LIMIT = Integer.parseInt(TlqJmsConfiguration.getInstance().getProperty("tmqiPropertyLimitMax"));
			logger.trace("load property max from file {}",PROP_LIMIT);
			if (PROP_LIMIT < 0) {
				PROP_LIMIT = DEFAULT_PROP_LIMIT;
			}
		} catch(Exception e) {
			PROP_LIMIT = DEFAULT_PROP_LIMIT;
		}
	}
	/**
	 * properties starts as an empty Properties table, which as a Hashtable rejects null keys and
	 * values.
	 */
	public TlqMessage() {
		properties=new Properties();
		MsgId = new byte[MESSAGEID_LEN];
		for (int i=0;i<MESSAGEID_LEN;i++) {
			MsgId[i] = (byte)0;
		}
		CorrMsgId = new byte[MESSAGEID_LEN];
		for (int i=0;i<MESSAGEID_LEN;i++) {
			CorrMsgId[i] = (byte)0;
		}
	}
	
	/**
	 * Accepts at most 64 bytes, so a 64-byte context puts its terminator at index 64. Bytes left
	 * after the terminator by an earlier, longer context stay in place but getUsrContext does not
	 * return them. A null array throws NullPointerException at the length check.
	 */
	public void setUsrContext(byte[] context) throws IllegalArgumentException
	{
		if (context.length > 64)
			throw new IllegalArgumentException("size of UsrContext <=64 ");
		System.arraycopy(context, 0, this.UsrContext, 0, context.length);
		this.UsrContext[context.length] = 0;//以\0结束
	}
	
	/**
	 * Returns a copy of the bytes before the first zero, so a context that itself contains a zero
	 * byte is cut there. For example, after setting {0x41, 0x42} the scan stops at index 2 and two
	 * bytes are returned; a new message returns an empty array.
	 */
	public byte[] getUsrContext()
	{
		int i;
		for(i=0; i< this.UsrContext.length; i++)
		{
			if(this.UsrContext[i]==0)
				break;
		}
		byte[] newByte = new byte[i];
		System.arraycopy(this.UsrContext,0,newByte,0,i);
		return newByte;
	}
	
	public void setIntProperty(String propName,int value) {
		properties.put(propName, new Integer(value));
	}
	public void setBooleanProperty(String propName,boolean value) {
		properties.put(propName, new Boolean(value));
	}
	/**
	 * A null value is skipped, which leaves any earlier value for the name unchanged.
	 */
	public void setStringProperty(String propName,String value) {
		if (null != value) {
			properties.put(propName,value);
		}
	}
	public void setByteProperty(String propName, byte value) {
		properties.put(propName, new Byte(value));
	}
	/**
	 * A missing name yields 0, and a value stored as another type throws ClassCastException.
	 */
	public int getIntProperty(String propName) {
		Integer value = (Integer)properties.get(propName);
		if (null == value) {
			return 0;
		} else {
			return value;
		}
		
	}
	public String getStringProperty(String propName) {
		return (String)properties.get(propName);
	}
	/**
	 * Unboxes the value directly, so the name must exist and hold a Byte; a missing name throws
	 * NullPointerException.
	 */
	public byte getByteProperty(String propName) {
		
		return ((Byte)properties.get(propName));
	}
	/**
	 * A Boolean is returned as is, and a String is parsed, giving true only for "true" in any
	 * case. A missing name or any other type gives false. pack reads its two flags this way.
	 */
	public boolean getBooleanProperty(String propName) {
		Object value =  properties.get(propName);
		if (null == value) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean)value).booleanValue();
		} else if (value instanceof String) {
			return Boolean.valueOf((String)value);
		} else {
			return false;
		}
		
	}
	/**
	 * Reports the count recorded by the last parsePropertiesByte, not the live table size, so it
	 * does not change when properties are set later.
	 */
	public int getPropertyNum() {
		return UserPropertyNum;
	}
	public void setMsgData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Created on first use by pack or unpack. Both methods are synchronized, so this shared
	 * instance is created and used under the message's lock.
	 */
	private jcrycomp cc = null;
	/**
	 * 用于打包
	 */
	public synchronized void pack() throws TlqException {
		boolean Encrypted = getBooleanProperty(JMS_TLQ_Encrypted);
		boolean Compressed = getBooleanProperty(JMS_TLQ_Compressed);
		int len = -1;
		// Non-null but empty data ends packing with nothing done, while null data still goes
		// through the steps.
		if (null != data) {
			if (0 == data.length) {
				return;
			}
		}
		
		// Compression runs before encryption, so the encrypted payload is the compressed one, and
		// unpack undoes the steps in reverse order. File messages use the file variants and all
		// other types use the data variants; a negative result becomes a TlqException.
		if (Compressed) {	
			if (null == cc) {
				cc = new jcrycomp();
			}
			if (MsgType == TlqMessage.FILE_MSG) {
				
				int res = cc.TCompFile(this);
				if (res < 0) {
					throw new TlqException("Pack file fail,please check input file name");
				}
			} else {
				
				len = cc.TCompData(this);
				if (len < 0) {
					throw new TlqException("Pack data fail");
				}
			}	
		}
		if (Encrypted) {
			
			if (null == cc) {
				cc = new jcrycomp();
			}
			if (MsgType == TlqMessage.FILE_MSG) {
				int res = cc.TEncryptFile(this);
				if (res < 0) {
					throw new TlqException("Pack file fail,please check input file name");
				}
				// After a file message is encrypted, MsgSize is set from the current length of
				// data.
				MsgSize = data.length;
			} else {
				
				len = cc.TEncryptData(this);
				if (len < 0) {
					throw new TlqException("Pack data fail");
				}
			}	
		}
	}
	
	/**
	 * 用于解包,解密
	 */
	public synchronized void unpack() throws TlqException {
		
		if (null != data) {
			if (0 == data.length) {
				return;
			}
		}
		int res = -1;
		// Each pass relies on the jcrycomp call updating CryptCompFlag[0]. The loop stops once the
		// flag reads TLQDECRYPTDECOMP, and any value outside 1 to 4 throws.
		while (CryptCompFlag[0] != TLQDECRYPTDECOMP) {
			if (CryptCompFlag[0] < TLQENCRYPT || CryptCompFlag[0] > TLQCOMPENCRYPT) {
				throw new TlqException("Unpack data fail");
			}
			// Flag 1 or 4 decrypts in this pass. Flag 3 does not, and is handled by the decompress
			// step below.
			if (CryptCompFlag[0] == TLQENCRYPT || CryptCompFlag[0] == TLQCOMPENCRYPT) {
				
				if (null == cc) {
					cc = new jcrycomp();
				}
				if (MsgType == TlqMessage.FILE_MSG) {

					res = cc.TDecryptFile(this); 
					if (res < 0) {
						throw new TlqException("Unpack file fail");
					}
				} else {
					res = cc.TDecryptData(this);
					if (res < 0) {
						throw new TlqException("Unpack data fail");
					}
				}	
			}	
			// Flag 2 or 3 decompresses. Flag 4 only decrypts in a pass, so it is decompressed on a
			// later pass if the flag then reads 2 or 3.
			if (CryptCompFlag[0] == TLQCOMP || CryptCompFlag[0] == TLQENCRYPTCOMP) {
				
				if (null == cc) {
					cc = new jcrycomp();
				}
				if (MsgType == TlqMessage.FILE_MSG) {

					res = cc.TDeCompFile(this);
					if (res < 0) {
						throw new TlqException("Unpack data fail");
					}
				} else {
					res = cc.TDeCompData(this);
					if (res < 0) {
						throw new TlqException("Unpack data fail");
					}
				}	
			}	
		}
	}
	
	public byte[] getMsgData() {
		return data;
	}
	/**
	 * Marker and 16-byte head length for the serialized property block. PROPERTIES_PREFIX_INT is
	 * the prefix bytes read as an int by KnlMessageProperties.parseInteger.
	 */
	public static final String PROPERTIES_PREFIX = "\0TLQ";
	public static final byte[] PROPERTIES_PREFIX_BYTES = PROPERTIES_PREFIX.getBytes();
	public static final int PROPERTIES_PREFIX_HEAD_LENGTH = 16;
	public static final int PROPERTIES_PREFIX_INT = KnlMessageProperties.parseInteger(PROPERTIES_PREFIX_BYTES);
	/**
	 * Stores the array itself, not a copy; parseProperties later reads from it.
	 */
	public void setProperties(byte[] properties) {
		
		propStr = properties;
		
	}
	public byte[] getProperties() {
		
		return propStr;
		
	}
	/**
	 * When no buffer is set, allocates PROP_LIMIT bytes. The length returned by
	 * KnlMessageProperties.getByte includes the 16-byte head, which is subtracted: a return of 40
	 * gives a UserPropertyLen of 24. The property count is taken from the table size.
	 */
	public void parsePropertiesByte() {
		if(null == propStr)
		{
			propStr = new byte[PROP_LIMIT];
		}
		int len = KnlMessageProperties.getByte(properties, propStr);
		UserPropertyLen = len - PROPERTIES_PREFIX_HEAD_LENGTH;
		UserPropertyNum = getPropProperties().size();
	}
	public Hashtable getPropProperties() {
		
		return properties;
		
	}
	
	/**
	 * Replaces the property table with one rebuilt from propStr using UserPropertyLen, which this
	 * class sets only in parsePropertiesByte, so the buffer and length must be in place first.
	 */
	public void parseProperties() {
		properties = KnlMessageProperties.getProperties(propStr,UserPropertyLen);
	}
	
	
	
	
}
