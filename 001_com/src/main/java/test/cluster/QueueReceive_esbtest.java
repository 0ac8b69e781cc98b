/*
 * Measures receive throughput on one queue by running several consumer threads, each with its own
 * JNDI lookup, connection and session. Every thread polls with a two-second timeout and reports
 * each delivered message to a static counter that all threads share. That counter is updated only
 * through a class-level synchronized method, which prints a rate about every 30 seconds and then
 * starts a new window. main starts the threads and then blocks joining them.
 */
package test.cluster;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class QueueReceive_esbtest extends Thread{
	public static final String tcf = "pelbevia.jms.jndi.JmsContextFactory";
	/**
	 * Provider URL comes from the tlq.sample.url system property, with the built-in default used
	 * when the property is unset.
	 */
	public static final String remoteURL = System.getProperty("tlq.sample.url", "tlq://203.0.113.1:10001");
	public static final String remoteFactory = "RemoteConnectionFactory_TO_WG";
	
	/**
	 * Shared by all receiver threads and touched only inside addMsgCount; last_msgtime starts at
	 * class load, so the first window also counts time spent before any message arrives.
	 */
	public static int msgount = 0;
	public static long last_msgtime = System.currentTimeMillis();
	public static void main(String[] args) {

		/**test.jar 线程数 指定接受消息的线程个数	 * */
		int threadnum = 0;
		if(args.length == 0){
			System.out.println("please input QueueReceive_esbtest  threadnum!!  ");
			return;
		}
		// A non-numeric argument throws NumberFormatException here, before any thread starts.
		threadnum = Integer.parseInt(args[0]);
		Thread[] task = new Thread[threadnum];
		for(int i=0 ; i<task.length ; i++){
			task[i] = new QueueReceive_esbtest();
			task[i].start();
		}
		for(int i=0 ; i<task.length ; i++){
			try {
				task[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public void run() {
		
		receiveMsg();
		
		super.run();
	}
	
	//receive msg
	void receiveMsg(){
		ConnectionFactory testConnFactory = null;
		Connection myConn= null;
		Session mySession = null;
		Queue testQueue = null;
		MessageConsumer 	testConsumer = null;
		
		long start_time = 0;
		try{
			Properties pro = new Properties();
			pro.put(Context.INITIAL_CONTEXT_FACTORY, tcf);
			pro.setProperty(Context.PROVIDER_URL, remoteURL);
			Context ctx = new InitialContext(pro);
			
			testConnFactory = (ConnectionFactory) ctx.lookup(remoteFactory);
			testQueue = (Queue) ctx.lookup("Recv_d");
			
			myConn = testConnFactory.createConnection();
			mySession = myConn.createSession(false,Session.AUTO_ACKNOWLEDGE);
			
			testConsumer = mySession.createConsumer(testQueue);
			myConn.start();
			start_time = System.currentTimeMillis();
			while(true){
				Message message = null;
				try {
					// Exceptions from receive are swallowed so one failed poll does not end the
					// thread; only lookup or setup failures reach the outer catch.
					message = testConsumer.receive(2*1000);
					if(message != null){
						addMsgCount();
					}
				} catch (Exception e) {
				}
			}
			
		}catch(Exception jmse) {
			System.out.println("Exception oxxurred :"+jmse.toString());
			jmse.printStackTrace();
		}finally{
			try {
				if(mySession != null){
					mySession.close();
				}
				if(myConn != null ){
					myConn.close();
				}
			} catch (Exception e) {
				System.out.println("\ufffd\u02f3\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				e.printStackTrace();
			}
		}
	}
	public static synchronized void addMsgCount(){
		msgount ++;
		long now_time = System.currentTimeMillis();
		//统计间隔时间 ，单位毫秒
		if( (now_time - last_msgtime) >  30*1000){
			// Rate uses whole seconds: after 31500 ms the divisor is 31, so 62000 messages print
			// 2000 (t/s).
			System.out.println("rcv ="+msgount+"  speed="+( msgount/( (now_time - last_msgtime)/1000)) + "(t/s)" );
			last_msgtime = now_time;
			msgount = 0 ;
			
		}
		
	}
}
