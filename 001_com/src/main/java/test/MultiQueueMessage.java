/*
 * Sends text messages to two queues and reads them back, one queue at a time, through one
 * non-transacted, auto-acknowledged session. Each of 10 rounds puts 5 copies of "Hello" on "lq1"
 * and reads 5 from it, then puts 5 copies of "world" on "lq2" and reads 5 from it. The run
 * therefore moves 50 messages through each queue. Because receive() has no timeout, each read loop
 * waits until its queue yields 5 messages.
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

/**
 * Simple JMS Stand-alone example. This Application sends TextMessages to the
 * queues "lq1" and "lq2" and reads them back.
 */
public class MultiQueueMessage {
    static Logger logger = LoggerFactory.getLogger(MultiQueueMessage.class);

    public static void main(String[] args) {
        logger.info("start...");
        Connection myConn = null;
        // Shared by both read loops; holds the most recent message received.
        Message msg;
        try {
            // 1. Create a javax.jms.ConnectionFactory Object.
            javax.jms.ConnectionFactory myConnFactory = new com.pelbevia.tmqi.ConnectionFactory();
            // 2. Create a JMS Connection.
            myConn = myConnFactory.createConnection();
            // 3. Create a Session object from the Connection Object.
            Session mySess = myConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // 4. Create a JMS Destination/Topic/Queue Object.
            Queue myQueue1 = new com.pelbevia.tmqi.Queue("lq1");

            Queue myQueue2 = new com.pelbevia.tmqi.Queue("lq2");
            // 5. Create a MessageConsumer for Destination.
            MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue1);
            MessageConsumer myMsgConsumer2 = mySess.createConsumer(myQueue2);

            // 6. Start the connection for receiev Message

            myConn.start();

            // 7. Create a JMS MessageProducer/Publisher
            MessageProducer myMsgProducer = mySess.createProducer(myQueue1);
            MessageProducer myMsgProducer2 = mySess.createProducer(myQueue2);

            // One message object per queue is created once and sent repeatedly with the same text.
            TextMessage myTextMsg = mySess.createTextMessage();
            TextMessage myTextMsg2 = mySess.createTextMessage();
            myTextMsg.setText("Hello");
            myTextMsg2.setText("world");

            for (int j = 0; j < 10; j++) {
                System.out.println("=======run time is " + j);

                // Send and read counts must match: an extra receive() on an empty queue blocks
                // with no timeout, and a missing one leaves a message on the queue for later
                // rounds.
                for (int i = 0; i < 5; i++) {
                    myMsgProducer.send(myTextMsg);
                }

                for (int i = 0; i < 5; i++) {
                    msg = myMsgConsumer.receive();
                    if (msg instanceof TextMessage) {
                        TextMessage txtMsg = (TextMessage) msg;
                        System.out.println("Read Message" + i + ":" + txtMsg.getText());
                    }
                }

                for (int i = 0; i < 5; i++) {
                    myMsgProducer2.send(myTextMsg2);
                }

                for (int i = 0; i < 5; i++) {
                    msg = myMsgConsumer2.receive();
                    if (msg instanceof TextMessage) {
                        TextMessage txtMsg = (TextMessage) msg;
                        // Uses the same "Read Message" label as the "lq1" loop, so only the text
                        // ("Hello" or "world") tells the queues apart.
                        System.out.println("Read Message" + i + ":" + txtMsg.getText());
                    }
                }
            }

            // 9. Close the JMS Session Object.
            mySess.close();
        } catch (Exception jmse) {
            System.out.println("Exception occurred : " + jmse.toString());
            jmse.printStackTrace();
        }
        // Reached after success or failure alike, closing the connection the try block opened.
        try {
            myConn.close();
        } catch (JMSException ex) {
            java.util.logging.Logger.getLogger(MultiMessageQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
