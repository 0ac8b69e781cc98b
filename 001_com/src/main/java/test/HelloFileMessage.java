/*
 * Writes a small text file and looks up a connection factory through JNDI, at a provider URL that
 * a system property can override. It sends the file as a file message to queue "lq1" with the
 * encryption and compression properties set. It then takes one message from the same queue and
 * logs its ID and file name. Producer and consumer share one session, so the send and the blocking
 * receive run in order on the same thread.
 */
package test;

import com.pelbevia.jms.FileMessage;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class HelloFileMessage 
{
	static Logger logger = LoggerFactory.getLogger(HelloFileMessage.class);

	public static void main(String[] args) 
	{
		int size = 1024;

		String jndiIP = System.getProperty("tlq.sample.url", "tlq://203.0.113.10:10024");
		String queueName = "lq1";

		String fileName = "file.message.txt";

		try 
		{
			// The file holds size plus two characters: with size 1024 that is "<", then 1024 "$"
			// characters, then ">", 1026 characters in all. It is written under the literal name,
			// so that name and fileName must stay equal for setFile to find it.
			BufferedWriter out = new BufferedWriter(new FileWriter(
					"file.message.txt"));
			out.write("<");
			for (int i = 1; i <= size; i++) 
			{
				out.write("$");
			}
			out.write(">");
			// Closing flushes the buffer, so the file is complete on disk before setFile points
			// the message at it.
			out.close();

			Properties pro = new Properties();
			pro.setProperty("java.naming.factory.initial", "pelbevia.jms.jndi.JmsContextFactory");
			pro.setProperty("java.naming.provider.url", jndiIP);
			Context ctx = new InitialContext(pro);
			ConnectionFactory myConnFactory = (ConnectionFactory) ctx
					.lookup("RemoteConnectionFactory");
			Connection myConn = myConnFactory.createConnection();
			myConn.start();
			Queue myQueue = new com.pelbevia.tmqi.Queue(queueName);
			Session mySess = myConn.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			MessageProducer myMsgProducer = mySess.createProducer(myQueue);
			MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue);
			FileMessage myMsg = ((com.pelbevia.jms.Session)mySess).createFileMessage();
			
			myMsg.setFile(fileName);
			myMsg.setBooleanProperty("JMS_TONG_Encrypted", true);
		    myMsg.setBooleanProperty("JMS_TONG_Compressed",true);
			myMsgProducer.send(myMsg);

			// receive() without a timeout blocks until a message arrives. The cast requires the
			// first message taken from lq1 to be a FileMessage.
			FileMessage rcvMsg = (FileMessage) myMsgConsumer.receive();
			logger.info("msgid: " + rcvMsg.getJMSMessageID() + ", fileName: "
					+ rcvMsg.getFile());
			mySess.close();
			myConn.close();
		} 
		catch (Exception jmse) 
		{
			jmse.printStackTrace();
		}
	}
}
