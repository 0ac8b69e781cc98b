/*
 * Publishes one text message to "topic1" and reads it back through a subscriber on the same
 * non-transacted session, printing what arrives. The subscriber is created before anything is
 * published, because a non-durable subscriber only gets messages published while it exists. It
 * also sees the session's own publications, since createSubscriber(topic) leaves noLocal off. Both
 * loops run num = 1 times, so a single message makes the round trip.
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

public class MultiMessageTopic {
    public static void main(String[] args) {
        TopicSession session = null;
        TopicConnection connection = null;

        try {
            javax.jms.TopicConnectionFactory myConnFactory = new com.pelbevia.tmqi.TopicConnectionFactory();
            Topic topic = new com.pelbevia.tmqi.Topic("topic1");
            // 2. Create a JMS Connection.
            connection = myConnFactory.createTopicConnection();

            // 3. Create a Session object from the Connection Object.
            session = connection.createTopicSession(false, 0);
           
            TopicSubscriber subscriber = session.createSubscriber(topic);

            // 6. Start the connection for receiev Message
            connection.start();

            // 7. Create a JMS MessageProducer/Publisher
            TopicPublisher publisher = session.createPublisher(topic);
            
            TextMessage message = session.createTextMessage();

            message.setText("testRollbackReceivedMessage");
            
            
            int num = 1;
            for (int j = 0; j < 1; j++) {
                
                for (int i = 0; i< num; i++) {
                    publisher.publish(message);
                    
                }
                for (int i = 0; i < num; i++) {
                    // Waits at most 1000 * 10 = 10000 ms; on timeout receive returns null, which
                    // fails the instanceof test, so nothing is printed.
                    Message msg = subscriber.receive(1000 * 10);
                    if (msg instanceof TextMessage) {
                        TextMessage txtMsg = (TextMessage) msg;
                        System.out.println("Read Message"+i+":" + txtMsg.getText());
                    }
                }
            }
            session.close();
            connection.close();

        } catch (Exception e) {

            e.printStackTrace();
            // Errors while closing here are printed rather than thrown.
            try {
                session.close();
                connection.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
