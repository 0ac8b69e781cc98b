package com.pelbevia.jms.protocol.http;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.StandIns;

import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * The HTTP route (job J18): JNDI over an http:// provider URL and a connection whose broker address is
 * http://, both through the stand-in's tunnel endpoint.
 */
public class HttpRouteTest {

    @Test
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
            QueueConnection connection = factory.createQueueConnection();
            try {
                connection.start();
                QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createSender(queue).send(session.createTextMessage("through the tunnel"));
                TextMessage received = (TextMessage) session.createReceiver(queue).receive(10000);
                assertEquals("through the tunnel", received.getText());
            } finally {
                connection.close();
            }
        } finally {
            server.stop();
        }
    }
}
