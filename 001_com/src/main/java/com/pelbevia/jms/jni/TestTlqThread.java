/*
 * Connects one session, then starts a ReadThread on that connection before sending Jms_Start, so
 * the start reply is read on that thread. Afterwards it starts one WriteThread on the same handle,
 * id and LocalBasement, so writing and reading run concurrently.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;

public class TestTlqThread {
	public static void main(String argv[])
	{
		LocalBasement basement = new LocalBasement();
		
		TlqId  connGid = new TlqId();
		TlqQCUHdl connHdl = new TlqQCUHdl();
		connHdl.setQCUName("qcu1");
		ReadThread readThread = new ReadThread(connHdl, connGid,basement);
		try{
			System.out.println("------------------Start  Conn");
			basement.Jms_Conn(connGid,connHdl);
			Thread a = new Thread(readThread);
			a.start();
			WriteThread writeThread = new WriteThread(connHdl, connGid,basement);
			TlqMsgOpt startopt = new TlqMsgOpt();
			startopt.AnsId = IdGen.getNextId();
			// The start request is sent with operation type 44 and a fresh IdGen answer id.
			startopt.OperateType =  44;
			System.out.println("------------------Start  Jms_Start Ansid:"+startopt.AnsId);
			basement.Jms_Start(connGid, connHdl, startopt);

			for(int i=0;(i<1);i++)
			{

				writeThread = new WriteThread(connHdl, connGid,basement);
				a = new Thread(writeThread);
				a.start();

			}


		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
