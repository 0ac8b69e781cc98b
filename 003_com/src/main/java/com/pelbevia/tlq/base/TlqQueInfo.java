package com.pelbevia.tlq.base;

/**
 * TLQ队列属性
 * 
 * <p>
 * 本类包含队列的名称、类型、数目等信息。
 * 
 *
 */
public class TlqQueInfo {

	/** 消息持久属性值（正常、不持久、队列缺省值） */
	/** 是，表示你所要设置的属性值是进行持久操作的  */
	public static final int TLQPER_Y = 1; //消息持久 
	/** 否，表示你所要设置的属性值是进行非持久操作  */
	public static final int TLQPER_N = 0;//消息不持久
	/** 未设置，表示你所要设置的属性值是队列属性时的默认操作  */
	public static final int TLQPER_AS_QUEDEF = -1;

	/** 消息优先属性值（常规、最低、最高）*/
	/** 请求消息优先级：正常 */
	public static final int TLQPRI_NORMAL = 4; //消息正常优先级
	/** 请求消息优先级：最低 */
	public static final int TLQPRI_LOW = 0;//消息最低优先级
	/** 请求消息优先级：中 */
	public static final int TLQPRI_MID =4; //消息中间优先级
	/** 请求消息优先级：最高 */
	public static final int TLQPRI_HIGH = 9;//消息最高优先级

	/** 队列名称 */
    public byte[] QueueName = null;
    
	/** 消息队列类型,:
	 * 本地队列/MQ远程队列/MTCLI远程队列 */
	public char QueueType = 0;
	
	/** 队列最大消息数, (=0.按缺省。) */
	public int MsgNum = 100;
	
	/** 队列最大消息长度,(=0.按缺省。) */
	public int MsgSize = 1000;
	
	/** 队列空间大小(元素长度),(=0.按缺省。) */
	public int QueSpaceSize = 0;
	
	/**
	 * 消息空间大小(元素长度),单位:KB (=0.按缺省。)
	 * <p>
	 */
	public int DataBuff = 100;
	
	/** 缺省消息优先级, (=0.按缺省。) */
	public int DefPriority = TLQPRI_NORMAL;
    
	/**
	* 该队列中消息在缺省时的持久标志,0：不持久，数据放在内存中； 1：持久，数据放在会写入磁盘。(=0.按缺省。) 
	*/
	public int DefPersistence = TLQPER_N;

	/** 指定发送队列名或转发队列名(MTCLI/MQ远程队列), */
	public String SendQueName = null; 
	
	/** 队列所在TLQservice名(MTCLI/MQ远程队列),没有是为空; */
	public String DestQCUName = null; 

	/** 队列所在MQ队列昵称(MQ远程队列), (只针对MQ有效)*/
	public String DestQueName = null;

	/**
	 * 并发发送消息队列行数(MTCLI远程队列),(=0.按缺省。)
	 */
	public int SendConcurrentNum = 0;

	/** 消息在队列中的排列方式 */
	public int MsgArrangeMode = 0;
	
	/**
	 * 队列用途(MTCLI远程队列)
	 */
	public int UsageType = 0;
	
	/**  队列触发类型 */
	public char TrigType = 0;
	
	/**  触发队列中关联的处理程序编码 */
	public int TrigProgId = -1;
	
	/** 队列中触发消息触发时的数量阀值 */
	public int TrigAmount = 5;
	
	/** 触发参数(用户自定义) */
	public String TrigPara = null;
	
	/** 队列默认获取类型 */
	public int FunctionFlag = 0;
	
	/**
	 * Decodes with the platform default charset and keeps any zero bytes. Throws
	 * NullPointerException while QueueName is still null, which is its default.
	 */
	public String getQueueName(){
		return new String(this.QueueName);
	}
	
	/**
	 * Encodes with the platform default charset; a null name throws NullPointerException.
	 */
	public void setQueueName(String queueName){
		this.QueueName = queueName.getBytes();
	}
}
