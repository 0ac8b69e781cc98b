/*
 * Drives a publish/subscribe sequence over a shared LocalBasement: it checks in a producer and two
 * consumer handles, subscribes each consumer to a topic, issues a get request for each, starts the
 * connection handle, then publishes one message per topic. The handles, the basement and the
 * transaction ids are static and shared by every instance, and each constructor call replaces the
 * basement for all of them. Only the hdl passed to the constructor is used, and only for
 * Jms_Start; every other call goes through the static handles. Nothing in run calls the begin,
 * commit or rollback methods.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;

class WriteThread1 implements Runnable {
	private TlqQCUHdl hdl;
	private TlqId id;
	private TlqQCUHdl writeQcuHdl =new TlqQCUHdl();
	public static TlqQCUHdl  producerQcuHdl =new TlqQCUHdl();
	public static TlqQCUHdl  consumerQcuHdl =new TlqQCUHdl();
	public  static LocalBasement  basement;	
	public  static int txid =-1;
	public  static int txid1 =-1;
	
	/**
	 * Sends with whatever transaction id producerQcuHdl already holds; unlike the begin, commit
	 * and rollback methods, it sets none.
	 */
	public void ProducerSendMessage(TlqMessage tlqmsg, TlqMsgOpt msgopt)
			throws Exception {
		basement.Jms_Write(id, producerQcuHdl, tlqmsg, msgopt);
	}
	public  static TlqQCUHdl  consumerQcuHdl1 =new TlqQCUHdl();
	/**
	 * Reads MsgId back from tlqmsg after Jms_Write, so the returned string is whatever 32 bytes
	 * the message holds after the call. In run, SubMessage1's result becomes the correlation id of
	 * the second get request.
	 */
	public String SubMessage(TlqMessage tlqmsg, TlqMsgOpt msgopt)
			throws Exception {
		basement.Jms_Write(id, consumerQcuHdl, tlqmsg, msgopt);	
		  System.out.println( "SubMessage:"+tlqmsg.getMsgId());
		return tlqmsg.getMsgId();
	}	
	public void ConsumerrSendMessage(TlqMessage tlqmsg, TlqMsgOpt msgopt)
			throws Exception {
		basement.Jms_Write(id, consumerQcuHdl, tlqmsg, msgopt);
	}
	public String SubMessage1(TlqMessage tlqmsg, TlqMsgOpt msgopt)
			throws Exception {
		basement.Jms_Write(id, consumerQcuHdl1, tlqmsg, msgopt);	
		  System.out.println( "SubMessage1:"+tlqmsg.getMsgId());
		return tlqmsg.getMsgId();
	}	
	public void ConsumerrSendMessage1(TlqMessage tlqmsg, TlqMsgOpt msgopt)
			throws Exception {
		basement.Jms_Write(id, consumerQcuHdl1, tlqmsg, msgopt);
	}
	public void sendMessage(TlqMessage tlqmsg, TlqMsgOpt msgopt)
			throws Exception {
		basement.Jms_Write(id, writeQcuHdl, tlqmsg, msgopt);
	}

	public WriteThread1(TlqQCUHdl hdl, TlqId id, LocalBasement basement)
			throws Exception {
		this.hdl = hdl;
		this.id = id;
		this.basement = basement;
	}

	public void ProducerCheckin(TlqMsgOpt msgopt) throws Exception {
		basement.Jms_CheckIn(id, producerQcuHdl, msgopt);
	}
	public void CheckOut(TlqMsgOpt msgopt) throws Exception {		
		basement.Jms_CheckOut(id, producerQcuHdl, msgopt);
	}
	public void ConsumerCheckin1(TlqMsgOpt msgopt) throws Exception {		
		basement.Jms_CheckIn(id, consumerQcuHdl1, msgopt);
	}	
	public void ConsumerCheckin(TlqMsgOpt msgopt) throws Exception {		
		basement.Jms_CheckIn(id, consumerQcuHdl, msgopt);
	}

	/**
	 * Resets the id to -1 before Jms_Begin and saves the resulting id in txid1 for ProducerCommit
	 * and ProducerRollback.
	 */
	public void ProducerBegin(TlqMsgOpt msgopt) throws Exception {	
		producerQcuHdl.setTransId(-1);
		basement.Jms_Begin(id, producerQcuHdl, msgopt);
		this.txid1 = producerQcuHdl.getTransId();
		System.out.println("producer begin txid:"+ producerQcuHdl.getTransId());
	}

	public void ConsumerCommit(TlqMsgOpt msgopt) throws Exception {
		producerQcuHdl.setTransId(txid);
		basement.Jms_Commit(id, producerQcuHdl, msgopt);
	}

	public void ConsumerRollback(TlqMsgOpt msgopt) throws Exception {		
		producerQcuHdl.setTransId(txid);
		basement.Jms_Rollback(id, producerQcuHdl, msgopt);
	}	
	
	/**
	 * ConsumerBegin, ConsumerCommit and ConsumerRollback all act on producerQcuHdl. ConsumerBegin
	 * keeps the returned id in txid, which the commit and rollback set back on the handle before
	 * their call.
	 */
	public void ConsumerBegin(TlqMsgOpt msgopt) throws Exception {	
		basement.Jms_Begin(id, producerQcuHdl, msgopt);
		this.txid = producerQcuHdl.getTransId();
		System.out.println("cosumser begin txid:"+ producerQcuHdl.getTransId());
	}
	
	public void ProducerCommit(TlqMsgOpt msgopt) throws Exception {
		producerQcuHdl.setTransId(txid1);
		basement.Jms_Commit(id, producerQcuHdl, msgopt);
	}

	public void ProducerRollback(TlqMsgOpt msgopt) throws Exception {	
		producerQcuHdl.setTransId(txid1);
		basement.Jms_Rollback(id, producerQcuHdl, msgopt);
	}	
	
	public void run() {
			try{
				TlqMsgOpt checkinopt = new TlqMsgOpt();			
				checkinopt.QueName ="lq1";
				checkinopt.AnsId = IdGen1.getNextId();		
				System.out.println("------------------Start  Check in:"+checkinopt.AnsId);
				ProducerCheckin(checkinopt);
				
				   TlqMsgOpt getOpt = new TlqMsgOpt();
				   
 				// The consumer check-ins set no QueName, unlike the producer check-in on lq1.
 				checkinopt = new TlqMsgOpt();			
 					checkinopt.AnsId = IdGen1.getNextId();		
 					System.out.println("------------------Start  Check in:"+checkinopt.AnsId);
 					ConsumerCheckin(checkinopt);
 					
 					   TlqMsgOpt msgoptsub = new TlqMsgOpt();
 				        msgoptsub.OperateType = 5;
 				        TlqMessage msgsub = new  TlqMessage();
 				        msgsub.Persistence = 0;				
 				        msgoptsub.PubSubScope =  (char)3;
 				        msgoptsub.Topic ="topic1";
 						msgoptsub.AnsId = IdGen1.getNextId();		
 						System.out.println("------------------Start  Send  SUB  Message Ansid:"+msgoptsub.AnsId);
 						String msgId =SubMessage(msgsub, msgoptsub);
 						
 						
 						// Waits one second after each subscription before sending the matching get
 						// request.
 						Thread.sleep(1000);
 						
 	 					TlqMsgOpt getopt = new TlqMsgOpt();   							 					 					
 	 					getopt.AnsId = IdGen1.getNextId();	
 	 					getopt.OperateType = 0;
 	 					getopt.GetMsgNum = 10;
 	 					// The first get request names TLQ.SYS.BROKER.SUB as its queue, uses
 	 					// consumer 1111 and asks for up to 10 messages; msgId is only printed.
 	 					getopt.QueName = "TLQ.SYS.BROKER.SUB";
 	 					getopt.ConsumerId ="1111";
 	 					TlqMessage msgmes = new  TlqMessage();
 	 					System.out.println("------------------Start  Send Get Message "+getopt.AnsId+ " "+msgId);
 	 					ConsumerrSendMessage(msgmes, getopt);
 						
 					checkinopt = new TlqMsgOpt();			
 					checkinopt.AnsId = IdGen1.getNextId();		
 					System.out.println("------------------Start  Check in:"+checkinopt.AnsId);
 					ConsumerCheckin1(checkinopt);

 					msgoptsub = new TlqMsgOpt();
 			        msgoptsub.OperateType = 5;
 			        msgsub = new  TlqMessage();
 			        msgsub.Persistence = 0;				
 			        msgoptsub.PubSubScope =  (char)3;
 			        msgoptsub.Topic ="topic2";
 					msgoptsub.AnsId = IdGen1.getNextId();		
 					System.out.println("------------------Start  Send  SUB  Message1 Ansid:"+msgoptsub.AnsId);
 					String msgId1 =SubMessage1(msgsub, msgoptsub);
 					
 					
 					Thread.sleep(1000);
 					
 					TlqMsgOpt getopt1 = new TlqMsgOpt();   							 					 					
 					getopt1.AnsId = IdGen1.getNextId();	
 					getopt1.OperateType = 0;
 					getopt1.GetMsgNum = 10;
 					getopt1.QueName = "lq1";
 					getopt1.ConsumerId ="2222";
 					// The second get request targets lq1 as consumer 2222, with MatchOption 2 and
 					// the subscription's id as its correlation id; setCorrMsgId copies at most 32
 					// UTF-8 bytes of that id.
 					getopt1.MatchOption =2;
 					TlqMessage  msgmes1 = new  TlqMessage();
 					msgmes1.setCorrMsgId(msgId1);
 					System.out.println("------------------Start  Send Get Message1 "+getopt1.AnsId+ " "+msgId1);
 					ConsumerrSendMessage1(msgmes1, getopt1);
 					
 					
 					TlqMsgOpt startopt=new TlqMsgOpt();
 	 				   startopt.AnsId = IdGen1.getNextId();		
 	 					startopt.OperateType = 44;
 	 					System.out.println("------------------Start  Jms_Start Ansid:"+startopt.AnsId);
 	 			 	 	// Start goes through hdl, the handle passed to the constructor, after both
 	 			 	 	// consumers are subscribed and their get requests sent.
 	 			 	 	basement.Jms_Start(id, hdl, startopt);
 					
 					TlqMsgOpt msgopt = new TlqMsgOpt();
 					msgopt.OperateType = 3;
 				   TlqMessage msg = new  TlqMessage();	
				      String str= "This is a test message.";
				   msg.setMsgData(str.getBytes());
				   // MsgSize is the character count, 23 for this text, and it equals the byte
				   // length only because the text is ASCII.
				   msg.MsgSize=str.length();
					msgopt.PubSubScope =  (char)3;
					msgopt.Topic="topic1";
					// Both publishes go to TLQ.SYS.BROKER.SYN with operate type 3 and differ only
					// in topic and DestQName. This one uses topic1 with destination
					// TLQ.SYS.BROKER.SUB, the queue the first get request reads.
					msgopt.QueName = "TLQ.SYS.BROKER.SYN";
					msg.DestQName="TLQ.SYS.BROKER.SUB";					
 					for(int j =0; j<1;j++){
 						msgopt.AnsId = IdGen1.getNextId();		
 						System.out.println("------------------Start  Send   PUB  Message Ansid:"+msgopt.AnsId);
 						ProducerSendMessage(msg, msgopt);	
 						}

 					   msgopt = new TlqMsgOpt();
 					   msgopt.OperateType = 3;
					       msg = new  TlqMessage();	
					       str= "This is a test message1";
					      msg.setMsgData(str.getBytes());
					      msg.MsgSize=str.length();
						msgopt.PubSubScope =  (char)3;
						msgopt.Topic="topic2";
						msgopt.QueName = "TLQ.SYS.BROKER.SYN";
						// The topic2 publish names lq1 as its destination, the queue the second
						// get request reads as consumer 2222.
						msg.DestQName="lq1";	 					
	 					for(int j =0; j<1;j++){
	 						msgopt.AnsId = IdGen1.getNextId();		
	 						System.out.println("------------------Start  Send   PUB  Message1 Ansid:"+msgopt.AnsId);
	 						ProducerSendMessage(msg, msgopt);	
	 						}
 						}
 				
			 catch (Exception e) {
				e.printStackTrace();
			} 	
		
		}

}
