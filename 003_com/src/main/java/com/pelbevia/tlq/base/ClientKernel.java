/*
 * Binds Java to a native message-queue client library: each operation is a native method returning
 * an int status, most taking a TlqId and a TlqQCUHdl, while the property calls take only a byte
 * array. The constructor loads the native libraries, choosing the set from the target.arch entry
 * of a bundled properties resource. KernelFacade holds one instance and routes client-side calls
 * to it.
 */
package com.pelbevia.tlq.base;

import java.util.Properties;

public class ClientKernel {
	/**
	 * Native methods bind by name to the libraries loaded in the constructor, and a call made
	 * before any matching library is loaded fails with UnsatisfiedLinkError.
	 */
	public native int tlqReConn(TlqId id, int reconnCount, int reconnInterval) throws TlqException;
	
	public native int tlqConn(TlqId id) throws TlqException;

	public native int tlqDisConn(TlqId id) throws TlqException;

	public native int tlqOpenQCU(TlqId id, TlqQCUHdl hQCU, String queueName) throws TlqException;

	public native int tlqCloseQCU(TlqId id, TlqQCUHdl hQCU) throws TlqException;

	public native int tlqPutMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException;
	/**
	 * Event retrieval takes separate header and body message objects, while the plain get below
	 * takes only a body.
	 */
	public native int tlqGetEventMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgHeader, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException;
	public native int tlqGetMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException;

	public native int tlqGetTransProgress(TlqId id, TlqQCUHdl hQCU, TlqTransInfo transInfo) throws TlqException;
	public native int tlqCancleTransfer(TlqId id, TlqQCUHdl hQCU, TlqTransInfo transInfo, int flag) throws TlqException;

