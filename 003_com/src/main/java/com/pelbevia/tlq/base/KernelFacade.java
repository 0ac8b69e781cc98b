/*
 * Routes each message-queue operation to either the server or the client native kernel, chosen by
 * the routeway a facade was built with. One facade per side is created lazily by getKernel,
 * getServerKernel or getClientKernel, and each side's kernel is a static created along with that
 * facade. Many client calls, covering close, delete, transactions, groups, temporary queues and
 * topics, and JMS and queue lookups, are serialised on one static lock, while server acks are
 * serialised on ackLock. A few operations belong to one side only, and on the other side they
 * return a fixed value or throw.
 */
package com.pelbevia.tlq.base;

public class KernelFacade {
	
	/**
	 * These are the only values accepted for routeway; any other value makes the factory and the
	 * constructor throw IllegalArgumentException.
	 */
	public static final int SERVER_KNL = 0;
	public static final int CLIENT_KNL = 1;
	
	/**
	 * Kernels are shared across facades, and each is created at most once by the constructor and
	 * never replaced.
	 */
	private static ClientKernel clientKernel = null;
	private static ServerKernel serverKernel = null;
	
	/**
	 * Counts server-side acks; it is incremented inside ackLock before the native call, so an ack
	 * that throws is still counted.
	 */
	public volatile static int msgcount = 0;
	private final static byte[] ackLock = new byte[0]; 
	
	private static KernelFacade clientFacade = null;
	private static KernelFacade serverFacade = null;
	
	/**
	 * The constructor always overwrites this initial 1 with SERVER_KNL or CLIENT_KNL.
	 */
	private int routeway = 1;
	
	/**
	 * Creates the kernel for the requested side and requires that kernel to still be null, so a
	 * second construction for the same side lands in the else branch and throws; the factories
	 * must therefore build each facade only once.
	 */
	private KernelFacade(int routeway/*SERVER_KNL or CLIENT_KNL*/){
		if(SERVER_KNL == routeway && null == serverKernel) {
			serverKernel = new ServerKernel();
		} else if(CLIENT_KNL == routeway && null == clientKernel) { 
			clientKernel = new ClientKernel();
		} else {
			throw new IllegalArgumentException("should be KernelFacade.SERVER_KNL or KernelFacade.CLIENT_KNL!");
		}
		this.routeway = routeway;
	}
	
	/**
	 * Returns the cached facade for routeway, building it on first use; for example, getKernel(1)
	 * twice returns the same object, and getKernel(2) throws IllegalArgumentException.
	 */
	public static KernelFacade getKernel(int routeway){
		
		KernelFacade facade =null;
		switch (routeway) {
		case SERVER_KNL:
			if(null == serverFacade){
				serverFacade = new KernelFacade(SERVER_KNL);
			}
			facade = serverFacade;
			break;
		case CLIENT_KNL:
			if(null == clientFacade) {
				clientFacade = new KernelFacade(CLIENT_KNL);
			}
			facade = clientFacade;
			break;
		default:
			throw new IllegalArgumentException("should be KernelFacade.SERVER_KNL or KernelFacade.CLIENT_KNL!");
		}
		return facade;
	}
	
	/**
	 * Shares the serverFacade cache with getKernel(SERVER_KNL), so both paths return the same
	 * object.
	 */
	public static KernelFacade getServerKernel(){
		if(null == serverFacade){
			serverFacade = new KernelFacade(SERVER_KNL);
		}
		return serverFacade;
	}
	
	public static KernelFacade getClientKernel(){
		if(null == clientFacade){
			clientFacade = new KernelFacade(CLIENT_KNL);
		}
		return clientFacade;
	}
	
	/**
	 * Only the client kernel can reconnect; a server facade returns -1 without any native call.
	 */
	public int tlqReConn(TlqId id, int maxReqCnt, int intevalTimer) throws TlqException {
		if(routeway == CLIENT_KNL) 
			return clientKernel.tlqReConn(id, maxReqCnt, intevalTimer);
		else
			return -1;
	}

