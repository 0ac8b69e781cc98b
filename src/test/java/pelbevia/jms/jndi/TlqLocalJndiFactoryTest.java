package pelbevia.jms.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;

/**
 * TlqLocalJndiFactory: the cluster factories and queues of a local XML file.
 */
public class TlqLocalJndiFactoryTest {

    @Rule
    public StandIns server = StandIns.onFreePort();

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

    @Test(timeout = 30000)
    public void foundClusterFactorySendsAndReceivesOnFoundQueue() throws Exception {
        Context ctx = context(xml("qcf", "tlq://127.0.0.1:" + server.port(), "30"));
        Queue queue = (Queue) ctx.lookup("ClusterQueue1");
        assertEquals("lq1", queue.getQueueName());
        assertEquals("through the xml file",
                StandIns.roundTrip((QueueConnectionFactory) ctx.lookup("ClusterQCF"), queue, "through the xml file"));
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
