package com.pelbevia.tmqi.jmscluster_v2;

import static com.pelbevia.testsupport.StandIns.freePort;
import static com.pelbevia.testsupport.StandIns.start;
import static com.pelbevia.testsupport.StandIns.waiting;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * The cluster factory of JmsContextFactory (jmscluster_v2): its producer spreads the sends over the
 * members and goes on with the others when one stops.
 */
public class ClusProducerTest {

    @Test
    public void sendsAlternateOverMembersAndGoOnWhenOneStops() throws Exception {
        int port1 = freePort();
        int port2 = freePort();
        StandInServer server1 = start(port1);
        StandInServer server2 = start(port2);
        ClusConnectionFactory factory = new ClusConnectionFactory(new com.pelbevia.tmqi.ConnectionFactory());
        factory.setUrls(Arrays.asList(new String[] {"tlq://127.0.0.1:" + port1, "tlq://127.0.0.1:" + port2}));
        Connection connection = factory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("v2q"));
            for (int i = 0; i < 4; i++) {
                producer.send(session.createTextMessage("spread " + i));
            }
            assertEquals(2, waiting(port1, "v2q"));
            assertEquals(2, waiting(port2, "v2q"));

            server2.stop();
            for (int i = 0; i < 4; i++) {
                producer.send(session.createTextMessage("after the stop " + i));
            }
            assertEquals(6, waiting(port1, "v2q"));
        } finally {
            connection.close();
            server1.stop();
            server2.stop();
        }
    }
}
