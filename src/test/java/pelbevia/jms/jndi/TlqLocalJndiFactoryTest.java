package pelbevia.jms.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * TlqLocalJndiFactory: the cluster factories and queues of a local XML file.
 */
public class TlqLocalJndiFactoryTest {

    private static File xml(String factoryType, String address, String pingInterval) throws Exception {
        File file = File.createTempFile("tlqjndi", ".xml");
        file.deleteOnExit();
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<tlq-jndi>\n"
                + "  <cluster-factory-record>\n"
                + "    <cluster-factory-jndi-name>ClusterQCF</cluster-factory-jndi-name>\n"
                + "    <cluster-factory-type>" + factoryType + "</cluster-factory-type>\n"
                + "    <factory-record>\n"
                + "      <remote-address>" + address + "</remote-address>\n"
                + "      <ping-interval>" + pingInterval + "</ping-interval>\n"
                + "    </factory-record>\n"
                + "  </cluster-factory-record>\n"
                + "  <cluster-queue-record>\n"
                + "    <cluster-queue-jndi-name>ClusterQueue1</cluster-queue-jndi-name>\n"
                + "    <node-queue-name>lq1</node-queue-name>\n"
                + "  </cluster-queue-record>\n"
                + "</tlq-jndi>\n";
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static Context context(File file) throws Exception {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.TlqLocalJndiFactory");
        env.setProperty(Context.PROVIDER_URL, file.getPath());
        return new InitialContext(env);
    }

    @Test
    public void foundClusterFactorySendsAndReceivesOnFoundQueue() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        StandInServer server = new StandInServer(new int[] {port});
        server.start();
        try {
            Context ctx = context(xml("qcf", "tlq://127.0.0.1:" + port, "30"));
            QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("ClusterQCF");
            Queue queue = (Queue) ctx.lookup("ClusterQueue1");
            assertEquals("lq1", queue.getQueueName());
            QueueConnection connection = factory.createQueueConnection();
            try {
                connection.start();
                QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createSender(queue).send(session.createTextMessage("through the xml file"));
                TextMessage received = (TextMessage) session.createReceiver(queue).receive(10000);
                assertEquals("through the xml file", received.getText());
            } finally {
                connection.close();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void factoryTypeIsReadIgnoringCase() throws Exception {
        Context ctx = context(xml("XAQCF", "tlq://127.0.0.1:10024", "30"));
        assertTrue(ctx.lookup("ClusterQCF") instanceof QueueConnectionFactory);
    }

    @Test
    public void errorNamesTheLineOfTheBadValue() throws Exception {
        try {
            new TlqLocalJndi(xml("qcf", "tlq://127.0.0.1:10024", "-1").getPath());
            fail("a negative ping-interval was accepted");
        } catch (TlqLocalJndiException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("lineno = 8"));
        }
    }
}
