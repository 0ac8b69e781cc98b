/*
 * Implements Basement by passing each Jms_* call straight to one ServerKernel and returning its
 * int result. Any TlqException thrown there reaches the caller unchanged. The gid and QCUObj
 * arguments go through as given, so this class keeps no connection or queue state of its own.
 */
package com.pelbevia.tlq.basement;

public class LocalBasement implements Basement {
	/**
	 * Built once in the constructor and never replaced, so each LocalBasement holds its own
	 * kernel.
	 */
	private ServerKernel serverKernel;
	
	public LocalBasement() {
		serverKernel = new ServerKernel();
	}
	
	public int Jms_Conn(TlqId gid, TlqQCUHdl QCUObj) throws TlqException{
		return serverKernel.tlqConn(gid,QCUObj);
	}
	
	public int Jms_DisConn(TlqId gid, TlqQCUHdl QCUObj) throws TlqException{
		return serverKernel.tlqDisConn(gid,QCUObj);
	}
	
	/**
	 * Check-in maps to the kernel's tlqOpenQCU, so the names differ between the two layers.
	 */
	public int Jms_CheckIn(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException {
		return serverKernel.tlqOpenQCU(gid,QCUObj,msgopt);
	}
	
	/**
	 * Check-out maps to tlqCloseQCU.
	 */
	public int Jms_CheckOut(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.tlqCloseQCU(gid,QCUObj,msgopt);
	}
	
	public int Jms_Write(TlqId gid, TlqQCUHdl QCUObj, TlqMessage tlqmsg, TlqMsgOpt msgopt) throws TlqException {
		return serverKernel.tlqPutMsg(gid,QCUObj,tlqmsg,msgopt);
	}
	
	/**
	 * The flag is passed through untouched; its meaning lies in the kernel.
	 */
	public int Jms_Read(TlqId gid, TlqQCUHdl QCUObj, TlqMessage tlqmsg, TlqMsgOpt msgopt, int flag)throws TlqException{
		return serverKernel.tlqGetMsg(gid,QCUObj,tlqmsg,msgopt, flag);
	}
	
	/**
	 * The ack type is passed through untouched, along with the message being acknowledged.
	 */
	public int Jms_AckMsg(TlqId gid, TlqQCUHdl QCUObj, TlqMessage tlqmsg, TlqMsgOpt msgopt, int acktype)throws TlqException{
		return serverKernel.tlqAckMsg(gid,QCUObj,tlqmsg,msgopt, acktype);
	}
	
	public int Jms_Begin(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.tlqBegin(gid, QCUObj, msgopt);
	}
	
	public int Jms_Commit(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.tlqCommit(gid, QCUObj, msgopt);
	}
	
	public int Jms_Rollback(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.tlqRollback(gid, QCUObj, msgopt);
	}
	
	public int Jms_Start(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.start(gid, QCUObj, msgopt);
	}
	
	public int Jms_Stop(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.stop(gid, QCUObj, msgopt);
	}

	/**
	 * The message text is passed alongside the options; pause and continue are the only two calls
	 * here that take one.
	 */
	public int Jms_Pause(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt, String MsgContent) throws TlqException{
		return serverKernel.pause(gid, QCUObj, msgopt, MsgContent);
	}
	
	public int Jms_Continue(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt, String MsgContent) throws TlqException{
		return serverKernel.Continue(gid, QCUObj, msgopt, MsgContent);
	}
	
	public int Jms_GetQue(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.getQue(gid, QCUObj, msgopt);
	}
	
	public int Jms_GoodBye(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.GoodBye(gid, QCUObj, msgopt);
	}
	
	public int Jms_GetTopic(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException{
		return serverKernel.GetTopic(gid, QCUObj, msgopt);
	}
	
	/**
	 * The kernel also receives the length of ConnInfo, worked out here; a null ConnInfo throws
	 * NullPointerException before the kernel is reached.
	 */
	public int Jms_Deliever(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt, String ConnInfo) throws TlqException{
		return serverKernel.Deliever(gid, QCUObj, msgopt,ConnInfo,ConnInfo.length());
	}
	
	/**
	 * The queue name goes through as given, including null.
	 */
	public int Jms_CreateTempQueue(TlqId gid, TlqQCUHdl QCUObj ,TlqMsgOpt msgopt,TlqQueInfo queinfo,String quename)throws TlqException{
		return serverKernel.tlqCrtTmpQueue(gid, QCUObj, msgopt, queinfo, quename);
	}
	
	/**
	 * The option value is handed over as is; no check is made here.
	 */
	public int Jms_DeleteTempQueue(TlqId gid,TlqQCUHdl QCUObj ,TlqMsgOpt msgopt,String quename,int option)throws TlqException{
		return serverKernel.tlqDelTmpQueue(gid,QCUObj,msgopt,quename,option);
	}

	/**
	 * The topic is not a separate argument, so callers set it in msgopt first.
	 */
	public int Jms_CreateTempTopic(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException {
		return serverKernel.CreateTempTopic(gid, QCUObj, msgopt);
	}

	public int Jms_DeleteTempTopic(TlqId gid, TlqQCUHdl QCUObj, TlqMsgOpt msgopt) throws TlqException {
		return serverKernel.DeleteTempTopic(gid, QCUObj, msgopt);
	}
}
