/*
 * Starts two threads that each run the same sequence independently. Each builds a JNDI context,
 * opens its own connection and transacted session, sends "Hello World" to queue "lq1" and commits.
 * It then creates a consumer, blocks until a message arrives, prints it if it is text, and commits
 * again. The threads share no JMS objects, only the queue, so a thread may read the message the
 * other one sent.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

public class HelloWorldQueueThread implements Runnable {
	static Logger logger = LoggerFactory.getLogger(HelloWorldQueueThread.class);

	public static void main(String[] args) {
		// Each thread gets its own instance, although run() keeps all its state in local
		// variables.
		HelloWorldQueueThread t0 = new HelloWorldQueueThread();
		Thread thread0 = new Thread(t0);

		HelloWorldQueueThread t1 = new HelloWorldQueueThread();
		Thread thread1 = new Thread(t1);
		thread0.start();

		thread1.start();
	}

	@Override
	public void run() {

		logger.info("start...");

		try {
			Properties pro = new Properties();
			pro.setProperty("java.naming.factory.initial",
					"com.pelbevia.tmqi.naming.TongJMSInitialContextFactory");
			pro.setProperty("java.naming.provider.url", "vm://localhost");
			pro.setProperty("queue.MyQueue", "example.MyQueue");
			pro.setProperty("topic.MyTopic", "example.MyTopic");
			Context ctx = new InitialContext(pro);
			
			
			ConnectionFactory myConnFactory = (ConnectionFactory)ctx.lookup("QueueConnectionFactory");
			myConnFactory = (ConnectionFactory) ctx.lookup("TopicConnectionFactory");
			myConnFactory = (ConnectionFactory) ctx.lookup("ConnectionFactory");
			
			try
			{
				Queue queue2 = (Queue)ctx.lookup("MyQueue");
				System.out.println("++++queue2=" + queue2);
				
				Topic topic2 = (Topic)ctx.lookup("MyTopic");
				System.out.println("++++topic2=" + topic2);
			}catch (Exception e){e.printStackTrace();}
			
			Connection myConn = myConnFactory.createConnection();
			// With a transacted session the acknowledge-mode argument is ignored, and sends and
			// receives take effect only at commit.
			Session mySess = myConn.createSession(true,
					Session.AUTO_ACKNOWLEDGE);
			Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");

			myConn.start();
			MessageProducer myMsgProducer = mySess.createProducer(myQueue);
			TextMessage myTextMsg = mySess.createTextMessage();
			myTextMsg.setText("Hello World");
			
			System.out.println("Sending Message: " + myTextMsg.getText());
			
			{
				myMsgProducer.send(myTextMsg);
				
				// This commit makes the sent message visible on lq1. A transacted session's
				// uncommitted send is not delivered, so without it the receive below could wait on
				// an empty queue.
				mySess.commit();
			}
			  // The consumer is created only after the commit, so the committed message is already
			  // on the queue when reading begins.
			  MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue);

			  // receive() with no timeout blocks until a message arrives. Each thread commits one
			  // message, so there are two messages for two receivers, but which thread gets which
			  // is not fixed.
			  Message msg = myMsgConsumer.receive();
				if (msg instanceof TextMessage) {
					
					TextMessage txtMsg = (TextMessage) msg;
					System.out.println("Read Message: " + txtMsg.getText());
					
				}
				// This commit acknowledges the received message so it is removed from the queue.
				// Closing a transacted session without committing rolls back, which would make the
				// message available again.
				mySess.commit();
			 
			
			mySess.close();
			myConn.close();
		} catch (Exception jmse) {
			System.out.println("Exception occurred : " + jmse.toString());
			jmse.printStackTrace();
		}
	}
}
