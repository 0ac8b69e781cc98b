/*
 * Measures round-trip time for transacted JMS traffic on two queues. One session owns a producer
 * and a consumer for each of "lq1" and "lq2". Each loop pass sends one text message to each queue,
 * commits, receives one message from each queue and commits again. The first commit makes the
 * sends deliverable and the second consumes what was read. The elapsed milliseconds for the loop
 * and for the whole run are printed, and the connection is closed after the try block whether or
 * not an error occurred.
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
 * Simple JMS Stand-alone example. This Application sends and receives
 * TextMessages on the queues "lq1" and "lq2" in a transacted session and
 * prints the elapsed time.
 */

public class MultiMessageMultiQueueTx {
    static Logger logger = LoggerFactory.getLogger(MultiMessageQueueTx.class);

    public static void main(String[] args) {
        logger.info("start...");
        Connection myConn = null;
        try {
            // 1. Create a javax.jms.ConnectionFactory Object.
            javax.jms.ConnectionFactory myConnFactory = new com.pelbevia.tmqi.ConnectionFactory();
            // 2. Create a JMS Connection.
            myConn = myConnFactory.createConnection();
            // 3. Create a Session object from the Connection Object.
            Session mySess = myConn.createSession(true, Session.AUTO_ACKNOWLEDGE);
            // 4. Create a JMS Destination/Topic/Queue Object.
            Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");
            Queue myQueue1 = new com.pelbevia.tmqi.Queue("lq2");
            // 5. Create a MessageConsumer for Destination.
            MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue);
            MessageConsumer myMsgConsumer1 = mySess.createConsumer(myQueue1);
            // 6. Start the connection for receiev Message

            myConn.start();

            // 7. Create a JMS MessageProducer/Publisher
            MessageProducer myMsgProducer = mySess.createProducer(myQueue);
            MessageProducer myMsgProducer1 = mySess.createProducer(myQueue1);

            TextMessage myTextMsg = mySess.createTextMessage();
            myTextMsg.setText("Hello World");
            System.out.println("Sending Message: " + myTextMsg.getText());

            TextMessage myTextMsg1 = mySess.createTextMessage();
            myTextMsg1.setText("Hello World Second.");
            System.out.println("Sending Message: " + myTextMsg1.getText());

            // The inner loop starts i at 1 and stops below num, so it makes num - 1 passes: for
            // num = 10000 that is 9999 passes, 19998 sends and 19998 receives.
            int num = 10000;
            long begin = System.currentTimeMillis();
            // Runs once (j = 1 only), so "one loop time" and "total time" differ only by the steps
            // around the loop.
            for (int j = 1; j < 2; j++) {
                long a = System.currentTimeMillis();
                for (int i = 1; i < num; i++) {

                    myMsgProducer.send(myTextMsg);
                    myMsgProducer1.send(myTextMsg1);
                    // In a transacted session, sends are held until commit, so this commit must
                    // come before the receives below; without it receive() would wait on messages
                    // not yet released.
                    mySess.commit();

                    // receive() has no timeout and blocks until a message arrives on "lq1".
                    Message msg = myMsgConsumer.receive();
                    if (msg instanceof TextMessage) {
                        TextMessage message = (TextMessage) msg;
                    }
                    Message msg1 = myMsgConsumer1.receive();
                    if (msg1 instanceof TextMessage) {
                        TextMessage message = (TextMessage) msg1;
                    }
                    // Commits the two receipts so they are consumed; a rollback or close before
                    // this would make them eligible for redelivery.
                    mySess.commit();
                }
                long b = System.currentTimeMillis();
                System.out.println("one loop time:" + (b - a));
            }
            long end = System.currentTimeMillis();
            System.out.println("total time:" + (end - begin));
            // 9. Close the JMS Session Object.
            mySess.close();
        } catch (Exception jmse) {
            System.out.println("Exception occurred : " + jmse.toString());
            jmse.printStackTrace();
        }
        try {
            myConn.close();
        } catch (JMSException ex) {
            java.util.logging.Logger.getLogger(HelloWorldMessage.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
