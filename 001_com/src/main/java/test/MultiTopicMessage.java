/*
 * Publishes text messages to two topics and reads them back through one non-transacted session.
 * Subscribers to "topic1" and "topic2" are created before any publishing, because a non-durable
 * subscriber only receives messages published while it exists. Each of 5 rounds publishes 5 pairs,
 * one message per topic, then takes 5 from each subscriber in turn. That puts 25 messages through
 * each topic.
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

public class MultiTopicMessage {
    public static void main(String[] args) {
        TopicSession session = null;
        TopicConnection connection = null;

        try {
            javax.jms.TopicConnectionFactory myConnFactory = new com.pelbevia.tmqi.TopicConnectionFactory();
            Topic topic = new com.pelbevia.tmqi.Topic("topic1");
            Topic topic2 = new com.pelbevia.tmqi.Topic("topic2");
            // 2. Create a JMS Connection.
            connection = myConnFactory.createTopicConnection();

            // 3. Create a Session object from the Connection Object.
            session = connection.createTopicSession(false, 0);
           
            TopicSubscriber subscriber = session.createSubscriber(topic);
            TopicSubscriber subscriber2 = session.createSubscriber(topic2);

            // 6. Start the connection for receiev Message
            connection.start();

            // 7. Create a JMS MessageProducer/Publisher
            TopicPublisher publisher = session.createPublisher(topic);
            TopicPublisher publisher2 = session.createPublisher(topic2);
            
            TextMessage message = session.createTextMessage();

            message.setText("testRollbackReceivedMessage");
            
            TextMessage message2 = session.createTextMessage();

            message2.setText("testmultopicMessage");
            
            
            int num = 5;
            for (int j = 0; j < 5; j++) {
                
                for (int i = 0; i< num; i++) {
                    publisher.publish(message); 
                    // Each pass publishes to both topics, so each subscriber has num messages
                    // waiting before the read loop starts.
                    publisher2.publish(message2);
                    
                }
                for (int i = 0; i < num; i++) {
                    // Waits up to 10000 ms; a timeout yields null, which the instanceof test
                    // skips, so a missing message prints nothing instead of failing.
                    Message msg = subscriber.receive(1000 * 10);
                    if (msg instanceof TextMessage) {
                        TextMessage txtMsg = (TextMessage) msg;
                        System.out.println("Read Message"+i+":" + txtMsg.getText());
                    }
                    Message msg2 = subscriber2.receive(1000 * 10);
                    if (msg2 instanceof TextMessage) {
                        TextMessage txtMsg2 = (TextMessage) msg2;
                        // Shares its label with the "topic1" print; the message text tells the two
                        // topics apart.
                        System.out.println("Read Message"+i+":" + txtMsg2.getText());
                    }
                }
            }
            session.close();
            connection.close();

        } catch (Exception e) {

            e.printStackTrace();
            // Errors while closing during cleanup are printed, not rethrown.
            try {
                session.close();
                connection.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
