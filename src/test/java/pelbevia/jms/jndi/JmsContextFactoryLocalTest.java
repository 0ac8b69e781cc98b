package pelbevia.jms.jndi;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.StandIns;

import java.io.File;
import java.nio.file.Files;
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
 * JmsContextFactory with no provider URL: the objects of $TLQCONFDIR/tlqjndi.conf (read by INIParser through
 * the native kernel stand-in), here the example file stubs/tlqjndi.conf pointed at a stand-in on a free port.
 */
public class JmsContextFactoryLocalTest {

    @Test
    public void foundFactorySendsAndReceivesOnFoundQueue() throws Exception {
        int port = StandIns.freePort();
        File dir = Files.createTempDirectory("tlqconf").toFile();
        File conf = new File(dir, "tlqjndi.conf");
        String text = new String(Files.readAllBytes(new File("stubs/tlqjndi.conf").toPath()), "UTF-8");
        Files.write(conf.toPath(), text.replace("10024", String.valueOf(port)).getBytes("UTF-8"));
        StandInServer server = StandIns.start(port);
        System.setProperty("TLQCONFDIR", dir.getPath());
        try {
            Properties env = new Properties();
            env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
            Context ctx = new InitialContext(env);
            QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("QueueConnectionFactory");
            Queue queue = (Queue) ctx.lookup("MyQueue");
            QueueConnection connection = factory.createQueueConnection();
            try {
                connection.start();
                QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createSender(queue).send(session.createTextMessage("through tlqjndi.conf"));
                TextMessage received = (TextMessage) session.createReceiver(queue).receive(10000);
                assertEquals("through tlqjndi.conf", received.getText());
            } finally {
                connection.close();
            }
        } finally {
            System.clearProperty("TLQCONFDIR");
            server.stop();
            conf.delete();
            dir.delete();
        }
    }
}
