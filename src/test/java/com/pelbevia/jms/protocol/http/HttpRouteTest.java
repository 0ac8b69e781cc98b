package com.pelbevia.jms.protocol.http;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.StandIns;

import java.util.Properties;

import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * The HTTP route (job J18): JNDI over an http:// provider URL and a connection whose broker address is
 * http://, both through the stand-in's tunnel endpoint.
 */
public class HttpRouteTest {

    @Test(timeout = 60000)
    public void lookupOverHttpThenSendAndReceiveOverHttp() throws Exception {
        int httpPort = StandIns.freePort();
        System.setProperty("stubs.http.port", String.valueOf(httpPort));
        StandInServer server;
        try {
            server = StandIns.start(StandIns.freePort());
        } finally {
            System.clearProperty("stubs.http.port");
        }
        try {
            String url = "http://127.0.0.1:" + httpPort + "/tunnel";
            Properties env = new Properties();
            env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
            env.setProperty(Context.PROVIDER_URL, url);
            Context ctx = new InitialContext(env);
            com.pelbevia.tmqi.QueueConnectionFactory factory =
                    (com.pelbevia.tmqi.QueueConnectionFactory) ctx.lookup("QueueConnectionFactory");
            Queue queue = (Queue) ctx.lookup("jndiq1");
            ctx.close();
            factory.setProperty("tmqiAddressList", url);
            assertEquals("through the tunnel", StandIns.roundTrip(factory, queue, "through the tunnel"));
        } finally {
            server.stop();
        }
    }
}
