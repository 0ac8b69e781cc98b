package pelbevia.jms.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.Programs;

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
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.StandInServer;

/**
 * JmsContextFactory with tlq:// provider URLs, against the stand-in server and its bindings file.
 */
public class JmsContextFactoryRemoteTest {

    private static StandInServer server;
    private static String url;
    private static int downPort;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = freePort();
        downPort = freePort();
        server = new StandInServer(new int[] {port});
        server.start();
        url = "tlq://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    private static Context context(String providerUrl) throws NamingException {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
        env.setProperty(Context.PROVIDER_URL, providerUrl);
        return new InitialContext(env);
    }

    @Test
    public void testJndiSampleFindsItsQueueAndFactory() throws Exception {
        System.setProperty("tlq.sample.url", url);
        try {
            String out = Programs.run(TestJndi.class);
            assertTrue(out, out.contains("getName():\t\tlq1"));
            assertTrue(out, out.contains("com.pelbevia.tmqi.QueueConnectionFactory"));
        } finally {
            System.clearProperty("tlq.sample.url");
        }
    }

    @Test
    public void foundFactorySendsAndReceivesOnFoundQueue() throws Exception {
        Context ctx = context(url);
        QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("QueueConnectionFactory");
        Queue queue = (Queue) ctx.lookup("jndiq1");
        QueueConnection connection = factory.createQueueConnection();
        try {
            connection.start();
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage("through remote jndi"));
            TextMessage received = (TextMessage) session.createReceiver(queue).receive(10000);
            assertEquals("through remote jndi", received.getText());
        } finally {
            connection.close();
        }
    }

    @Test
    public void nameNotBoundFails() throws Exception {
        try {
            context(url).lookup("noSuchName");
            fail("lookup of an unbound name succeeded");
        } catch (NamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchName"));
        }
    }

    @Test
    public void boundNameIsFoundAndNegativeReplyOfSecondBindFails() throws Exception {
        Context ctx = context(url);
        ctx.bind("boundQueue", "lq2");
        assertEquals("lq2", ((Queue) ctx.lookup("boundQueue")).getQueueName());
        try {
            ctx.bind("boundQueue", "lq3");
            fail("the server's refusal was not reported");
        } catch (NamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already bound"));
        }
    }

    @Test
    public void secondUrlAnswersWhenFirstIsDown() throws Exception {
        Context ctx = context("tlq://127.0.0.1:" + downPort + "," + url);
        assertEquals("lq1", ((Queue) ctx.lookup("jndiq1")).getQueueName());
    }
}
