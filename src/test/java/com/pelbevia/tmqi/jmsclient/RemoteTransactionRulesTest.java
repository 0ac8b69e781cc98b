package com.pelbevia.tmqi.jmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.XAConnectionFactory;
import com.pelbevia.tmqi.util.JMQXid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The rules of transactions, selectors and durable subscriptions on the remote route, against a
 * stand-in server on a free port.
 */
public class RemoteTransactionRulesTest {

    @Rule
    public StandIns server = StandIns.onFreePort();

    private Connection connection;

    @Before
    public void connect() throws Exception {
        connection = connection("rules");
    }

    @After
    public void close() throws Exception {
        connection.close();
    }

    private Connection connection(String clientId) throws Exception {
        Connection c = StandIns.factory(server.port()).createConnection();
        c.setClientID(clientId);
        c.start();
        return c;
    }

    private static String text(Message m) throws JMSException {
        return m == null ? null : ((TextMessage) m).getText() + (m.getJMSRedelivered() ? "/again" : "");
    }

    @Test(timeout = 30000)
    public void afterARollbackTheReceivedMessagesComeFirstMarkedRedelivered() throws Exception {
        Session s = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("rq1");
        MessageConsumer consumer = s.createConsumer(q);
        MessageProducer producer = s.createProducer(q);
        for (int i = 0; i < 3; i++) {
            producer.send(s.createTextMessage("m" + i));
        }
        s.commit();
        assertEquals("m0", text(consumer.receive(5000)));
        s.rollback();
        // m1 and m2 may have come to the client before the rollback, unseen
        assertEquals("m0/again", text(consumer.receive(5000)));
        assertEquals("m1", text(consumer.receive(5000)));
        assertEquals("m2", text(consumer.receive(5000)));
        s.commit();
        assertNull(consumer.receive(300));
    }

    @Test(timeout = 30000)
    public void aRollbackInAListenerGivesItTheMessageAgain() throws Exception {
        final Session s = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("rq2");
        final List got = Collections.synchronizedList(new ArrayList());
        s.createConsumer(q).setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                try {
                    got.add(text(m));
                    if (got.size() == 1) {
                        s.rollback();
                    } else {
                        s.commit();
                    }
                } catch (JMSException e) {
                    got.add(e);
                }
            }
        });
        Session other = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        other.createProducer(q).send(other.createTextMessage("L"));
        for (int i = 0; i < 100 && got.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("[L, L/again]", got.toString());
    }

    @Test(timeout = 30000)
    public void aSelectorTakesTheMessagesItMatchesAndLeavesTheOthers() throws Exception {
        Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("rq3");
        MessageConsumer red = s.createConsumer(q, "color = 'red'");
        MessageConsumer green = s.createConsumer(q, "color = 'green'");
        MessageProducer producer = s.createProducer(q);
        String[] colors = {"blue", "red"};
        for (int i = 0; i < colors.length; i++) {
            Message m = s.createTextMessage(colors[i]);
            m.setStringProperty("color", colors[i]);
            producer.send(m);
        }
        assertEquals("red", text(red.receive(5000)));
        assertNull(green.receive(300));
        assertEquals("blue", text(s.createConsumer(q).receive(5000)));
    }

    @Test(timeout = 30000)
    public void aDurableNameInUseCannotBeUnsubscribed() throws Exception {
        Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer subscriber = s.createDurableSubscriber(s.createTopic("rt1"), "inuse");
        try {
            s.unsubscribe("inuse");
            fail("unsubscribed a durable subscription in use");
        } catch (JMSException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("in use") >= 0);
        }
        subscriber.close();
        s.unsubscribe("inuse");
    }

    @Test(timeout = 30000)
    public void aDurableSubscriptionKeepsWhatIsPublishedWhileItsSubscriberIsAway() throws Exception {
        Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("rt2");
        s.createDurableSubscriber(topic, "away").close();
        s.createProducer(topic).send(s.createTextMessage("while away"));
        connection.close();

        connection = connection("rules");
        s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer subscriber = s.createDurableSubscriber(topic, "away");
        assertEquals("while away", text(subscriber.receive(5000)));
        subscriber.close();
    }

    @Test(timeout = 30000)
    public void aPreparedXABranchRolledBackSendsNothingAndGivesItsReceiptBack() throws Exception {
        Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("rq4");
        s.createProducer(q).send(s.createTextMessage("in"));
        XAConnectionFactory factory = new XAConnectionFactory();
        factory.setProperty("tmqiAddressList", "tlq://127.0.0.1:" + server.port());
        XAConnection xc = factory.createXAConnection();
        try {
            xc.start();
            XASession xs = xc.createXASession();
            XAResource resource = xs.getXAResource();
            MessageConsumer consumer = xs.getSession().createConsumer(q);
            JMQXid xid = new JMQXid(1, new byte[] {1}, new byte[] {2});
            resource.start(xid, XAResource.TMNOFLAGS);
            assertEquals("in", text(consumer.receive(5000)));
            xs.getSession().createProducer(q).send(xs.getSession().createTextMessage("out"));
            resource.end(xid, XAResource.TMSUCCESS);
            consumer.close();
            assertEquals(XAResource.XA_OK, resource.prepare(xid));
            resource.rollback(xid);
        } finally {
            xc.close();
        }
        MessageConsumer consumer = s.createConsumer(q);
        assertEquals("in/again", text(consumer.receive(5000)));
        assertNull(consumer.receive(300));
    }
}