	public native int tlqAckMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt, int flag) throws TlqException;

	public native int tlqDelMsg(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt, byte[] msgId) throws TlqException;

	/**
	 * Group and plain transaction calls share the id-plus-handle shape, and KernelFacade runs the
	 * client side of each under one shared lock.
	 */
	public native int tlqBeginGroup(TlqId id, TlqQCUHdl hQCU) throws TlqException;
	public native int tlqCommitGroup(TlqId id, TlqQCUHdl hQCU) throws TlqException;
	public native int tlqRollbackGroup(TlqId id, TlqQCUHdl hQCU) throws TlqException;
	public native int tlqBegin(TlqId id, TlqQCUHdl hQCU) throws TlqException;
	public native int tlqCommit(TlqId id, TlqQCUHdl hQCU) throws TlqException;
	public native int tlqRollback(TlqId id, TlqQCUHdl hQCU) throws TlqException;

	/**
	 * This query and the queue and topic lookups below declare no checked TlqException, unlike the
	 * queue operations.
	 */
	public native int tlqGetJmsServer(TlqId id, String serverName, byte[] jmsType, byte[] queCount, byte[] tempQueCount, byte[] tempTopCount, byte[] pubCount, byte[] subCount, byte[] sysQueCount, byte[] topQueCount);

	public native int tlqCrtTmpQueue(TlqId id, TlqQCUHdl hQCU, TlqQueInfo queAttr, String queueName) throws TlqException;			    
	public native int tlqDelTmpQueue(TlqId id, TlqQCUHdl hQCU, String queueName, int force) throws TlqException;
	public native int tlqCrtTmpTopic(TlqId id, TlqQCUHdl hQCU, String topName) throws TlqException;
	public native int tlqDelTmpTopic(TlqId id, TlqQCUHdl hQCU, String topName) throws TlqException;

	public native int tlqGetJmsQueue(TlqId id, String queName, byte[] dataPool, byte[] unDataPool, byte[] lastQueMod);
	public native int tlqGetJmsTopic(TlqId id, String topName, byte[] dataPool, byte[] lastTopMod, byte[] rep);
	public native int tlqGetTlqQueue(TlqId id, String queName, byte[] msgTotal, byte[] subCount);
	public native int tlqGetTlqTopic(TlqId id, String topName, byte[] subCount, byte[] pubCount, byte[] localRep, byte[] lastTopMod);

	public native int tlqPropStrMalloc(byte[] property, byte[] propertyLen, int len);
	public native int tlqPropStrFree(byte[] property);
	public native int tlqPropertyExist(byte[] property, String propertyName);
	public native int tlqSetStringProperty(byte[] property, byte[] propertyName, String name, String value, TlqType type);
	public native int tlqSetCharProperty(byte[] property, byte[] propertyName, String name, char value, TlqType type);
	public native int tlqSetShortProperty(byte[] property, byte[] propertyName, String name, short value, TlqType type);
	public native int tlqSetIntProperty(byte[] property, byte[] propertyName, String name, int value, TlqType type);
	public native int tlqSetLongProperty(byte[] property, byte[] propertyName, String name, long value, TlqType type);
	public native int tlqSetFloatProperty(byte[] property, byte[] propertyName, String name, float value, TlqType type);
	public native int tlqSetDoubleProperty(byte[] property, byte[] propertyName, String name, double value, TlqType type);
	/**
	 * Both the long and LLong setters take a Java long, so they differ only in which native
	 * routine receives the value.
	 */
	public native int tlqSetLLongProperty(byte[] property, byte[] propertyName, String name, long value, TlqType type);
	/**
	 * The string getter takes a destination array and a length instead of a TlqType, while each
	 * typed getter below returns int whatever the value type.
	 */
	public native int tlqGetStringProperty(byte[] property, String name, byte[] value, int len);
	public native int tlqGetCharProperty(byte[] property, String name, TlqType type);
	public native int tlqGetShortProperty(byte[] property, String name, TlqType type);
	public native int tlqGetIntProperty(byte[] property, String name, TlqType type);
	public native int tlqGetLongProperty(byte[] property, String name, TlqType type);
	public native int tlqGetLLongProperty(byte[] property, String name, TlqType type);
	public native int tlqGetFloatProperty(byte[] property, String name, TlqType type);
	public native int tlqGetDoubleProperty(byte[] property, String name, TlqType type);
	
	public native int tlqRetransfer(TlqId id, TlqQCUHdl hQCU, TlqMessage msgBody, TlqMsgOpt msgOpt) throws TlqException;

	public native int tlqGetQueList(TlqId id, TlqQCUHdl hQCU, byte[] queList, int queCount) throws TlqException;
	/**
	 * Cached on first construction and reused by later ones to reach the class loader for the
	 * properties resource.
	 */
	static Class clientKernelClass;
	
	public ClientKernel() {
		// The empty default means that if the resource cannot be read, the comparison below falls
		// through to the non-Android branch.
		String _arch = "";
		Properties p = new Properties();
		try {
			if(clientKernelClass == null)
				clientKernelClass = classForName("com.pelbevia.tlq.base.ClientKernel");
			// If the resource is absent, getResourceAsStream gives null and Properties.load throws
			// NullPointerException, which the catch below absorbs with _arch still empty.
			p.load(clientKernelClass.getClassLoader().getResourceAsStream("com/pelbevia/tlq/base/pelbevia.properties"));
			_arch = p.getProperty("target.arch");
			// getProperty yields null for a missing key, and mapping null or blank to empty keeps
			// the equals call below from failing.
			if(_arch == null || _arch.trim().equals(""))
				_arch = "";
		} catch(Exception exception) {
			// Failures are only printed, and construction carries on to load a library.
			exception.printStackTrace();	
		}
		// Android loads three extra libraries before jtlq_client, and both branches end with
		// jtlq_client; a library that cannot be found throws UnsatisfiedLinkError out of the
		// constructor.
		if(_arch.equals(TlqConstant.ARCH_ANDROID)) {
			System.loadLibrary("tl_public");
			System.loadLibrary("tlqcrycomp");
			System.loadLibrary("tl_tcapi");
			System.loadLibrary("jtlq_client");
		} else
			System.loadLibrary("jtlq_client");
	}

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, which is an Error and so
     * escapes the constructor's catch of Exception instead of being printed and ignored.
     */
    static Class classForName(String className)
    {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
