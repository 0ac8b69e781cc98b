/*
 * Creates subscribers on two topics over one non-transacted session and publishes one text message
 * to each topic. It then waits up to ten seconds for the message on the second topic and prints
 * its text.
 */
package test;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class HelloWorldTopicMessage
{
	public static void main(String args[])
	{ 
		TopicSession session = null;
		TopicConnection connection = null;

		try
		{
			TopicConnectionFactory myConnFactory = new com.pelbevia.tmqi.TopicConnectionFactory();
			Topic topic = new com.pelbevia.tmqi.Topic("topic1");
			Topic subscriberTopic = new com.pelbevia.tmqi.Topic("topic2");
			connection = myConnFactory.createTopicConnection();
			session = connection.createTopicSession(false, 0);

			// Subscribers are created before publishing because a non-durable subscriber only gets
			// messages published after it exists. The subscriber on topic1 is discarded and never
			// read.
			session.createSubscriber(topic);
			TopicSubscriber subscriber1  = session.createSubscriber(subscriberTopic);
			connection.start();
			
			TopicPublisher    publisher  = session.createPublisher(topic);
			TopicPublisher    publisher1  = session.createPublisher(subscriberTopic);

			TextMessage message = session.createTextMessage();
			message.setText("testRollbackReceivedMessage");
			publisher.publish(message);
	
			TextMessage message1 = session.createTextMessage();
			message1.setText("testReceivedMessage");
			publisher1.publish(message1);
	 
			// receive(10000) waits at most 10,000 ms and returns null on timeout. In that case the
			// instanceof check is false and nothing is printed.
			Message msg1 = subscriber1.receive(10000);
			if (msg1 instanceof TextMessage) 
			{
				TextMessage txtMsg1 = (TextMessage) msg1;
				System.out.println("Read Message1111: " + txtMsg1.getText());
			}
			session.close();
			connection.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The cleanup repeats the normal close sequence. Any exception it raises is printed
			// and ignored, including one from a session or connection that was never created.
			try
			{
				session.close();
				connection.close();
			}catch (Exception ex){ex.printStackTrace();}
		}
	}
}
