/*
 * Creates a durable subscription on a topic under a fixed client ID and closes its subscriber. It
 * then waits one second, removes the subscription by name, and closes the session and connection.
 */
package test;

import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class DurableTopicTest 
{
    public static void main(String[] args) 
    {
        TopicConnectionFactory myConnFactory = new com.pelbevia.tmqi.TopicConnectionFactory();
        try 
        {
            Topic topic = new com.pelbevia.tmqi.Topic("topic1");
            TopicConnection connection = myConnFactory.createTopicConnection();
            // The client ID is set before anything else is done with the connection, because a
            // durable subscription is identified by client ID together with subscription name.
            connection.setClientID("tlqclient");
			connection.start();
			TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			TopicSubscriber subscriber = session.createDurableSubscriber(topic, "durablename");
			// The subscriber is closed first because JMS does not allow unsubscribe while a
			// consumer on that subscription is still active.
			subscriber.close();
			int i = 0;
			Thread.sleep(1000);
			session.unsubscribe("durablename");
			session.close();
			connection.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
