/*
 * Holds one queue message: header fields set by the caller or filled in by the system, a 64-byte
 * user context, a body array, and user properties kept in a Properties map. Typed setters box
 * values into the map, and typed getters cast them back, so reading a key as a different type
 * fails. Before sending, pack compresses and then encrypts the body according to two boolean
 * properties. unpack undoes these steps in reverse order. parsePropertiesByte serializes the map
 * into propStr and records its length and entry count, while parseProperties rebuilds the map from
 * propStr.
 */
package com.pelbevia.tlq.base;

import java.util.Iterator;
import java.util.Properties;

/**
 * TLQ消息类
 * <p>
 * 队列消息定义，提供消息的设置、获取以及预处理(加解密、压缩解压缩)接口。
 * <p>
 * 该消息类用户只需要指定消息正文数据、消息类型、消息持久和优先属性等内容，剩余的消息属性如消息ID、消息大小、消息操作反馈内容等由系统控制。
 *
 */
public class TlqMessage {
    /* 消息持久属性值（正常、不持久、队列缺省值） */
    // YES表示TLQ服务端要对该消息做持久处理。（int型）
    public static final int TLQPER_Y = 1;// 消息持久

    // NO表示消息数据存贮在内存中，服务端TLQ重启或者关闭都会丢失该消息。（int型）
    public static final int TLQPER_N = 0;// 消息不持久

    // 表示持久属性为队列缺省值。（int型）
    public static final int TLQPER_AS_QUEDEF = -1;

    /* 消息优先属性值（常规、最低、最高） */
    public static final int TLQPRI_NORMAL = 4;// 消息正常优先级

    public static final int TLQPRI_LOW = 0;// 消息最低优先级

    /**
     * Equal to TLQPRI_NORMAL, so middle and normal priority are both the value 4.
     */
    public static final int TLQPRI_MID = 4;// 消息中间优先级

    public static final int TLQPRI_HIGH = 9;// 消息最高优先级

    /* 消息发送方式 */
    // 由AP发送
    public static final int TLQORIGIN_AP = 0;// 由应用(AP)发送的消息

    public static final int TLQORIGIN_JMS = 1;// 由JMS机制发送的消息

    public static final int TLQORIGIN_THINCLI = 2;

    /* 消息加解密&解压缩操作方式 */

    public static final int TLQOPER_COMPRESS = 1;

    public static final int TLQOPER_EXIT = 2;

    /* 消息内容类型 */
    // 表示应用消息内容一个非结构化的数据
    public static final int BUF_MSG = 0;// 消息内容为非结构化数据

    public static final int FILE_MSG = 1;

    // 表示应用消息内容是触发事件消息
    public static final int EVENT_MSG = 2;// 消息内容为触发事件
    
	// 表示应用消息内容是触发消息
    public static final int TRIGGER_MSG = 3;// 消息内容为触发消息

    /* 分组状态 */
    // 未定义分组状态
    private static final int TLQGROUP_NOTIN = 0;// 消息未定义分组状态

    // 表示组的部分消息
    private static final int TLQGROUP_IN = 1;// 消息为组的部分

    // 表示组的最后一条消息或者单条消息
    private static final int TLQGROUP_LAST = 2;// 消息为组的结尾消息或者为单条消息

    /* TLQ消息头版本 */
    // TLQ消息头基本版本
    public static final int TLQVER_0 = 0;

    public static final int TLQVER_7 = 7;

    /** 属性中标识加密的键值 */
    public static final String JMS_TLQ_Encrypted = "JMS_TLQ_Encrypted";

    /** 属性中标识压缩的键值 */
    public static final String JMS_TLQ_Compressed = "JMS_TLQ_Compressed";

    /** TLQ消息版本号，可不操作，由系统自动填写 */
    public char VerNo = TLQVER_7;

    /**
     * 消息内容属性 消息类型说明，类型缺省（0）、结构化的消息或者触发事件消息(值为2 =
     * TLQMSGTYPE_EVENT)，但由于TL/Q内部触发监控机制需要，本接口为用户自定义消息分配了用户自定义类型值
     * （详见触发监控机制），不要与它冲突。
     */
    public char MsgType = BUF_MSG;

