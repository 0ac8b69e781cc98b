package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Simple JMS Stand-alone example. This Application receives 1000 messages from
 * the queue "lq1" and prints the elapsed time in seconds.
 */ 

public class MultiMessageRead {
    static Logger logger = LoggerFactory.getLogger(MultiMessageRead.class);

    /**
     * Takes 1000 messages from lq1 and times it; receive() has no timeout, so the loop blocks
     * until 1000 messages arrive, for example from MultiMessageWrite.
     */
    public static void main(String[] args) {
        logger.info("start...");
        Connection myConn = null;
        try {
            // 1. Create a javax.jms.ConnectionFactory Object.
            javax.jms.ConnectionFactory myConnFactory = new com.pelbevia.tmqi.ConnectionFactory();
            // 2. Create a JMS Connection.
            myConn = myConnFactory.createConnection();
            // 3. Create a Session object from the Connection Object.
            Session mySess = myConn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // 4. Create a JMS Destination/Topic/Queue Object.
            Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");
            // 5. Create a MessageConsumer for Destination.
            MessageConsumer myMsgConsumer = mySess.createConsumer(myQueue);
            // 6. Start the connection for receiev Message

            myConn.start();

            TextMessage myTextMsg = mySess.createTextMessage();
            myTextMsg.setText("Hello World");
                long a = System.currentTimeMillis();
                for (int i = 0; i < 1000; i++) {
                    myMsgConsumer.receive();
                }
                long b = System.currentTimeMillis();

                // Integer division of milliseconds by 1000 drops the remainder: 1999 ms prints 1
                // and anything under 1000 ms prints 0.
                System.out.println("++++ " + (b - a) / 1000L);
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
