package com.pelbevia.tmqi.jmsclient;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;

/**
 * The cluster factory of an XML file (TlqLocalJndiFactory, jmsclient.Cluster*): its sender spreads the
 * messages over the members by their send-message-weight.
 */
public class QueueClusterSenderTest {

    private static String member(int port, int weight) {
        return "    <factory-record>\n"
                + "      <remote-address>tlq://127.0.0.1:" + port + "</remote-address>\n"
                + "      <send-message-weight>" + weight + "</send-message-weight>\n"
                + "    </factory-record>\n";
    }

    @Rule
    public StandIns member1 = StandIns.onFreePort();

    @Rule
    public StandIns member2 = StandIns.onFreePort();

    private Context context() throws Exception {
        File file = File.createTempFile("tlqjndi", ".xml");
        file.deleteOnExit();
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tlq-jndi>\n  <cluster-factory-record>\n"
                + "    <cluster-factory-jndi-name>WeightedQCF</cluster-factory-jndi-name>\n"
                + "    <cluster-factory-type>qcf</cluster-factory-type>\n"
                + member(member1.port(), 2) + member(member2.port(), 1)
                + "  </cluster-factory-record>\n  <cluster-queue-record>\n"
                + "    <cluster-queue-jndi-name>WeightedQueue</cluster-queue-jndi-name>\n"
                + "    <node-queue-name>v1q</node-queue-name>\n  </cluster-queue-record>\n</tlq-jndi>\n";
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.TlqLocalJndiFactory");
        env.setProperty(Context.PROVIDER_URL, file.getPath());
        return new InitialContext(env);
    }

    @Test(timeout = 30000)
    public void sendsFollowTheMemberWeights() throws Exception {
        Context ctx = context();
        QueueConnection connection = ((QueueConnectionFactory) ctx.lookup("WeightedQCF")).createQueueConnection();
        try {
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender((Queue) ctx.lookup("WeightedQueue"));
            for (int i = 0; i < 6; i++) {
                sender.send(session.createTextMessage("weighted " + i));
            }
            sender.close();
            assertEquals(4, member1.waiting("v1q"));
            assertEquals(2, member2.waiting("v1q"));
        } finally {
            connection.close();
        }
    }

    @Test(timeout = 60000)
    public void aTransactedSessionCommitsAgainAfterItsFirstCommit() throws Exception {
        Context ctx = context();
        QueueConnection connection = ((QueueConnectionFactory) ctx.lookup("WeightedQCF")).createQueueConnection();
        try {
            QueueSession session = connection.createQueueSession(true, Session.SESSION_TRANSACTED);
            QueueSender sender = session.createSender((Queue) ctx.lookup("WeightedQueue"));
            for (int i = 0; i < 2; i++) {
                sender.send(session.createTextMessage("committed " + i));
                session.commit();
            }
            assertEquals(2, member1.waiting("v1q") + member2.waiting("v1q"));
        } finally {
            connection.close();
        }
    }
}