    /*******************************************************************************************************************************************/

    /**
     * 消息内容属性(321)
     */

    public char MsgOperateType;

    /**
     * Holds up to 64 bytes of user context plus one zero terminator, which is how getUsrContext
     * finds the end.
     */
    private byte[] UsrContext = new byte[65];

    /***********************************************************************************************************************************************/

    /**
     * 消息内容属性(310) 消息固定属性(300)
     */
    public String FileSize = "0";

    public String Reserve = "";

    public short OffSet = 0;

    // 发送消息返回的消息ID号
    public byte[] MsgId = null;

    // 回复消息时，可带上对方请求消息的ID号
    public byte[] CorrMsgId = null;

    // 消息数据的大小，请求为所指定的数据大小，获得为存放数据的大小
    public int MsgSize = 0;

    // 消息持久,0为不存储在磁盘，1存储在磁盘
    public char Persistence = TLQPER_Y;

    // 指出消息的有效时间，缺省为-1，不超时
    public int Expiry = -1;

    // 消息的优先级，0-9，缺省为4
    public char Priority = TLQPRI_NORMAL;

    // 消息操作信息（如破坏消息时的反馈信息等），接受消息时有效
    public byte[] MsgOperateInfo;

    // 消息回滚次数
    public int RollbackCount = 0;

    // 由管理软件或者系统发送消息时，该值指明源节点名
    public String SrcNode = "";

    // 消息放入时间
    public int PutDateTime = 0;

    // 目的队列名
    public String DestQName;

    /***********************************************************************************************************************************************/

    /**
     * 消息内容属性(340)
     */

    // 分组号
    private String GroupID = "";

    private int GroupSeq = 0;

    // 分组状态
    private char GroupStatus = TLQGROUP_NOTIN;

    /***********************************************************************************************************************************************/

    /**
     * 消息内容属性(330+) 消息内容属性 3、内部触发的应用消息自定义类型
     */
    public char MsgOrigin = TLQORIGIN_AP;

    // 表示消息发送时发送方的原始消息大小
    public int OrgMsgLen = 0;

    // 消息发送触发事件产生时间
    public int EvTime = 0;

    // 消息发送触发事件
    public int EvStyle = 0;
    
    /** 用户属性长度 */
    protected int UserPropertyLen = 0;

    /** 用户属性个数 */
    protected int UserPropertyNum = 0;

    /**
     * Created empty in the constructor and replaced wholesale by parseProperties; every typed
     * setter and getter reads or writes this map.
     */
    private Properties properties;

    /**
     * Serialized form of properties, rebuilt by parsePropertiesByte and set to null when the map
     * is empty.
     */
    private byte[] propStr;

    private byte[] data; // MQProducer传来的未加压缩和加密的正文消息

    /*
     * MTCLI写成不加压缩不加密， MTCLI中加个校验，校验和等 不加加压，加压，加密，加密加压
     */

    /**
     * 第二字节为消息编码格式（340），高4位为加压相关，低4位为解压相关，0括号内为值 加压：不加压（0）， 软件加压（1）
     * 解压：不解压（0）， 软件解压（1） 第三字节为消息加密解密格式，高4位为加密相关，低4位为解密相关
     * 加密：不解密（0）， 3DES（1） 解密：不解密（0），3DES（1） 第一字节为拆包合并相关，0-3bit，拆包和合并结合使用
     * 拆包：不拆包（0），拆包（1） 合并：不合并（0），当次合并（1），合并完成（2） 第4字节：个数（消息拆包/合并 1B）
     */
    public char SubFlag = 0;

    public char RenamedFlag = 0;

    /* 第6、7字节是否加压、加密的标识 第8字节为校验标识 */
    public byte[] CryptCompFlag = new byte[2];

    public char TransCancleflag = 0;

    /* 加压、解压、加密、解密 */
    public static int TLQDECRYPTDECOMP = 0; // 即不加密也不加压的压缩加密标识

    public static int TLQENCRYPT = 1; // 加密标识

    public static int TLQCOMP = 2; // 压缩标识

    public static int TLQENCRYPTCOMP = 3; // 加密且压缩标识

