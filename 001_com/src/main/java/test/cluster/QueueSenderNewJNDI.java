/*
 * Sends a fixed batch of 25000 identical text messages to one queue over a non-transacted session
 * and prints the achieved rate. The same TextMessage object is reused for every send. Setup or
 * send failures go to the outer catch, which prints how many messages were still unsent, and the
 * finally block closes the session and then the connection.
 */
package test.cluster;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

public class QueueSenderNewJNDI {
	
	public static final String tcf = "pelbevia.jms.jndi.JmsContextFactory";
	/**
	 * Two provider URLs, comma-separated, passed to the context factory as one string.
	 */
	public static final String remoteURL = "tlq://127.0.0.1:1024,tlq://127.0.0.1:1224";
	public static final String remoteFactory = "RemoteConnectionFactory_TO_WG";
	public static void main(String[] args) {
		ConnectionFactory testConnFactory = null;
		Connection 	myConn= null;
		Session mySession=null;
		Queue testQueue = null;
		MessageProducer testProducer = null;
		MessageConsumer 	testConsumer = null;
		
		long start_time = 0;
		TextMessage testMessage = null;
		
		int MaxMsgNUM = 25000;
		int sendmsgnum = MaxMsgNUM;
		
		try{
			Properties pro = new Properties();
			pro.put(Context.INITIAL_CONTEXT_FACTORY, tcf);
			pro.setProperty(Context.PROVIDER_URL, remoteURL);
			Context ctx = new InitialContext(pro);
			
			testConnFactory = (ConnectionFactory) ctx.lookup(remoteFactory);
			testQueue = (Queue) ctx.lookup("esb2tlq");
			
			myConn = testConnFactory.createConnection();
			mySession = myConn.createSession(false,Session.AUTO_ACKNOWLEDGE);
			
			testProducer = mySession.createProducer(testQueue);
			
			testMessage = mySession.createTextMessage("QueueSenderJNDI Message");
			
			myConn.start();
			start_time = System.currentTimeMillis();
			// Counts down from MaxMsgNUM, so sendmsgnum equals the number of sends not yet
			// completed.
			while(sendmsgnum>0){
				testProducer.send(testMessage);
				sendmsgnum--;
			}
			// Rate uses the full batch over whole seconds: 25000 messages in 12400 ms give
			// 25000/12 = 2083 (t/s).
			System.out.println("send msg="+sendmsgnum+"  speed="+( MaxMsgNUM/( (System.currentTimeMillis() - start_time)/1000)) + "(t/s)" );
			System.out.println("发送结束！！！");
			
		}catch(Exception jmse) {
			System.out.println("sendmsg num="+sendmsgnum);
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
				System.out.println("退出时发生错误。");
				e.printStackTrace();
			}
		}
	}
}
