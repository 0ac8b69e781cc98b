/*
 * Load generator that sends 150000 copies of one small text message to a queue over a
 * non-transacted session, then prints the rate. Each send has its own try/catch, so a failed send
 * is printed and the loop carries on. The counter drops either way, so the loop always makes
 * exactly MaxMsgNUM attempts.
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

public class QueueSender_esbtest {
	public static final String tcf = "pelbevia.jms.jndi.JmsContextFactory";
	/**
	 * Provider URL comes from the tlq.sample.url system property, falling back to the default when
	 * the property is unset.
	 */
	public static final String remoteURL = System.getProperty("tlq.sample.url", "tlq://203.0.113.1:10001");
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
		
		int MaxMsgNUM = 150000;
		int sendmsgnum = MaxMsgNUM;
		int msgsize = 1;   //单位b
		
		try{
			Properties pro = new Properties();
			pro.put(Context.INITIAL_CONTEXT_FACTORY, tcf);
			pro.setProperty(Context.PROVIDER_URL, remoteURL);
			Context ctx = new InitialContext(pro);
			
			testConnFactory = (ConnectionFactory) ctx.lookup(remoteFactory);
			testQueue = (Queue) ctx.lookup("Send_s");
			
			myConn = testConnFactory.createConnection();
			mySession = myConn.createSession(false,Session.AUTO_ACKNOWLEDGE);
			testProducer = mySession.createProducer(testQueue);
			
			// Payload is msgsize repetitions of 'a', here a one-character string.
			char[] smsg = new char[msgsize]; 
			for(int i=0 ;i <smsg.length ;i++){
				smsg[i] = 'a';
			}
			testMessage = mySession.createTextMessage(String.copyValueOf(smsg));
			myConn.start();
			start_time = System.currentTimeMillis();
			while(sendmsgnum>0){
				try {
					testProducer.send(testMessage);	
				} catch (Exception e) {
					e.printStackTrace();
				}
					sendmsgnum--;
			}
			// The rate counts attempts, not successful sends: 150000 attempts over 60500 ms print
			// 150000/60 = 2500 (t/s).
			System.out.println("send msg="+sendmsgnum+"  speed="+( MaxMsgNUM/( (System.currentTimeMillis() - start_time)/1000)) + "(t/s)" );
			System.out.println("send over！！！");
			
		}catch(Exception jmse) {
			// Send errors are caught inside the loop, so this handler sees lookup and setup
			// failures, for which sendmsgnum is still the full batch.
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
				System.out.println("exit");
				e.printStackTrace();
			}
		}
	}
}
