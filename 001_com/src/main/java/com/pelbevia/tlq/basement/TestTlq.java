/*
 * Manual driver that uses one shared LocalBasement to connect a handle named "qcu1". It then
 * creates a temporary queue with a null name, creates and deletes the temporary topic "topic5",
 * and says goodbye. Finally it polls Jms_Read until msgopt.OperateType equals 160.
 */
package com.pelbevia.tlq.basement;

public class TestTlq {
	TlqId gid = new TlqId ();

	/**
	 * Static, so the kernel is built when the class loads.
	 */
	static LocalBasement basement = new LocalBasement();
	
	public static void conn() throws Exception{
		TlqId gid = new TlqId();
		TlqQCUHdl qcuhandle = new TlqQCUHdl();
		TlqMsgOpt msgopt = new TlqMsgOpt();
		TlqQueInfo queinfo = new TlqQueInfo();
		
		qcuhandle.setQCUName("qcu1");
		TlqMessage msg = new TlqMessage();
		basement.Jms_Conn(gid, qcuhandle);
		
		System.out.println("create lq5");
		basement.Jms_CreateTempQueue(gid, qcuhandle, msgopt, queinfo, null);
		Thread.sleep(2000);
		Thread.sleep(1000);
		
		System.out.println("create topic5");
		// Delete reuses this msgopt, so it targets the same "topic5".
		msgopt.Topic = "topic5";
		basement.Jms_CreateTempTopic(gid, qcuhandle, msgopt);
		Thread.sleep(2000);

		System.out.println("delete topic5");
		basement.Jms_DeleteTempTopic(gid, qcuhandle, msgopt);

		System.out.println("will goodbye");
		basement.Jms_GoodBye(gid, qcuhandle, msgopt);
		
		
		
		// read until the server answers with operate type 160
		do{
			Thread.sleep(3000);
			System.out.println("begin read...");
			// The same msg and msgopt are reused on every pass, and OperateType is read from
			// msgopt after each call.
			basement.Jms_Read(gid, qcuhandle, msg, msgopt, 0);
			System.out.println("OperateType:"+ msgopt.OperateType);
			
			
		}while(msgopt.OperateType != 160);
		
		System.out.println("will disconn");
		Thread.sleep(3000);
		
		System.out.println("finish");
	}
	
	public static void main(String[] args) throws Exception {
		conn();
	}
}
