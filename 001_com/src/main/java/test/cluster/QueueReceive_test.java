/*
 * Single-threaded consumer that reads one queue through a transacted session, committing after
 * each message and printing throughput whenever a two-second poll comes back empty. The loop never
 * ends on its own, and exceptions inside it are swallowed, so only lookup or setup failures reach
 * the outer catch and the cleanup.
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

public class QueueReceive_test {
	public static final String tcf = "pelbevia.jms.jndi.JmsContextFactory";
	public static final String remoteURL = "tlq://127.0.0.1:10024,tlq://127.0.0.1:1224";
	public static final String remoteFactory = "RemoteConnectionFactory_TEST";
	public static void main(String[] args) {
		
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
			testQueue = (Queue) ctx.lookup("esb2tlq");
			
			myConn = testConnFactory.createConnection();
			// Transacted session: the acknowledge mode argument is ignored, and a received message
			// counts as consumed only after commit.
			mySession = myConn.createSession(true,Session.AUTO_ACKNOWLEDGE);
			
			testConsumer = mySession.createConsumer(testQueue);
			myConn.start();
			int msgcount = 0;
			start_time = System.currentTimeMillis();
			while(true){
				// Also true at zero, so while the count sits on a multiple of 3000 this line
				// repeats on every empty poll.
				if(msgcount % 3000 == 0 ){
					System.out.println("@@@@@@@@@@@@@msgount="+msgcount);
				}
				Message message = null;
				try {
					message = testConsumer.receive(2*1000);
					if(message != null){
						if(msgcount == 0){
							// Timing restarts at the first message, so idle time before it is left
							// out of the rate.
							start_time = System.currentTimeMillis();
						}
						msgcount++;
						mySession.commit();
						
					}else{
						System.out.println("no msg,receive msg="+msgcount+"  speed="+( msgcount/( (System.currentTimeMillis() - start_time)/1000)) + "(t/s)" );
						mySession.rollback();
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
}
