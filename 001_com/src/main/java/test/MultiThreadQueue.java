/*
 * Load test for the "lq1" queue with one JMS connection per thread. main reads a connection count
 * and a mode from the arguments. It then opens connNum connections, each with its own
 * non-transacted session, producer and BytesMessage holding the bytes of "Hello World", and builds
 * one writer thread per connection. Mode 0 or 1 starts connNum reader threads and mode 0 or 2
 * starts the writers; each writer sends 10000 messages and each reader receives 10000, printing
 * its elapsed milliseconds. For example, mode 0 with 3 connections puts 30000 messages in and
 * takes 30000 out.
 */
package test;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.logging.Level;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * Simple JMS Stand-alone example. This Application writes BytesMessages to and
 * reads them from the queue "lq1", with one connection per thread.
 */
public class MultiThreadQueue implements Runnable {

    static Logger logger = LoggerFactory.getLogger(MultiThreadQueue.class);
    static int connNum = 1;
    /**
     * Mode selector: 0 starts readers and writers, 1 only readers, 2 only writers; any other value
     * starts no thread.
     */
    static int type = 0;
    /**
     * These arrays are sized with the default connNum when the class loads; main allocates them
     * again once the real count is known.
     */
    static Connection[] myConn = new Connection[connNum];
    static Session[] mySess = new Session[connNum];
    static MessageConsumer myMsgConsumer = null;
    static MessageProducer[] myMsgProducer = new MessageProducer[connNum];
    static BytesMessage[] myBytesMsg = new BytesMessage[connNum];
    /**
     * Slot this writer owns in the static arrays, so no two writers share a session or producer.
     */
    int n = 0;

    public MultiThreadQueue(int a) {
        this.n = a;
    }

    public static void main(String[] args) {
        System.out.println("start...java test.MultiThreadQueue 连接数 type(0-read write 1-only read 2-only write");
        // One argument sets only the count; two set count and mode; with none or more than two,
        // the defaults of 1 connection and mode 0 stand.
        if (args.length == 1) {
            connNum = Integer.parseInt(args[0]);
        }
        if (args.length == 2) {
            connNum = Integer.parseInt(args[0]);
            type = Integer.parseInt(args[1]);
        }
        try {
            Thread[] thread = new Thread[connNum];
            // size the per-connection arrays to the requested connection count
            myConn = new Connection[connNum];
            mySess = new Session[connNum];
            myMsgProducer = new MessageProducer[connNum];
            myBytesMsg = new BytesMessage[connNum];

            ConnectionFactory myConnFactory = new com.pelbevia.tmqi.ConnectionFactory();
            // 4. Create a JMS Destination/Topic/Queue Object.
            Queue myQueue = new com.pelbevia.tmqi.Queue("lq1");

            String text = "Hello World";

            // Slot m gets its own connection and session, since a JMS session is meant to be used
            // by one thread at a time.
            for (int m = 0; m < connNum; m++) {
                myConn[m] = myConnFactory.createConnection();
                // 3. Create a Session object from the Connection Object.
                mySess[m] = myConn[m].createSession(false, Session.AUTO_ACKNOWLEDGE);
                // 7. Create a JMS MessageProducer/Publisher
                myMsgProducer[m] = mySess[m].createProducer(myQueue);
                // 6. Start the connection for receiev Message

                myConn[m].start();

                myBytesMsg[m] = mySess[m].createBytesMessage();
                // getBytes() uses the platform default charset; this text is plain ASCII, so the
                // body is its 11 bytes.
                myBytesMsg[m].writeBytes(text.getBytes());
                MultiThreadQueue multi = new MultiThreadQueue(m);
                thread[m] = new Thread(multi);

            }
            if (type == 0 || type == 1) {
                for (int bb = 0; bb < connNum; bb++) {
                    Thread readThread = new Thread(new ReadThread());
                    readThread.start();
                }
            }
            if (type == 0 || type == 2) {
                for (int aa = 0; aa < connNum; aa++) {
                    // main returns after starting threads; the JVM keeps running until these
                    // non-daemon threads end.
                    thread[aa].start();
                }
            }

        } catch (Exception jmse) {
            System.out.println("Exception occurred : " + jmse.toString());
            jmse.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // 8. Send a Message.
            try {
                // Sends the same message object 10000 times; a failed send ends the loop early,
                // but the session and connection below are still closed.
                for (int i = 0; i < 10000; i++) {
                    myMsgProducer[n].send(myBytesMsg[n]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mySess[n].close();
            myConn[n].close();
        } catch (JMSException ex) {
            java.util.logging.Logger.getLogger(MultiThreadQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    static class ReadThread implements Runnable {

        MessageConsumer consumer = null;
        Session session = null;
        Connection conntion = null;

        public ReadThread() {
            try {
                Queue queue = new com.pelbevia.tmqi.Queue("lq1");
                conntion = new com.pelbevia.tmqi.ConnectionFactory().createConnection();

                // 3. Create a Session object from the Connection Object.
                session = conntion.createSession(false, Session.AUTO_ACKNOWLEDGE);
                consumer = session.createConsumer(queue);
                // 6. Start the connection for receiev Message
                conntion.start();

            } catch (JMSException ex) {
                java.util.logging.Logger.getLogger(MultiThreadQueue.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public void run() {
            try {
                long a = System.currentTimeMillis();
                try {
                    // receive() has no timeout, so a reader finishes only after 10000 messages
                    // reach it: in mode 1 they must already be on the queue, and in mode 0 the
                    // writers' total must cover every reader.
                    for (int i = 0; i < 10000; i++) {
                        consumer.receive();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Printed even if receiving stopped on an error, in which case the time covers
                // fewer messages.
                System.out.println("read loop time end:" + (System.currentTimeMillis() - a));
                session.close();
                conntion.close();
            } catch (JMSException ex) {
                java.util.logging.Logger.getLogger(MultiThreadQueue.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
