/*
 * Builds a JNDI context over an in-VM provider URL and sends the same text message three times to
 * queue "lq1". It then browses the queue and prints every message still on it without consuming
 * any. The queue and topic entries in the JNDI properties bind lookup names to destinations, but
 * the queue used here is created directly.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

public class HelloMessage 
{
	
	static Logger logger = LoggerFactory.getLogger(HelloMessage.class);
	public static void main(String[] args) {
	logger.info("start.....");
	    try 
	    {
	    	Properties pro = new Properties();
			pro.setProperty("java.naming.factory.initial",
					"com.pelbevia.tmqi.naming.TongJMSInitialContextFactory");
			pro.setProperty("java.naming.provider.url", "vm://localhost");
			// Properties of the form queue.<name> and topic.<name> register JNDI names for
			// destinations. MyQueue and MyTopic are registered here but not looked up in this
			// method.
			pro.setProperty("queue.MyQueue", "example.MyQueue");
			pro.setProperty("topic.MyTopic", "example.MyTopic");
			Context ctx = new InitialContext(pro);

			ConnectionFactory testConnFactory = (ConnectionFactory)ctx.lookup("QueueConnectionFactory");  
	    	Connection myConn = testConnFactory.createConnection();
	    	Session mySession = myConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	    	Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");
	    	MessageProducer myMsgProducer = mySession.createProducer(myQueue);
	    	myConn.start();
	    	TextMessage myTextMsg = mySession.createTextMessage();
	    	myTextMsg.setText("world123======");
	    	// Sending the one message object three times puts three separate messages on the
	    	// queue. Each send assigns the message a new JMSMessageID.
	    	for(int i = 0; i < 3; i++)
	    	{
	    		myMsgProducer.send(myTextMsg);
	    	}
	    	// A browser reads without removing. The messages sent here therefore stay on lq1 after
	    	// the program ends, and the enumeration also lists any messages that were already on
	    	// the queue.
	    	QueueBrowser browser = mySession.createBrowser(myQueue);
	        Enumeration enums = browser.getEnumeration();
	        while (enums.hasMoreElements()) {
	            Message msg = (Message) enums.nextElement();
	           System.out.println("Browse Message: "+ msg);
	        }
	        
	    	browser.close();
	    	mySession.close();
	        myConn.close();
	    }
	    catch (Exception jmse) 
	    {
	    	System.out.println("Exception oxxurred :" + jmse.toString());
	    	jmse.printStackTrace();
	    }
	}
}
