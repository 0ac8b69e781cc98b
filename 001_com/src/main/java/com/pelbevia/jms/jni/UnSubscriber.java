/*
 * Runs one request sequence: connect with a handle named qcu1, check in on a second, fresh handle,
 * then write a single message with operate type 6 for consumer 1000 on topic1, printing each
 * step's AnsId. Any exception stops the sequence and prints its stack trace.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;

public class UnSubscriber {
      
        public static void main(String[] argv) {
    		LocalBasement basement = new LocalBasement();
    		TlqId connGid = new TlqId();
    		TlqQCUHdl connHdl = new TlqQCUHdl();  	  		
    		TlqQCUHdl consumerQcuHdl = new TlqQCUHdl();  
    	    connHdl.setQCUName("qcu1");
    		try {
    			System.out.println("------------------Start  Conn");
    			basement.Jms_Conn(connGid, connHdl);
    			TlqMsgOpt checkinopt = new TlqMsgOpt();			
    			checkinopt.AnsId = IdGen1.getNextId();		
    			System.out.println("------------------Start  Check in:"+checkinopt.AnsId);
    			// The check-in and the later write use consumerQcuHdl; connHdl is only passed to
    			// Jms_Conn.
    			basement.Jms_CheckIn(connGid, consumerQcuHdl, checkinopt);  	    

    	       TlqMsgOpt msgoptsub = new TlqMsgOpt();
    	        msgoptsub.OperateType = 6;
    	        TlqMessage msgsub = new  TlqMessage();
    	        msgsub.setCorrMsgId("ID:12184479110000000010000000000");
    	        msgoptsub.ConsumerId = "1000";			
    	        msgoptsub.PubSubScope =  (char)3;
    	        msgoptsub.Topic ="topic1";
    			msgoptsub.AnsId = IdGen1.getNextId();		
    			System.out.println("------------------Start  Send  UnSubscriber  Message Ansid:"+msgoptsub.AnsId);
    			basement.Jms_Write(connGid, consumerQcuHdl, msgsub, msgoptsub);     	    				   	  			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
 }
