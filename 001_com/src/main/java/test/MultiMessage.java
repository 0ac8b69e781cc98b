/*
 * Times 10,000 rounds of sending one bytes message to queue "lq1" and receiving one back on the
 * same session. It prints the total in whole seconds, then closes the session and, in a separate
 * try, the connection.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.logging.Level;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

public class MultiMessage 
{

	static Logger logger = LoggerFactory.getLogger(MultiMessage.class);
	public static void main(String[] args) 
	{
		
		logger.info("start...");	

		Connection myConn = null;
		try 
		{
			ConnectionFactory myConnFactory = new com.pelbevia.tmqi.ConnectionFactory();

			myConn = myConnFactory.createConnection();
			Session mySess = myConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");
			MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue);
			myConn.start();
			MessageProducer myMsgProducer = mySess.createProducer(myQueue);
			BytesMessage myBytesMsg = mySess.createBytesMessage();
			String text = "Hello World";
			// The body is written once as the string's bytes in the platform default charset, and
			// the same message object is resent on every pass.
			myBytesMsg.writeBytes(text.getBytes());
			long a = System.currentTimeMillis();
			for (int i = 0;i<10000;i++)
			{
			myMsgProducer.send(myBytesMsg); 
			// Each receive blocks until a message is available, so every pass waits for delivery
			// before the next send. The message taken need not be the one just sent if lq1 already
			// held messages.
			myMsgConsumer.receive();
			}
			long b = System.currentTimeMillis();
			// Integer division truncates to whole seconds: 2,999 ms prints 0 and 3,500 ms prints
			// 3.
			System.out.println("++++ "+(b-a)/1000);
			mySess.close();
			
		} 
		catch (Exception jmse) 
		{
			System.out.println("Exception occurred : " + jmse.toString());
			jmse.printStackTrace();
		}
		try 
		{
			myConn.close();
		} 
		catch (JMSException ex) 
		{
			java.util.logging.Logger.getLogger(HelloWorldMessage.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
