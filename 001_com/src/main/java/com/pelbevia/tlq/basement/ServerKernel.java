package com.pelbevia.tlq.basement;

/**
 * JNI binding of the local JMS kernel (library <code>jtlq_direct</code>), used by {@link LocalBasement};
 * the two static calls read the JNDI configuration file for the INI parser.
 */
public class ServerKernel {
    public ServerKernel() {
        System.loadLibrary("jtlq_direct");
    }

    public native int tlqConn(TlqId pid, TlqQCUHdl phdl) throws TlqException;
    public native int tlqDisConn(TlqId pid, TlqQCUHdl phdl) throws TlqException;
    public native int tlqOpenQCU(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int tlqCloseQCU(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int tlqPutMsg(TlqId pid, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt) throws TlqException;
    public native int tlqGetMsg(TlqId pid, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt, int flag) throws TlqException;
    public native int tlqAckMsg(TlqId pid, TlqQCUHdl phdl, TlqMessage pmsg, TlqMsgOpt pOpt, int acktype) throws TlqException;
    public native int tlqBegin(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int tlqCommit(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int tlqRollback(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int start(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int stop(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int pause(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt, String msgContent) throws TlqException;
    public native int Continue(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt, String msgContent) throws TlqException;
    public native int getQue(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int GoodBye(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int GetTopic(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int Deliever(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt, String connInfo, int len) throws TlqException;
    public native int tlqCrtTmpQueue(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt, TlqQueInfo queInfo, String queName) throws TlqException;
    public native int tlqDelTmpQueue(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt, String queName, int option) throws TlqException;
    public native int CreateTempTopic(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;
    public native int DeleteTempTopic(TlqId pid, TlqQCUHdl phdl, TlqMsgOpt pOpt) throws TlqException;

    /** 1 if the JNDI configuration file is encrypted and must be read with {@link #ReadJndiConf} */
    public static native int IsLicenseCrypt() throws TlqException;
    /** the plain content of the JNDI configuration file at path */
    public static native byte[] ReadJndiConf(String path) throws TlqException;
}
