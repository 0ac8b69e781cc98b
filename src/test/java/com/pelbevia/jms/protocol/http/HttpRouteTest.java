package com.pelbevia.jms.protocol.http;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.StandIns;

import java.util.Properties;

import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;

/**
 * The HTTP route (job J18): JNDI over an http:// provider URL and connections whose broker address is
 * http://, through the stand-in's tunnel endpoint.
 */
public class HttpRouteTest {

    @Rule
    public StandIns server = StandIns.withHttpTunnel();

    @Test(timeout = 30000)
    public void lookupOverHttpThenSendAndReceiveOverHttp() throws Exception {
        Properties env = new Properties();
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
        env.setProperty(Context.PROVIDER_URL, server.httpUrl());
        Context ctx = new InitialContext(env);
        com.pelbevia.tmqi.QueueConnectionFactory factory =
                (com.pelbevia.tmqi.QueueConnectionFactory) ctx.lookup("QueueConnectionFactory");
        Queue queue = (Queue) ctx.lookup("jndiq1");
        ctx.close();
        factory.setProperty("tmqiAddressList", server.httpUrl());
        assertEquals("through the tunnel", StandIns.roundTrip(factory, queue, "through the tunnel"));
    }
}
