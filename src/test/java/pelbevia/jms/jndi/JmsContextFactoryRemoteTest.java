package pelbevia.jms.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import java.util.Properties;

import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * J11: JmsContextFactory with tlq:// provider URLs, against the stand-in server and its bindings file.
 */
public class JmsContextFactoryRemoteTest {

    @ClassRule
    public static StandIns server = StandIns.onFreePort();

    private static Context context(String providerUrl) throws NamingException {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
        env.setProperty(Context.PROVIDER_URL, providerUrl);
        return new InitialContext(env);
    }

    private static String url() {
        return "tlq://127.0.0.1:" + server.port();
    }

    @Test(timeout = 30000)
    public void testJndiSampleFindsItsQueueAndFactory() throws Exception {
        System.setProperty("tlq.sample.url", url());
        try {
            String out = Programs.run(TestJndi.class);
            assertTrue(out, out.contains("getName():\t\tlq1"));
            assertTrue(out, out.contains("com.pelbevia.tmqi.QueueConnectionFactory"));
        } finally {
            System.clearProperty("tlq.sample.url");
        }
    }

    @Test(timeout = 30000)
    public void boundNameIsFoundAndNegativeReplyOfSecondBindFails() throws Exception {
        Context ctx = context(url());
        ctx.bind("boundQueue", "lq2");
        assertEquals("lq2", ((Queue) ctx.lookup("boundQueue")).getQueueName());
        try {
            ctx.bind("boundQueue", "lq3");
            fail("the server's refusal was not reported");
        } catch (NamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("already bound"));
        }
    }

    @Test(timeout = 30000)
    public void secondUrlAnswersWhenFirstIsDown() throws Exception {
        Context ctx = context("tlq://127.0.0.1:" + StandIns.freePort() + "," + url());
        assertEquals("lq1", ((Queue) ctx.lookup("jndiq1")).getQueueName());
    }
}
