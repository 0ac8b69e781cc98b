/*
 * Looks up three connection factories through JNDI and keeps only the last. It also tries to look
 * up the registered queue and topic names and prints them. It then builds a long text body, marks
 * the message for encryption and compression through boolean properties, and sends it eleven times
 * to queue "lq1". The connection is declared outside the try so it can be closed after the main
 * block whether or not that block failed.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Properties;
import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

public class HelloWorldMessage {
	static Logger logger = LoggerFactory.getLogger(HelloWorldMessage.class);

	public static void main(String[] args) {
		logger.info("start...");

		Connection myConn = null;
		try {
			Properties pro = new Properties();
			pro.setProperty("java.naming.factory.initial",
					"com.pelbevia.tmqi.naming.TongJMSInitialContextFactory");
			pro.setProperty("java.naming.provider.url", "vm://localhost");
			pro.setProperty("queue.MyQueue", "example.MyQueue");
			pro.setProperty("topic.MyTopic", "example.MyTopic");
			Context ctx = new InitialContext(pro);
			
			
			// Each lookup overwrites the previous result, so only the factory bound as
			// "ConnectionFactory" is used. The two earlier lookups still abort the whole block if
			// their names are not bound.
			ConnectionFactory myConnFactory = (ConnectionFactory)ctx.lookup("QueueConnectionFactory");
			myConnFactory = (ConnectionFactory) ctx.lookup("TopicConnectionFactory");
			myConnFactory = (ConnectionFactory) ctx.lookup("ConnectionFactory");
			// The destination lookups sit in their own try, so a failure there is only printed and
			// the send still goes ahead.
			try
			{
				Queue queue2 = (Queue)ctx.lookup("MyQueue");
				System.out.println("++++queue2=" + queue2);
				
				Topic topic2 = (Topic)ctx.lookup("MyTopic");
				System.out.println("++++topic2=" + topic2);
			}catch (Exception e){e.printStackTrace();}
			
			myConn = myConnFactory.createConnection();
			Session mySess = myConn.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");

			myConn.start();

			MessageProducer myMsgProducer = mySess.createProducer(myQueue);
			
			TextMessage myTextMsg = mySess.createTextMessage();
			
			// The body is "Hello World1" followed by every integer from 0 to 4999 in decimal with
			// no separator. The numbers contribute 10 one-digit, 90 two-digit, 900 three-digit and
			// 4000 four-digit values, 18,890 characters. With the 12-character prefix the body is
			// 18,902 characters.
			StringBuffer str = new StringBuffer("Hello World1");
			for (int i = 0; i < 5000; i++)
			{
				str.append(i);
			}
			
			System.out.println(str.toString());
			myTextMsg.setText(str.toString());
			
	        myTextMsg.setBooleanProperty("JMS_TONG_Encrypted", true);
	        myTextMsg.setBooleanProperty("JMS_TONG_Compressed",true);

			System.out.println("Sending Message: " + myTextMsg.getText());

			int i = 0;
			
				// i runs from 0 through 10, so the same message object is sent 11 times and lq1
				// gets 11 copies.
				for (i = 0; i< 11; i++)
				{
					myMsgProducer.send(myTextMsg);	
					
				}
			
			
			// Only the session is closed here; the connection is closed in the separate try below.
			mySess.close();
		} catch (Exception jmse) {
			System.out.println("Exception occurred : " + jmse.toString());
			jmse.printStackTrace();
		}
		try {
			myConn.close();
		} catch (JMSException ex) {
			java.util.logging.Logger.getLogger(HelloWorldMessage.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}
}
