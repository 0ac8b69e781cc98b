/*
 * Retries until a full round trip through queue "lq1" succeeds. Each attempt builds a JNDI
 * context, connects, sends one text message, and waits in 5-second slices until a message comes
 * back, then leaves the loop. An exception in an attempt is printed, followed by a one-second
 * pause and a fresh attempt. The connection from the successful attempt is closed after the loop.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

public class IsServerOK 
{
	static Logger logger = LoggerFactory.getLogger(IsServerOK.class);
	
	public static void main(String[] args) 
	{
		Connection myConn = null;
		while (true)
		{
		try 
		{

			Properties pro = new Properties();
			pro.setProperty("java.naming.factory.initial", "com.pelbevia.tmqi.naming.TongJMSInitialContextFactory");
			pro.setProperty("queue.MyQueue", "lq1");
			Context ctx = new InitialContext(pro);
			ConnectionFactory myConnFactory = (ConnectionFactory)ctx.lookup("QueueConnectionFactory");
	        
	    	myConn = myConnFactory.createConnection();
	    	Session mySess = myConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	    	Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");
			MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue);

	    	myConn.start();
	         MessageProducer myMsgProducer = mySess.createProducer(myQueue);
	            TextMessage myTextMsg = mySess.createTextMessage();
	             StringBuffer str = new StringBuffer("Hello World");         
	             myTextMsg.setText(str.toString());  
 
	            myMsgProducer.send(myTextMsg); 
	            
			   Message msg = null;
              
			    // receive(5000) returns null after 5 seconds with nothing, and the loop then calls
			    // it again, so once connected the wait has no overall limit. Any message on lq1
			    // ends the wait, not only the one just sent.
			    do
			    {
			    	msg = myMsgConsumer.receive(5000);
			    	
			    }while (msg == null);
            
	    	mySess.close();
			// break skips the sleep below, so a successful attempt goes straight to closing the
			// connection.
			break;
		} 
		catch (Exception jmse) 
		{
			System.out.println("waiting for connection ok, Exception occurred : " + jmse.toString());
		}
		try
		{
			// The sleep runs only after a failed attempt, and an interruption during it is
			// ignored.
			Thread.sleep(1000);
		}catch (Exception ex){}
		}
		try 
		{
			// myConn here holds the connection from the attempt that broke out of the loop.
			myConn.close();
		} catch (JMSException ex) {
			logger.error("",ex);
		}
	}
}