    public static int TLQCOMPENCRYPT = 4; // 压缩且加密标识

    /**
     * 设置用户关联数据
     *
     * @param UsrContext 用户关联数据
     * @throws IllegalArgumentException
     */
    public void setUsrContext(byte[] UsrContext) throws IllegalArgumentException {
        // A 64-byte input still fits, because index 64 is the terminator slot of the 65-byte
        // buffer.
        if (UsrContext.length > 64) {
            throw new IllegalArgumentException("size of UsrContext <=64 ");
        }
        System.arraycopy(UsrContext, 0, this.UsrContext, 0, UsrContext.length);
        // Terminating right after the new bytes keeps stale bytes from an earlier, longer value
        // from being returned.
        this.UsrContext[UsrContext.length] = 0;
    }

    public byte[] getUsrContext() {
        int first, last;
        // find the null character
        for (first = 0; first < this.UsrContext.length; ++first)
            if (this.UsrContext[first] == 0)
                break;
        // If the stored bytes contain a zero, the result stops there: setting {1,0,2} returns {1},
        // and before any set the all-zero buffer yields an empty array.
        last = first;
        byte[] UsrContext = new byte[last];
        // Returns a copy, so callers cannot change the stored context through it.
        System.arraycopy(this.UsrContext, 0, UsrContext, 0, last);
        return UsrContext;
    }

    /**
     * 设置int型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setIntProperty(String key, int value) {
        // Any earlier value under the same key is replaced, whatever its type.
        properties.put(key, new Integer(value));
    }

    /**
     * 设置boolean型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setBooleanProperty(String key, boolean value) {
        properties.put(key, new Boolean(value));
    }

    /**
     * 设置String型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setStringProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * 设置byte型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setByteProperty(String key, byte value) {
        properties.put(key, new Byte(value));
    }

    /**
     * 设置double型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setDoubleProperty(String key, double value) {
        properties.put(key, new Double(value));
    }

    /**
     * 设置float型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setFloatProperty(String key, float value) {
        properties.put(key, new Float(value));
    }

    /**
     * 设置short型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setShortProperty(String key, short value) {
        properties.put(key, new Short(value));
    }

    /**
     * 设置long型用户自定义属性
     *
     * @param key   键
     * @param value 值
     */
    public void setLongProperty(String key, long value) {
        properties.put(key, new Long(value));
    }

    /**
     * 获取int用户自定义属性
     *
     * @param key 键
     * @return 获取制定int键值的属性
     */
    public int getIntProperty(String key) {
        // Unboxing a missing key throws NullPointerException, and a value stored as another type
        // throws ClassCastException; getIntegerObjectProperty returns null for a missing key
        // instead.
        return ((Integer) properties.get(key)).intValue();
    }

    public Integer getIntegerObjectProperty(String key) {
        return (Integer) properties.get(key);
    }

    /**
     * 获取String用户自定义属性
     *
     * @param key 键
     * @return 获取制定String键值的属性
     */
    public String getStringProperty(String key) {
        return (String) properties.get(key);
    }

    /**
     * 获取byte用户自定义属性
     *
     * @param key 键
     * @return 获取制定byte键值的属性
     */
    public byte getByteProperty(String key) {
        return ((Byte) properties.get(key)).byteValue();
    }

    /**
     * 获取byte用户自定义属性
     *
     * @param key 键
     * @return 获取制定byte键值的属性
     */
    public Byte getByteObjectProperty(String key) {
        return (Byte) properties.get(key);
    }

    /**
     * 获取boolean用户自定义属性
     *
     * @param key 键
     * @return 获取制定boolean键值的属性
     */
    public boolean getBooleanProperty(String key) {
        // Unlike the other primitive getters, this one never throws: a missing key or a value of
        // another type gives false.
        Object Obj = properties.get(key);
        if (null == Obj) {
            return false;
        } else if (Obj instanceof Boolean) {
            return ((Boolean) Obj).booleanValue();
        } else if (Obj instanceof String) {
            // String values stored by setStringProperty are accepted too; only "true", ignoring
            // case, gives true.
            return Boolean.valueOf(((String) Obj)).booleanValue();
        } else {
            return false;
        }
    }

