/*
 * Declares the Java side of a native bridge: every operation is a native instance method found in
 * the library jtlq_direct, which the constructor loads. The methods cover connecting and
 * disconnecting by TlqId, QCU handles, message put, get, ack and delete, group and plain
 * transactions, temporary queues and topics, name lookups through byte arrays, and typed
 * message-property access on byte buffers. Each method returns an int except tlqExportEnvVar. Only
 * some methods declare the checked TlqException.
 */
package com.pelbevia.tlq.base;

public class ServerKernel {
    /**
     * The library must be loaded before any native method here can link. System.loadLibrary throws
     * UnsatisfiedLinkError when jtlq_direct cannot be found, and a repeat load from the same class
     * loader is ignored.
     */
    public ServerKernel()
    {
        System.loadLibrary("jtlq_direct");
    }
    public native int tlqTestLine(TlqId pid,TlqQCUHdl phdl,String name,int num) throws TlqException;
    public native int tlqConn(TlqId pId)throws TlqException;
    public native int tlqDisConn(TlqId pId)throws TlqException;
    /**
     * From here on, the message, transaction and temporary-destination methods take the TlqId and
     * a TlqQCUHdl as their first two arguments.
     */
    public native int tlqOpenQCU(TlqId pid,TlqQCUHdl phdl,String qcu)throws TlqException;
    public native int tlqCloseQCU(TlqId pid,TlqQCUHdl phdl)throws TlqException;
    public native int tlqPutMsg(TlqId pid,TlqQCUHdl phdl,TlqMessage pmsg,TlqMsgOpt pOpt)throws TlqException;
    /**
     * Unlike tlqGetMsg, this takes a second TlqMessage, pEvents, next to the message itself.
     */
    public native int tlqGetEventMsg(TlqId pid,TlqQCUHdl phdl,TlqMessage pmsg,TlqMessage pEvents,TlqMsgOpt pOpt)throws TlqException;
    public native int tlqGetMsg(TlqId pid,TlqQCUHdl phdl,TlqMessage pmsg,TlqMsgOpt pOpt)throws TlqException;
    /**
     * Ack adds an int opts argument, and delete below adds a msgIds byte array.
     */
    public native int tlqAckMsg(TlqId pid,TlqQCUHdl phdl,TlqMessage pmsg,TlqMsgOpt pOpt,int opts)throws TlqException;
    public native int tlqDelMsg(TlqId pid,TlqQCUHdl phdl,TlqMessage pmsg,TlqMsgOpt pOpt,byte[] msgIds)throws TlqException;
    /**
     * There are two transaction families, the Group variants and the plain ones, each with begin,
     * commit and rollback on the same id and handle.
     */
    public native int tlqBeginGroup(TlqId pid,TlqQCUHdl phdl)throws TlqException;
    public native int tlqCommitGroup(TlqId pid,TlqQCUHdl phdl)throws TlqException;
    public native int tlqRollbackGroup(TlqId pid,TlqQCUHdl phdl)throws TlqException;
    public native int tlqBegin(TlqId pid,TlqQCUHdl phdl)throws TlqException;
    public native int tlqCommit(TlqId pid,TlqQCUHdl phdl)throws TlqException;
    public native int tlqRollback(TlqId pid,TlqQCUHdl phdl)throws TlqException;
    /**
     * The lookup methods take a name and byte arrays sized by the caller, and they do not declare
     * TlqException.
     */
    public native int tlqGetJmsServer(TlqId pid,String lpQName,byte[] url,byte[] provideCls,byte[] initInfactory,byte[] user,byte[] secret,byte[] name,byte[] port,byte[] targetQue);
    public native int tlqCrtTmpQueue(TlqId pid,TlqQCUHdl phdl,TlqQueInfo lpTmpQue,String pUrl)throws TlqException;
    /**
     * Only the queue variant takes the extra int flag; tlqDelTmpTopic has none.
     */
    public native int tlqDelTmpQueue(TlqId pid,TlqQCUHdl phdl,String lpTmpQue,int flag)throws TlqException;
    public native int tlqCrtTmpTopic(TlqId pid,TlqQCUHdl phdl,String lpTmpQue)throws TlqException;
    public native int tlqDelTmpTopic(TlqId pid,TlqQCUHdl phdl,String lpTmpQue)throws TlqException;
    public native int tlqGetJmsQueue(TlqId pid,String lpQName,byte[] url,byte[] obj,byte[] tlqQName);
    public native int tlqGetJmsTopic(TlqId pid,String pTopicName,byte[] url,byte[] startTopic,byte[] tlqTopic);
    public native int tlqGetTlqQueue(TlqId pid,String lpQName,byte[] url,byte[] tlqQName);
    public native int tlqGetTlqTopic(TlqId pId,String pName,byte[] url,byte[] name,byte[] port,byte[] topic);
    /**
     * The property methods work on raw byte arrays instead of a TlqMessage.
     */
    public native int tlqPropStrMalloc(byte[] props,byte[] str,int num);
    public native int tlqPropStrFree(byte[] msgProps);
    public native int tlqPropertyExist(byte[] plpMsgProps,String pName);
    
