package com.pelbevia.tlq.basement;

/**
 * Handle of a QCU (queue control unit) in the JMS kernel: the QCU name set by the caller, and the state
 * the kernel keeps in it (session, transaction and group ids, shared-memory queues and buffers).
 */
public class TlqQCUHdl {
    protected int PrgPID;
    protected long[] ThreadId = new long[1];
    protected int SessonId;
    protected int PrgType;
    protected int RgsLoc;
    protected byte[] buf = new byte[128];
    protected String GroupID = "";
    protected int GroupSeq;
    protected char GroupStatus;
    protected int Expirty = -1;
    protected char Priority = 4;
    protected char Persistence = 1;
    protected String QueName;
    /** group transaction id, -1 when none */
    protected int GroupTid = -1;
    /** transaction id, -1 when none */
    protected int TransTid = -1;
    protected int MsgNum;
    protected int GroupMsgNum;
    protected String qcuName;
    protected int qcuId;
    protected int qin;
    protected int qout;
    protected int qaux;
    protected int semId;
    protected long[] shmp = new long[4];
    protected int[] FreeSndBufLinkHandle = new int[2];
    protected int[] FreeRcvBufLinkHandle = new int[2];
    protected long[] sndBuf = new long[2];
    protected long[] rcvBuf = new long[2];
    protected int msgloc;
    protected char SubFlag;

    public void setQCUName(String qcuName) {
        this.qcuName = qcuName;
    }
}