    public Boolean getBooleanObjectProperty(String key) {
        // Never null, since a missing key already maps to false.
        return new Boolean(getBooleanProperty(key));
    }

    /**
     * 获取double用户自定义属性
     *
     * @param key 键
     * @return 获取制定double键值的属性
     */
    public double getDoubleProperty(String key) {
        return ((Double) properties.get(key)).doubleValue();
    }

    /**
     * 获取Double用户自定义属性
     *
     * @param key 键
     * @return 获取制定Double键值的属性
     */
    public Double getDoubleObjectProperty(String key) {
        return (Double) properties.get(key);
    }

    /**
     * 获取float用户自定义属性
     *
     * @param key 键
     * @return 获取制定float键值的属性
     */
    public float getFloatProperty(String key) {
        return ((Float) properties.get(key)).floatValue();
    }

    /**
     * 获取Float用户自定义属性
     *
     * @param key 键
     * @return 获取制定Float键值的属性
     */
    public Float getFloatObjectProperty(String key) {
        return (Float) properties.get(key);
    }

    /**
     * 获取short用户自定义属性
     *
     * @param key 键
     * @return 获取制定short键值的属性
     */
    public short getShortProperty(String key) {
        return ((Short) properties.get(key)).shortValue();
    }

    /**
     * 获取Short用户自定义属性
     *
     * @param key 键
     * @return 获取制定Short键值的属性
     */
    public Short getShortObjectProperty(String key) {
        return (Short) properties.get(key);
    }

    /**
     * 获取long用户自定义属性
     *
     * @param key 键
     * @return 获取制定long键值的属性
     */
    public long getLongProperty(String key) {
        return ((Long) properties.get(key)).longValue();
    }

    /**
     * 获取Long用户自定义属性
     *
     * @param key 键
     * @return 获取制定Long键值的属性
     */
    public Long getLongObjectProperty(String key) {
        return (Long) properties.get(key);
    }

    /**
     * 获取Object用户自定义属性
     *
     * @param key 键
     * @return 获取制定Object键值的属性
     */
    public Object getObjectProperty(String key) {
        return properties.get(key);
    }

    public int getPropertyNum() {
        // Count recorded by the last parsePropertiesByte, not the live size of the map.
        return UserPropertyNum;
    }

    public void setMsgData(byte[] data) {
        // The array is kept by reference, not copied, so later changes by the caller show up in
        // the message.
        this.data = data;
    }

    /**
     * Created on first need by pack or unpack, then reused by later calls on this message.
     */
    private jcrycomp crypComp = null;

    public static final String PROPERTIES_PREFIX = "\0TLQ";

    /**
     * Compression runs before encryption, and unpack undoes the steps in reverse order.
     * Synchronized so that concurrent calls on one message do not interleave over data or
     * crypComp.
     */
    public synchronized void pack() throws TlqException {
        // A missing property counts as false, so a message with neither property passes through
        // unchanged.
        boolean EncryptFlag = getBooleanProperty("JMS_TLQ_Encrypted");
        boolean CompFlag = getBooleanProperty("JMS_TLQ_Compressed");
        int ret = -1;

        // 消息体为空时不处理
        if ((null != data) && (0 == data.length))
            return;
        // 消息压缩
        if (CompFlag) {
            if (null == crypComp)
                crypComp = new jcrycomp();
            // A result of zero or below is a failure, except -10, which is handled next.
            if ((ret = crypComp.TCompData(this)) <= 0) {
                // -10 时不压缩，清除压缩标识并重新生成属性
                if (-10 == ret) {
                    int length = data.length;
                    // Clearing the flag and regenerating propStr means the serialized properties
                    // no longer mark the body as compressed.
                    setBooleanProperty(JMS_TLQ_Compressed, false);
                    parsePropertiesByte();
                }else {
                    // Any other non-positive result aborts pack before encryption is attempted.
                    throw new TlqException("Pack data fail");
                }
            }
        }

        // 消息加密
        if (EncryptFlag) {
            if (null == crypComp)
                crypComp = new jcrycomp();
            // Encryption still runs when compression was skipped with -10, since EncryptFlag was
            // read independently.
            if (crypComp.TEncryptData(this) <= 0) {
                throw new TlqException("Pack data fail");
            }
        }
    }

