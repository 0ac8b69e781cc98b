/*
 * Opens two connections in turn from a directly constructed factory. On each it creates a session
 * with a consumer and a producer on queue "lq1", sends one "Hello World" text message, and blocks
 * to receive and print one message before closing that session. The connections are kept in an
 * array and left open until the end, then closed in reverse order of creation.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

public class MultiConnectionMessage 
{

	static Logger logger = LoggerFactory.getLogger(MultiConnectionMessage.class);
	public static void main(String[] args) 
	{		
		logger.info("start...");
		int i,num = 0;
		// The arrays have room for 1000 connections and sessions, but the loop fills only indices
		// 0 and 1.
		Connection         []myConn = new Connection[1000];
        Session            []mySess = new Session[1000];
		try 
		{
			ConnectionFactory myConnFactory = new com.pelbevia.tmqi.ConnectionFactory();
	        num = 0;
	        
	        // num is both the loop index and the count of connections opened. It is 2 after a
	        // normal finish, and if an exception stops the loop it holds the index being set up.
	        for(num = 0; num < 2; num++)
	        {
		    	myConn[num] = myConnFactory.createConnection();
		    	mySess[num] = myConn[num].createSession(false, Session.AUTO_ACKNOWLEDGE);
		    	Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");
		    	MessageConsumer myMsgConsumer = mySess[num].createConsumer(myQueue);
		    	// The consumer exists before start, so it is in place when delivery begins. The
		    	// message it receives is the first available on lq1, which need not be the one
		    	// sent on this connection.
		    	myConn[num].start();
		         MessageProducer myMsgProducer = mySess[num].createProducer(myQueue);
		            TextMessage myTextMsg = mySess[num].createTextMessage();
		            myTextMsg.setText("Hello World");
		            
					System.out.println("Sending Message: " + myTextMsg.getText());
		 
		            for(i = 0; i < 1; i++){
			        myMsgProducer.send(myTextMsg);
			         }
		            

		        // Both inner loops run exactly once because of the i < 1 bound.
		        for(i = 0; i < 1; i++){
		            Message msg = myMsgConsumer.receive();
		 
		            if (msg instanceof TextMessage) 
		            {
		                TextMessage txtMsg = (TextMessage) msg;
		                System.out.println("Read Message"+i+":" + txtMsg.getText());
		            }
		          }
		    	mySess[num].close();
		    	System.out.println("now SESSnum is" +num);
	        }



		} 
		catch (Exception jmse) 
		{
			System.out.println("Exception occurred : " + jmse.toString());
			jmse.printStackTrace();
		}
		
		try 
		{
			// Decrementing turns the count into the last filled index. After a normal run num goes
			// from 2 to 1, so connection 1 and then connection 0 are closed.
			num--;
			System.out.println("now num is" +num);
        for(;num>=0;num--){
			myConn[num].close();
        }
		} catch (JMSException ex) {
			java.util.logging.Logger.getLogger(MultiConnectionMessage.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}
}