	public int tlqConn(TlqId id) throws TlqException {
		// The -1 would survive only if routeway matched no case, which the constructor rules out;
		// the same pattern repeats in each routed method below.
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqConn(id);
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqConn(id);
			break;
		}
		return ret;
	}
	
	public int tlqDisConn(TlqId id) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqDisConn(id);
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqDisConn(id);
			break;
		}
		return ret;
	}
	
	public int tlqOpenQCU(TlqId id, TlqQCUHdl hQCU, String queueName) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqOpenQCU(id, hQCU, queueName);
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqOpenQCU(id, hQCU, queueName);
			break;
		}
		return ret;
	}
	
	public int tlqCloseQCU(TlqId id, TlqQCUHdl hQCU) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqCloseQCU(id, hQCU);
			break;
		case CLIENT_KNL:
			// Client close holds the shared lock, so it cannot run alongside a client transaction,
			// group or temporary-queue call.
			synchronized(lock){
				ret = clientKernel.tlqCloseQCU(id, hQCU);
			}
			break;
		}
		return ret;
	}
	
	public int tlqPutMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqPutMsg(id, hQCU, msgBody, msgOpt);
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqPutMsg(id, hQCU, msgBody, msgOpt);
			break;
		}
		return ret;
	}
	static int count =0;
	public int tlqGetEventMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgHeader, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetEventMsg(id, hQCU, msgHeader, msgBody, msgOpt);
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqGetEventMsg(id, hQCU, msgHeader, msgBody, msgOpt);
			break;
		}
		return ret;
	}
	
	public int tlqGetMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetMsg(id, hQCU, msgBody, msgOpt);
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqGetMsg(id, hQCU, msgBody, msgOpt);
			break;
		}
		return ret;
	}
	
	public int tlqGetTransProgress(TlqId id, TlqQCUHdl hQCU, TlqTransInfo transInfo) throws TlqException {
		// Delegates to the client kernel whatever this facade's routeway is, and tlqCancleTransfer
		// below does the same.
		return clientKernel.tlqGetTransProgress(id, hQCU, transInfo);
	}
	
	public int tlqCancleTransfer(TlqId id, TlqQCUHdl hQCU, TlqTransInfo transInfo, int flag) throws TlqException {
		return clientKernel.tlqCancleTransfer(id, hQCU, transInfo, flag);
	}
	
	public int tlqGetQueList(TlqId id, TlqQCUHdl hQCU, byte[] queList, int queCount) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetQueList(id, hQCU, queList, queCount);
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqGetQueList(id, hQCU, queList, queCount);
			break;
		}
		return ret;
	}
	
	public int tlqGetStatusByMsgid(TlqId id, TlqQCUHdl hQCU, String msgId, String msgPos, byte[] isDeleted, byte[] msgExist) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetStatusByMsgId(id, hQCU, msgId, msgPos, isDeleted, msgExist);		
			break;
		case CLIENT_KNL:
			// The client side returns 0 without contacting any kernel, so a client caller gets 0
			// whatever the message state.
			ret = 0; 
		}
		return ret;
	}
	
	
	public int tlqAckMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt, int flag) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			// ackLock serialises server acks only among themselves, and client acks below take no
			// lock.
			synchronized(ackLock){
				msgcount++;
				ret = serverKernel.tlqAckMsg(id, hQCU, msgBody, msgOpt, flag);
			}
			break;
		case CLIENT_KNL:
			ret = clientKernel.tlqAckMsg(id, hQCU, msgBody, msgOpt, flag);
			break;
		}
		return ret;
	}
	
	/**
	 * Line testing exists only on the server kernel; a client facade throws
	 * IllegalArgumentException instead of returning a value.
	 */
	public int tlqTestLine(TlqId id, TlqQCUHdl hQCU, String lineName, int flag) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqTestLine(id, hQCU, lineName, flag);
			break;
		case CLIENT_KNL:
			throw new IllegalArgumentException("should be KernelFacade.SERVER_KNL!");
		}
		return ret;
	}
	
	
	public int tlqDelMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt, byte[] msgId) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqDelMsg(id, hQCU, msgBody, msgOpt, msgId);
			break;
		case CLIENT_KNL:
			// Client deletes take the shared lock, like close and the transaction calls.
			synchronized(lock){
			ret = clientKernel.tlqDelMsg(id, hQCU, msgBody, msgOpt, msgId);
			}
			break;
		}
		return ret;
	}
	
	/**
	 * This monitor is static, so it is shared by every facade instance; client puts, gets, acks,
	 * connects, disconnects and opens do not take it.
	 */
	private final static byte[] lock = new byte[0];
	/**
	 * A sequence number appended to group ids, which goes up by one on each newGroupID call.
	 */
	private static int gIDcount = 0;
	private StringBuffer sb = new StringBuffer();
	/**
	 * Builds clientId-QCUID-n, with n taken from gIDcount, then advances the counter; for example,
	 * client id A, QCU id 7 and counter 3 give A-7-3 and leave the counter at 4.
	 */
	private String newGroupID(TlqId id, TlqQCUHdl hQCU){
		synchronized(sb){
			// sb is reused across calls, so it is cleared before each id is built.
			sb.setLength(0);
			sb.append(id.getClientId());
			sb.append('-');
			sb.append(hQCU.getQCUID());
			sb.append('-');
			sb.append(gIDcount);
			gIDcount++;
		}
		return sb.toString();
	}
	

	public int tlqBeginGroup(TlqId id, TlqQCUHdl hQCU) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqBeginGroup(id, hQCU);
			break;
		case CLIENT_KNL:
			// Group begin, commit and rollback, and the transaction calls below, all hold the same
			// client lock.
			synchronized(lock){
				ret = clientKernel.tlqBeginGroup(id, hQCU);
			}
			break;
		}
		return ret;
	}

	public int tlqCommitGroup(TlqId id, TlqQCUHdl hQCU) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqCommitGroup(id, hQCU);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqCommitGroup(id, hQCU);
			}
			break;
		}
		return ret;
	}

	
	public int tlqRollbackGroup(TlqId id, TlqQCUHdl hQCU) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqRollbackGroup(id, hQCU);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqRollbackGroup(id, hQCU);
			}
			break;
		}
		return ret;
	}
	
	
	public int tlqBegin(TlqId id, TlqQCUHdl hQCU) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqBegin(id, hQCU);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqBegin(id, hQCU);
			}
			break;
		}
		return ret;
	}
	
	
	public int tlqCommit(TlqId id, TlqQCUHdl hQCU) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqCommit(id, hQCU);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqCommit(id, hQCU);
			}
			break;
		}
		return ret;
	}
	
	
	public int tlqRollback(TlqId id, TlqQCUHdl hQCU) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqRollback(id, hQCU);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqRollback(id, hQCU);
			}
			break;
		}
		return ret;
	}


	
	public int tlqGetJmsServer(TlqId id, String serverName, byte[] jmsType, byte[] queCount, byte[] tempQueCount, byte[] tempTopCount, byte[] pubCount, byte[] subCount, byte[] sysQueCount, byte[] topQueCount) {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetJmsServer(id, serverName, jmsType, queCount, tempQueCount, tempTopCount, pubCount, subCount, sysQueCount, topQueCount);
			break;
		case CLIENT_KNL:
			// JMS server, queue and topic lookups on the client also run under the lock, and like
			// their kernel methods they declare no TlqException.
			synchronized(lock){
				ret = clientKernel.tlqGetJmsServer(id, serverName, jmsType, queCount, tempQueCount, tempTopCount, pubCount, subCount, sysQueCount, topQueCount);
			}
			break;
		}
		return ret;
	}
	
	public int tlqCrtTmpQueue(TlqId id, TlqQCUHdl hQCU, TlqQueInfo queAttr, String queueName) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqCrtTmpQueue(id, hQCU, queAttr, queueName);
			break;
		case CLIENT_KNL:
			// Temporary queue and topic creation and deletion are serialised with the other locked
			// client calls.
			synchronized(lock){
				ret = clientKernel.tlqCrtTmpQueue(id, hQCU, queAttr, queueName);
			}
			break;
		}
		return ret;
	}
	
	public int tlqDelTmpQueue(TlqId id, TlqQCUHdl hQCU, String queueName, int force) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqDelTmpQueue(id, hQCU, queueName, force);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqDelTmpQueue(id, hQCU, queueName, force);
			}
			break;
		}
		return ret;
	}
	
	public int tlqCrtTmpTopic(TlqId id, TlqQCUHdl hQCU, String topName) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqCrtTmpTopic(id, hQCU, topName);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqCrtTmpTopic(id, hQCU, topName);
			}
			break;
		}
		return ret;
	}
	
	public int tlqDelTmpTopic(TlqId id, TlqQCUHdl hQCU, String topName) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqDelTmpTopic(id, hQCU, topName);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqDelTmpTopic(id, hQCU, topName);
			}
			break;
		}
		return ret;
	}
	
	public int tlqGetJmsQueue(TlqId id, String queName, byte[] dataPool, byte[] unDataPool, byte[] lastQueMod) {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetJmsQueue(id, queName, dataPool, unDataPool, lastQueMod);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqGetJmsQueue(id, queName, dataPool, unDataPool, lastQueMod);
			}
			break;
		}
		return ret;
	}
	
	public int tlqGetJmsTopic(TlqId id, String topName, byte[] dataPool, byte[] lastTopMod, byte[] rep) {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetJmsTopic(id, topName, dataPool, lastTopMod, rep);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqGetJmsTopic(id, topName, dataPool, lastTopMod, rep);
			}
			break;
		}
		return ret;
	}

	public int tlqGetTlqQueue(TlqId id, String queName, byte[] msgTotal, byte[] subCount) {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetTlqQueue(id, queName, msgTotal, subCount);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqGetTlqQueue(id, queName, msgTotal, subCount);
			}
			break;
		}
		return ret;
	}
	
	public int tlqGetTlqTopic(TlqId id, String topName, byte[] subCount, byte[] pubCount, byte[] localRep, byte[] lastTopMod) {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			ret = serverKernel.tlqGetTlqTopic(id, topName, subCount, pubCount, localRep, lastTopMod);
			break;
		case CLIENT_KNL:
			synchronized(lock){
				ret = clientKernel.tlqGetTlqTopic(id, topName, subCount, pubCount, localRep, lastTopMod);
			}
			break;
		}
		return ret;
	}

	/**
	 * Retransfer is client-only, and a server facade throws IllegalArgumentException before the
	 * return is reached.
	 */
	public int tlqRetransfer(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException {
		int ret = -1;
		switch (routeway) {
		case SERVER_KNL:
			throw new IllegalArgumentException("should be KernelFacade.CLIENT_KNL!");
		case CLIENT_KNL:
			ret = clientKernel.tlqRetransfer(id, hQCU, msgBody, msgOpt);
			break;
		}
		return ret;
	}	
}