    public synchronized void unpack() throws TlqException {
        // These flags come from whatever map is current, so if the properties arrived as bytes,
        // parseProperties must have run first.
        boolean EncryptFlag = getBooleanProperty("JMS_TLQ_Encrypted");
        boolean CompFlag = getBooleanProperty("JMS_TLQ_Compressed");
        int ret = -1;
        // 消息体为空时不处理
        if ((null != data) && (0 == data.length))
            return;
        // 消息解密
        if (EncryptFlag) {
            if (null == crypComp)
                crypComp = new jcrycomp();
            // Any non-positive result throws before decompression is tried.
            if ((ret = crypComp.TDecryptData(this)) <= 0) {
                throw new TlqException("Unpack data fail");
            }
        }

        // 消息解压缩
        if (CompFlag) {
            if (null == crypComp)
                crypComp = new jcrycomp();
            if ((ret = crypComp.TDeCompData(this)) <= 0) {
                throw new TlqException("Unpack data fail");
            }
        }
    }

    public byte[] getMsgData() {
        return data;
    }

    public void setPropertiesByte(byte[] propStr) {
        this.propStr = propStr;
    }

    public byte[] getPropertiesByte() {
        // Always regenerates from the map, so a value given earlier through setPropertiesByte is
        // overwritten; null comes back when there are no properties.
        parsePropertiesByte();
        return propStr;
    }

    public static int getCLength(byte[] msg) {
        int sendQueueNameLen = 0;
        // Counts the bytes before the first zero, or the whole array when none is zero:
        // {'Q','1',0,'x'} gives 2.
        while (sendQueueNameLen < msg.length && msg[sendQueueNameLen] != 0) {
            sendQueueNameLen++;
        }
        return sendQueueNameLen;
    }

    /**
     * Encoded with the platform default charset.
     */
    public static final byte[] PROPERTIES_PREFIX_BYTES = PROPERTIES_PREFIX.getBytes();

    /**
     * Header bytes that parsePropertiesByte reserves ahead of the items and then subtracts to get
     * UserPropertyLen.
     */
    public static final int PROPERTIES_PREFIX_HEAD_LENGTH = 16;

    public static final int PROPERTIES_PREFIX_INT = KnlMessageProperties.parseInteger(PROPERTIES_PREFIX
            .getBytes());

    public void parsePropertiesByte() {
        Iterator iterator = properties.keySet().iterator();

        // Sizes the buffer before serializing: 16 header bytes plus 16 more, then for each entry
        // the key bytes, the bytes of the value's toString and 10 bytes of framing. One entry "a"
        // = true gives 32 + 1 + 4 + 10 = 47.
        int length = PROPERTIES_PREFIX_HEAD_LENGTH + 2 * 8;
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            byte[] keyByte = key.getBytes();
            // Boolean and numeric values are measured by their text form, and both key and value
            // use the default charset.
            byte[] valueByte = properties.get(key).toString().getBytes();
            length += keyByte.length + valueByte.length;
            length += 1 + 1 + 4 + 4;

        }
        propStr = new byte[length];

        // getByte writes into the presized buffer and returns the bytes used, including the
        // 16-byte header; if it reports 40, UserPropertyLen becomes 24.
        int LenOfItem = KnlMessageProperties.getByte(properties, propStr);
        UserPropertyLen = LenOfItem - PROPERTIES_PREFIX_HEAD_LENGTH;

        UserPropertyNum = getProperties().size();

        // The buffer is built even for an empty map and then dropped.
        if (UserPropertyNum == 0)
            propStr = null;
    }

    public void parseProperties() {
        // Replaces the whole map, discarding properties set earlier; propStr and UserPropertyLen
        // must describe the same serialized block.
        properties = KnlMessageProperties.getProperties(propStr, UserPropertyLen);
    }

    public Properties getProperties() {
        return properties;
    }

    public TlqMessage() {
        // Starts with an empty map, so the setters and parsePropertiesByte work before any
        // properties arrive.
        properties = new Properties();
    }
}
