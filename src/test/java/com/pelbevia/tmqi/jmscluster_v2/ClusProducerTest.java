package com.pelbevia.tmqi.jmscluster_v2;

import static org.junit.Assert.assertEquals;

import com.pelbevia.testsupport.StandIns;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.Rule;
import org.junit.Test;

/**
 * The cluster factory of JmsContextFactory (jmscluster_v2): its producer spreads the sends over the
 * members and goes on with the others when one stops.
 */
public class ClusProducerTest {

    @Rule
    public StandIns member1 = StandIns.onFreePort();

    @Rule
    public StandIns member2 = StandIns.onFreePort();

    @Test(timeout = 30000)
    public void sendsAlternateOverMembersAndGoOnWhenOneStops() throws Exception {
        ClusConnectionFactory factory = new ClusConnectionFactory(new com.pelbevia.tmqi.ConnectionFactory());
        factory.setUrls(Arrays.asList(new String[] {"tlq://127.0.0.1:" + member1.port(),
            "tlq://127.0.0.1:" + member2.port()}));
        Connection connection = factory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("v2q"));
            for (int i = 0; i < 4; i++) {
                producer.send(session.createTextMessage("spread " + i));
            }
            assertEquals(2, member1.waiting("v2q"));
            assertEquals(2, member2.waiting("v2q"));

            member2.server().stop();
            for (int i = 0; i < 4; i++) {
                producer.send(session.createTextMessage("after the stop " + i));
            }
            assertEquals(6, member1.waiting("v2q"));
        } finally {
            connection.close();
        }
    }

    @Test(timeout = 30000)
    public void membersConnectWithTheUserNameGiven() throws Exception {
        com.pelbevia.tmqi.ConnectionFactory member = StandIns.factory(member1.port());
        member.setProperty("tmqiSetJMSXUserID", "true");
        ClusConnectionFactory factory = new ClusConnectionFactory(member);
        factory.setUrls(Arrays.asList(new String[] {"tlq://127.0.0.1:" + member1.port()}));
        Connection connection = factory.createConnection("alice", "secret");
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createQueue("v2q")).send(session.createTextMessage("from alice"));
        } finally {
            connection.close();
        }
        Connection reader = StandIns.factory(member1.port()).createConnection();
        try {
            reader.start();
            Session session = reader.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Message received = session.createConsumer(session.createQueue("v2q")).receive(10000);
            assertEquals("alice", received.getStringProperty("JMSXUserID"));
        } finally {
            reader.close();
        }
    }
}
