package pelbevia.jms.jndi;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J11: JmsContextFactory with no provider URL: the objects of $TLQCONFDIR/tlqjndi.conf (read by INIParser
 * through the native kernel stand-in), here the example file stubs/tlqjndi.conf pointed at a stand-in on a
 * free port.
 */
public class JmsContextFactoryLocalTest {

    @Rule
    public StandIns server = StandIns.onFreePort();

    @Rule
    public TemporaryFolder confDir = new TemporaryFolder();

    @Test(timeout = 30000)
    public void foundFactorySendsAndReceivesOnFoundQueue() throws Exception {
        String text = new String(Files.readAllBytes(new File("stubs/tlqjndi.conf").toPath()), "UTF-8");
        Files.write(confDir.newFile("tlqjndi.conf").toPath(),
                text.replace("10024", String.valueOf(server.port())).getBytes("UTF-8"));
        System.setProperty("TLQCONFDIR", confDir.getRoot().getPath());
        try {
            Properties env = new Properties();
            env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
            Context ctx = new InitialContext(env);
            assertEquals("through tlqjndi.conf", StandIns.roundTrip((QueueConnectionFactory)
                    ctx.lookup("QueueConnectionFactory"), (Queue) ctx.lookup("MyQueue"), "through tlqjndi.conf"));
        } finally {
            System.clearProperty("TLQCONFDIR");
        }
    }
}
