/*
 * Exposes the inherited TransTid as a transaction id and provides a member-by-member copy of the
 * handle.
 */
package com.pelbevia.jms.jni;

public class TlqQCUHdl extends com.pelbevia.tlq.basement.TlqQCUHdl implements Cloneable{
   
    public int getTransId(){
        return TransTid;
    }

    public void setTransId( int transId ){
        TransTid = transId;
    }
    
    /**
     * Builds a fresh handle instead of calling super.clone(). Arrays are copied element by element
     * into the new handle's own arrays, which must be at least as long as the source arrays or
     * arraycopy throws. Strings and scalars are assigned directly, so string references are shared
     * between the two handles.
     */
    public Object clone(){
    	TlqQCUHdl tlqQcu = new TlqQCUHdl();
    	tlqQcu.PrgPID =PrgPID ;
    	System.arraycopy(ThreadId, 0, tlqQcu.ThreadId, 0, ThreadId.length);    	

    	tlqQcu.SessonId =SessonId ;    
    	tlqQcu.PrgType =PrgType ;    	
    	tlqQcu.RgsLoc =RgsLoc ;    	    	
    	System.arraycopy(buf, 0, tlqQcu.buf, 0, buf.length);    	
 
    	tlqQcu.GroupID =GroupID ;    	
    	tlqQcu.GroupSeq =GroupSeq ;    	
    	tlqQcu.GroupStatus =GroupStatus ;    	
    	tlqQcu.Expirty =Expirty ;    	
    	tlqQcu.Priority =Priority ;    	
    	tlqQcu.Persistence =Persistence ;    	
    	tlqQcu.QueName = QueName ;
    	tlqQcu.GroupTid =GroupTid ;    	
    	tlqQcu.TransTid =TransTid ;    	
    	tlqQcu.MsgNum =MsgNum ;    	
    	tlqQcu.GroupMsgNum =GroupMsgNum ;
    	tlqQcu.qcuName = qcuName;
    	tlqQcu.qcuId=qcuId;
    	tlqQcu.qin = qin;
    	tlqQcu.qout = qout;
    	tlqQcu.qaux = qaux;
    	tlqQcu.semId = semId;

    	System.arraycopy(shmp, 0, tlqQcu.shmp, 0, shmp.length);    	

    	System.arraycopy(FreeSndBufLinkHandle, 0, tlqQcu.FreeSndBufLinkHandle, 0, FreeSndBufLinkHandle.length);    	
    	System.arraycopy(FreeRcvBufLinkHandle, 0, tlqQcu.FreeRcvBufLinkHandle, 0, FreeRcvBufLinkHandle.length);    	   	    
    	System.arraycopy(sndBuf, 0, tlqQcu.sndBuf, 0, sndBuf.length);    	
    	System.arraycopy(rcvBuf, 0, tlqQcu.rcvBuf, 0, rcvBuf.length);    	
    	tlqQcu.msgloc = msgloc;
       	tlqQcu.SubFlag =SubFlag ;    	
    	return tlqQcu;
    }
}