    /**
     * Each setter takes a message buffer, a props array, a name, a value of the matching Java type
     * and a TlqType. The Long and LLong setters both take a Java long.
     */
    public native int tlqSetStringProperty(byte[] plpMsgProps,byte[] props,String pName,String pValue,TlqType type);
    public native int tlqSetCharProperty(byte[] plpMsgProps,byte[] props,String pName,char Value,TlqType type);
    public native int tlqSetShortProperty(byte[] plpMsgProps,byte[] props,String pName,short Value,TlqType type);
    public native int tlqSetIntProperty(byte[] plpMsgProps,byte[] props,String pName,int Value,TlqType type);
    public native int tlqSetLongProperty(byte[] plpMsgProps,byte[] props,String pName,long Value,TlqType type);
    public native int tlqSetFloatProperty(byte[] plpMsgProps,byte[] props,String pName,float Value,TlqType type);
    public native int tlqSetDoubleProperty(byte[] plpMsgProps,byte[] props,String pName,double Value,TlqType type);
    public native int tlqSetLLongProperty(byte[] plpMsgProps,byte[] props,String pName,long Value,TlqType type);
    /**
     * The string getter takes an output byte array and an int type, while the other getters take a
     * TlqType and return an int.
     */
    public native int tlqGetStringProperty(byte[] plpMsgProps,String pName,byte[] pValue,int type);
    public native int tlqGetCharProperty(byte[] plpMsgProps,String pName,TlqType type);
    public native int tlqGetShortProperty(byte[] plpMsgProps,String pName,TlqType type);
    public native int tlqGetIntProperty(byte[] plpMsgProps,String pName,TlqType type);
    public native int tlqGetLongProperty(byte[] plpMsgProps,String pName,TlqType type);
    public native int tlqGetLLongProperty(byte[] plpMsgProps,String pName,TlqType type);
    public native int tlqGetFloatProperty(byte[] plpMsgProps,String pName,TlqType type);
    public native int tlqGetDoubleProperty(byte[] plpMsgProps,String pName,TlqType type);
    /**
     * Lookup here uses a message id string plus a receiver name, with results given through the
     * msgsNum and status byte arrays.
     */
    public native int tlqGetStatusByMsgId(TlqId pId,TlqQCUHdl phdl,String messageId,String pRevName,byte[] msgsNum,byte[] status);
    public native void tlqExportEnvVar(String name,String val);
    /**
     * This is the only synchronized method, so concurrent calls to it on one instance take turns
     * on that instance's monitor.
     */
    public synchronized native int tlqIsStart();
    public native int tlqGetQueList(TlqId pId,TlqQCUHdl phdl,byte[] qname,int i)throws TlqException;
}
