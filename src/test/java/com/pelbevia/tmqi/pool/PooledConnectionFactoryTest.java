package com.pelbevia.tmqi.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.ConnectionFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * PooledConnectionFactory: shared connections, reused sessions, their limits and timeouts.
 */
public class PooledConnectionFactoryTest {

    /** Real connections made by the factory under test, and the sessions and closes done on them. */
    private final List made = new ArrayList();
    private final List sessionsMade = new ArrayList();
    private final List closed = new ArrayList();

    private final ConnectionFactory recording = new ConnectionFactory() {
        public Connection createConnection(String user, String password) {
            Connection c = (Connection) proxy(Connection.class);
            made.add(c);
            return c;
        }
    };

    private Object proxy(Class type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] args) {
                if (m.getName().equals("equals")) {
                    return Boolean.valueOf(self == args[0]);
                } else if (m.getName().equals("hashCode")) {
                    return new Integer(System.identityHashCode(self));
                } else if (m.getName().equals("createSession")) {
                    Object s = proxy(Session.class);
                    sessionsMade.add(s);
                    return s;
                } else if (m.getName().equals("close")) {
                    closed.add(self);
                } else if (m.getName().equals("getTransacted")) {
                    return Boolean.FALSE;
                }
                return null;
            }
        });
    }

    private PooledConnectionFactory pool(int maxSessions, boolean block, int idleTimeout, long expiryTimeout) {
        PooledConnectionFactory f = new PooledConnectionFactory(recording);
        f.setMaxConnections(1);
        f.setMaxSessions(maxSessions);
        f.setBlockIfSessionPoolIsFull(block);
        f.setIdleTimeout(idleTimeout);
        f.setExpiryTimeout(expiryTimeout);
        return f;
    }

    @Test(timeout = 30000)
    public void jndiPooledFactoryHandsOutTheFirstConnectionAgain() throws Exception {
        int port = StandIns.freePort();
        StandInServer server = StandIns.start(port);
        try {
            Properties env = new Properties();
            env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
            env.setProperty(Context.PROVIDER_URL, "tlq://127.0.0.1:" + port);
            Context ctx = new InitialContext(env);
            QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("PooledQueueConnectionFactory");
            Queue queue = (Queue) ctx.lookup("jndiq1");

            QueueConnection first = factory.createQueueConnection();
            first.setClientID("pooled-1");
            QueueSession session = first.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage("left by the first user"));
            first.close();

            QueueConnection second = factory.createQueueConnection();
            try {
                assertEquals("pooled-1", second.getClientID());
                second.start();
                session = second.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                TextMessage received = (TextMessage) session.createReceiver(queue).receive(10000);
                assertEquals("left by the first user", received.getText());
            } finally {
                second.close();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void closedSessionIsLentAgainAndAFullPoolRefuses() throws Exception {
        Connection c = pool(1, false, 0, 0).createConnection();
        c.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
        Session transacted = c.createSession(true, Session.SESSION_TRANSACTED);
        try {
            // the idle auto-acknowledge session would be a second one lent out
            c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            fail("a second session was lent beyond maxSessions");
        } catch (JMSException e) {
            assertEquals("C4140", e.getErrorCode());
        }
        transacted.close();
        c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertEquals(2, sessionsMade.size());
    }

    @Test
    public void fullPoolMakesTheBorrowerWaitForAReturnedSession() throws Exception {
        Connection c = pool(1, true, 0, 0).createConnection();
        final Session held = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                    held.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        long start = System.currentTimeMillis();
        c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertTrue(System.currentTimeMillis() - start >= 150);
        assertEquals(1, sessionsMade.size());
    }

    @Test
    public void idleConnectionIsClosedAndReplaced() throws Exception {
        PooledConnectionFactory f = pool(10, true, 50, 0);
        f.createConnection().close();
        Thread.sleep(100);
        f.createConnection();
        assertEquals(2, made.size());
        assertTrue(closed.contains(made.get(0)));
    }

    @Test
    public void expiredConnectionIsNotHandedOutAndClosesWithItsLastUser() throws Exception {
        PooledConnectionFactory f = pool(10, true, 0, 50);
        Connection user = f.createConnection();
        Thread.sleep(100);
        Connection next = f.createConnection();
        assertEquals(2, made.size());
        assertTrue(!closed.contains(made.get(0)));
        user.close();
        assertTrue(closed.contains(made.get(0)));
        next.close();
    }
}
