package com.pelbevia.tmqi.clusterclient;

import static com.pelbevia.testsupport.StandIns.freePort;
import static com.pelbevia.testsupport.StandIns.start;
import static com.pelbevia.testsupport.StandIns.waiting;
import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.Doubles;
import com.pelbevia.tmqi.jmsclient.TextMessageImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * The cluster queue (clusterclient): looked up by name from the JNDI reply of '|'-separated member blocks,
 * or built from addresses; its producer spreads the sends over the members that can be reached.
 */
public class ClusterQueueSupportTest {

    /** A bindings file naming the cluster queue cqt with one member on each port. */
    private static File bindings(int port1, int port2) throws Exception {
        File file = File.createTempFile("cluster-bindings", ".properties");
        file.deleteOnExit();
        String text = "[cqt]\nClusterQueueName=cqt\nFactoryName=cqt_1\nFactoryType=qf\n"
                + "tmqiAddressList=tlq://127.0.0.1:" + port1 + "\n"
                + "[cqt]\nClusterQueueName=cqt\nFactoryName=cqt_2\nFactoryType=qf\n"
                + "tmqiAddressList=tlq://127.0.0.1:" + port2 + "\n";
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void lookedUpQueueHasOneFactoryPerBlockAndSpreadsTheSends() throws Exception {
        int port1 = freePort();
        int port2 = freePort();
        System.setProperty("stubs.jndi", bindings(port1, port2).getPath());
        StandInServer server1;
        StandInServer server2;
        try {
            server1 = start(port1);
            server2 = start(port2);
        } finally {
            System.clearProperty("stubs.jndi");
        }
        ClusterQueueSupport support = null;
        try {
            ClusterQueue queue = ClusterQueueSupport.lookupClusterQueue("tlq://127.0.0.1:" + port1, "cqt");
            assertEquals("cqt", queue.getQueue().getQueueName());
            assertEquals(new TreeSet(Arrays.asList(new String[] {"cqt_1", "cqt_2"})),
                    new TreeSet(queue.getNameFactoryObject().keySet()));
            com.pelbevia.tmqi.ConnectionFactory second =
                    (com.pelbevia.tmqi.ConnectionFactory) queue.getNameFactoryObject().get("cqt_2");
            assertEquals("tlq://127.0.0.1:" + port2, second.getProperty("tmqiAddressList"));

            support = ClusterQueueSupport.createSupport(queue);
            support.createConnection();
            ClusterQueueProducer producer = support.createClusterQueueProducer();
            for (int i = 0; i < 4; i++) {
                producer.send(new byte[] {(byte) i});
            }
            assertEquals(2, waiting(port1, "cqt"));
            assertEquals(2, waiting(port2, "cqt"));
        } finally {
            if (support != null) {
                support.close();
            }
            server1.stop();
            server2.stop();
        }
    }

    @Test
    public void memberDownAtStartLeavesTheSendsToTheOthers() throws Exception {
        int down = freePort();
        int up = freePort();
        StandInServer server = start(up);
        ClusterQueueSupport support = ClusterQueueSupport.createSupport("cqd",
                new String[] {"tlq://127.0.0.1:" + down, "tlq://127.0.0.1:" + up});
        try {
            support.createConnection();
            ClusterQueueProducer producer = support.createClusterQueueProducer();
            for (int i = 0; i < 3; i++) {
                producer.send(new byte[] {(byte) i});
            }
            assertEquals(3, waiting(up, "cqd"));
        } finally {
            support.close();
            server.stop();
        }
    }

    @Test
    public void aConsumerWhoseSelectorIsRefusedIsNotHandedOut() throws Exception {
        int port = freePort();
        StandInServer server = start(port);
        ClusterQueueSupport support = ClusterQueueSupport.createSupport("cqs",
                new String[] {"tlq://127.0.0.1:" + port});
        try {
            support.createConnection();
            support.createClusterQueueConsumer("JMSPriority >");
            throw new AssertionError("a consumer with a refused selector was handed out");
        } catch (InvalidSelectorException e) {
            // refused, as a plain consumer is
        } finally {
            support.close();
            server.stop();
        }
    }

    @Test
    public void priorityConsumerHandsOutTheMostUrgentMessageFirst() throws Exception {
        ClusterQueueSupport support = ClusterQueueSupport.createSupport("cqp", new String[0]);
        ClusterMessageListener listener = new ClusterMessageListener(null, support, true);
        int[] priorities = {1, 8, 4};
        for (int i = 0; i < priorities.length; i++) {
            TextMessageImpl message = new TextMessageImpl(2);
            message.setPacket(Doubles.packet());
            message.setJMSPriority(priorities[i]);
            listener.onMessage(message);
        }
        assertEquals(8, ((Message) support.recvMessagePriorityQueue.take()).getJMSPriority());
        assertEquals(4, ((Message) support.recvMessagePriorityQueue.take()).getJMSPriority());
        assertEquals(1, ((Message) support.recvMessagePriorityQueue.take()).getJMSPriority());
    }
}
