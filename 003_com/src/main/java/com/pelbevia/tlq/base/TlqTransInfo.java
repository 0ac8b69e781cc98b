/*
 * Holds transfer progress for one message: its sequence number, percent done, and whether it is
 * being sent or received.
 */
package com.pelbevia.tlq.base;

public class TlqTransInfo {
	
	/** 当前消息序号 */
	public int msgSequence = 0;
	
	/** 传输进度百分比 */
	public int percent = 0;
	
	/** 发送或者获取消息标志 */
	public int sendGet = 0;
	
	/**
	 * 发送消息的标志
	 */
	public static final int CLIMONI_TRANS_SEND = 0x01; 
	
	/**
	 * 获取消息的标志
	 */
	public static final int CLIMONI_TRANS_GET = 0x00; 
}
