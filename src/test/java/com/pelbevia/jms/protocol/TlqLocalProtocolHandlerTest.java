package com.pelbevia.jms.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.jms.InvalidDestinationException;
import com.pelbevia.jms.ResourceAllocationException;
import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

import org.junit.Rule;
import org.junit.Test;

/**
 * The error paths of the local route's protocol handler, against the native-kernel stand-in and a
 * stand-in server in this JVM.
 */
public class TlqLocalProtocolHandlerTest {

    @Rule
    public StandIns server = StandIns.forLocalRoute();

    @Test(timeout = 30000)
    public void connectionFailsWhenTheKernelCannotBeReached() throws Exception {
        System.setProperty("stubs.kernel.port", String.valueOf(StandIns.freePort()));
        try {
            StandIns.jndiFactory().createConnection();
            fail("connected without a kernel");
        } catch (JMSException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("cannot be reached") >= 0);
        }
    }

    @Test(timeout = 30000)
    public void unsubscribingAnUnknownSubscriptionIsNotFound() throws Exception {
        Connection c = StandIns.jndiFactory().createConnection();
        try {
            c.setClientID("client-404");
            c.createSession(false, Session.AUTO_ACKNOWLEDGE).unsubscribe("none");
            fail("unsubscribed an unknown subscription");
        } catch (InvalidDestinationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("none") >= 0);
        } finally {
            c.close();
        }
    }

    @Test(timeout = 30000)
    public void aDurableSubscriptionInUseIsAConflict() throws Exception {
        Connection c = StandIns.jndiFactory().createConnection();
        try {
            c.setClientID("client-409");
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = s.createTopic("t409");
            s.createDurableSubscriber(topic, "d");
            try {
                s.createDurableSubscriber(topic, "d");
                fail("second subscriber of a durable subscription");
            } catch (ResourceAllocationException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf("t409") >= 0);
            }
        } finally {
            c.close();
        }
    }

    @Test(timeout = 30000)
    public void goodbyeEndsBothReadChannels() throws Exception {
        ConnectionImpl c = (ConnectionImpl) StandIns.jndiFactory().createConnection();
        List names = Arrays.asList(new String[] {"iReadMessageChannel-" + c.getLocalID(),
                "iReadAckChannel-" + c.getLocalID()});
        List readers = new ArrayList();
        for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
            Thread t = (Thread) it.next();
            if (names.contains(t.getName()) && t.isAlive()) {
                readers.add(t);
            }
        }
        assertEquals(readers.toString(), 2, readers.size());
        c.close();
        for (Iterator it = readers.iterator(); it.hasNext();) {
            Thread t = (Thread) it.next();
            t.join(5000);
            assertFalse(t.getName(), t.isAlive());
        }
    }
}
