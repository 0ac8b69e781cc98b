package com.pelbevia.tmqi.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.jms.util.TongJMSConfig;
import com.pelbevia.tmqi.ConnectionFactory;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TongJMSInitialContextFactoryTest {

    @Before
    @After
    public void forgetBindings() {
        // the factory keeps its bindings for the whole JVM; each test starts afresh
        TongJMSInitialContextFactory.data.clear();
    }

    private static Context sampleContext(String extraKey, String extraValue) throws NamingException {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, TongJMSInitialContextFactory.class.getName());
        env.setProperty("queue.MyQueue", "example.MyQueue");
        env.setProperty("topic.MyTopic", "example.MyTopic");
        if (extraKey != null) {
            env.setProperty(extraKey, extraValue);
        }
        return new InitialContext(env);
    }

    private static String address(Context ctx, String name) throws Exception {
        return ((ConnectionFactory) ctx.lookup(name)).getProperty("tmqiAddressList");
    }

    @Test
    public void samplesFindTheSixFactoriesAndTheirDestinations() throws Exception {
        Context ctx = sampleContext(null, null);
        Class[] kinds = {javax.jms.ConnectionFactory.class, javax.jms.QueueConnectionFactory.class,
            javax.jms.TopicConnectionFactory.class, javax.jms.XAConnectionFactory.class,
            javax.jms.XAQueueConnectionFactory.class, javax.jms.XATopicConnectionFactory.class};
        for (int i = 0; i < kinds.length; i++) {
            String name = kinds[i].getSimpleName();
            assertTrue(name, kinds[i].isInstance(ctx.lookup(name)));
            assertEquals(name, "tlqlocal://localhost/qcu1", address(ctx, name));
        }
        assertEquals("example.MyQueue", ((javax.jms.Queue) ctx.lookup("MyQueue")).getQueueName());
        assertEquals("example.MyTopic", ((javax.jms.Topic) ctx.lookup("MyTopic")).getTopicName());
        try {
            ctx.lookup("NeverBound");
            fail("an unbound name was found");
        } catch (NamingException expected) {
        }
    }

    @Test
    public void addressListInTheEnvironmentWins() throws Exception {
        Context ctx = sampleContext("tmqiAddressList", "tlq://127.0.0.1:10024");
        assertEquals("tlq://127.0.0.1:10024", address(ctx, "QueueConnectionFactory"));
        assertEquals("tlq://127.0.0.1:10024", address(ctx, "XATopicConnectionFactory"));
    }

    @Test
    public void prefixesBindFactoriesOfTheirKind() throws Exception {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, TongJMSInitialContextFactory.class.getName());
        String[] prefixes = {"cf.", "qcf.", "tcf.", "xacf.", "xaqcf.", "xatcf."};
        Class[] kinds = {com.pelbevia.tmqi.ConnectionFactory.class, com.pelbevia.tmqi.QueueConnectionFactory.class,
            com.pelbevia.tmqi.TopicConnectionFactory.class, com.pelbevia.tmqi.XAConnectionFactory.class,
            com.pelbevia.tmqi.XAQueueConnectionFactory.class, com.pelbevia.tmqi.XATopicConnectionFactory.class};
        for (int i = 0; i < prefixes.length; i++) {
            env.setProperty(prefixes[i] + "Fac" + i, "ignored");
        }
        Context ctx = new InitialContext(env);
        for (int i = 0; i < prefixes.length; i++) {
            assertEquals(prefixes[i], kinds[i], ctx.lookup("Fac" + i).getClass());
            assertEquals("tlqlocal://localhost/qcu1", address(ctx, "Fac" + i));
        }
    }

    @Test
    public void topicQueuesComeFromTheClientPropertiesOrKeepTheirDefaults() throws Exception {
        Properties client = TongJMSConfig.getInstance().getProps();
        client.setProperty("example.MyTopic.SUB", "MY.SUB");
        client.setProperty("example.MyTopic.PUB", "MY.PUB");
        try {
            Context ctx = sampleContext("topic.Other", "example.Other");
            com.pelbevia.tmqi.Topic mine = (com.pelbevia.tmqi.Topic) ctx.lookup("MyTopic");
            assertEquals("MY.SUB", mine.getProperty("tmqiTopicSubQueueName"));
            assertEquals("MY.PUB", mine.getProperty("tmqiTopicPubQueueName"));
            com.pelbevia.tmqi.Topic other = (com.pelbevia.tmqi.Topic) ctx.lookup("Other");
            assertEquals("TLQ.SYS.BROKER.SUB", other.getProperty("tmqiTopicSubQueueName"));
            assertEquals("TLQ.SYS.BROKER.SYN", other.getProperty("tmqiTopicPubQueueName"));
        } finally {
            client.remove("example.MyTopic.SUB");
            client.remove("example.MyTopic.PUB");
        }
    }
}
