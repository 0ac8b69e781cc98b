/*
 * Opens one session with a producer and a consumer on each of queues "lq1" and "lq2" and prepares
 * two text messages. A timing loop then sends and receives on lq1, logs the duration of each send
 * batch and each receive batch, and prints the total for the loop. The session is closed inside
 * the main try and the connection in a separate one afterwards.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

public class MultiMessageMultiQueue 
{

	static Logger logger = LoggerFactory.getLogger(MultiMessageQueue.class);
	public static void main(String[] args) 
	{	logger.info("start...");
		Connection myConn = null;
		try 
		{

			ConnectionFactory myConnFactory = new com.pelbevia.tmqi.ConnectionFactory();

			myConn = myConnFactory.createConnection();
			Session mySess = myConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");
			Queue myQueue1 = new com.pelbevia.tmqi.Queue("lq2");
			MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue);
			MessageConsumer myMsgConsumer1 = mySess.createConsumer(myQueue1);
			myConn.start();
			MessageProducer myMsgProducer = mySess.createProducer(myQueue);
			MessageProducer myMsgProducer1 = mySess.createProducer(myQueue1);
			TextMessage myTextMsg = mySess.createTextMessage();
			myTextMsg.setText("Hello World");
			TextMessage myTextMsg1 = mySess.createTextMessage();
			myTextMsg1.setText("Hello ,this is second message.");
			System.out.println("Sending Message: " + myTextMsg.getText());
			
			// num sets the batch size. Each inner pass sends num messages and then receives num,
			// so with 1 every pass is one send followed by one receive.
			int num = 1;
			// The outer loop runs once, with j equal to 1. The inner loop runs 999 times, with i
			// from 1 through 999.
			for (int j=1;j<2;j++)
			{
				long a = System.currentTimeMillis();
				for (int i=1;i<1000;i++){
					// The trace call is guarded, so the class name is only fetched when trace
					// logging is enabled.
					if(logger.isTraceEnabled())
					{
						logger.trace("logger class:{}",logger.getClass().getName());
					}
					
				
					// The timing lines are logged at error level, so they appear under any
					// threshold that keeps errors.
					logger.error("send begin");
					long sendTimeS = System.currentTimeMillis();
					for (int k=0;k<num;k++){
					myMsgProducer.send(myTextMsg);
					}
					long sendTimeE = System.currentTimeMillis();
					// The {} placeholder receives the elapsed milliseconds for the send batch.
					// With num at 1 this is the time of a single send.
					logger.error("sendTime = {}",new Long(sendTimeE-sendTimeS));
					long receiveTimeS = System.currentTimeMillis();
					// Each receive blocks until a message is on lq1. Sends and receives balance
					// within every pass, so if nothing else uses lq1, the queue ends the loop with
					// as many messages as it started with.
					for (int j1=0;j1<num;j1++){
					myMsgConsumer.receive();
					}
					
					long receiveTimeE = System.currentTimeMillis();
					logger.error("receiveTimeE ={} ",new Long(receiveTimeE-receiveTimeS));
				}
				long b = System.currentTimeMillis();
				// The printed figure is in milliseconds and covers all 999 passes, including the
				// logging calls.
				System.out.println("a loop time is:" + (b-a) );
			}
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
			java.util.logging.Logger.getLogger(MultiMessageQueue.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
