package com.pelbevia.tmqi.jmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.testsupport.Doubles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.transaction.xa.XAResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The route, acknowledge-mode and transaction rules of connections and sessions, without a server:
 * the sessions run on a connection object made without its constructor (which connects), whose
 * protocol handler records the requests and numbers the transactions it starts.
 */
public class SessionRulesTest {

    private final List requests = new ArrayList();
    private long lastTransactionID = 0;
    private ConnectionImpl connection;
    private SessionImpl session;

    @Before
    public void setUp() throws Exception {
        connection = (ConnectionImpl) Doubles.withoutConstructor(ConnectionImpl.class);
        connection.protocolHandler = (ProtocolHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ProtocolHandler.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        requests.add(args == null ? name : name + Arrays.asList(args));
                        if (name.equals("startTransaction")) {
                            return new Long(++lastTransactionID);
                        }
                        Class type = method.getReturnType();
                        return type == boolean.class ? (Object) Boolean.FALSE
                                : type == int.class ? (Object) new Integer(0)
                                : type == long.class ? (Object) new Long(0) : null;
                    }
                });
        connection.readQTable = new ReadQTable();
        connection.interestTable = new InterestTable();
        connection.sessions = new Vector();
        connection.daemonThreads = true;
        connection.isStopped = true;
    }

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            session.close();
        }
    }

    @Test
    public void theAddressSchemeChoosesTheRoute() {
        assertEquals(InjectorUtil.PROTOCOL_TYPE_TLQ_LOCAL, ConnectionImpl.routeOf("tlqlocal://localhost/qcu1"));
        assertEquals(InjectorUtil.PROTOCOL_TYPE_TLQ_HTTP, ConnectionImpl.routeOf("http://host:8080/tunnel"));
        assertEquals(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE, ConnectionImpl.routeOf("tlq://127.0.0.1:10024"));
        assertEquals(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE, ConnectionImpl.routeOf(null));
    }

    @Test
    public void ackModeZeroIsAutoAndUnknownModesAreRefused() throws Exception {
        assertEquals(Session.AUTO_ACKNOWLEDGE, SessionImpl.checkAcknowledgeMode(0));
        assertEquals(Session.CLIENT_ACKNOWLEDGE, SessionImpl.checkAcknowledgeMode(Session.CLIENT_ACKNOWLEDGE));
        try {
            SessionImpl.checkAcknowledgeMode(5);
            fail("acknowledge mode 5 was accepted");
        } catch (JMSException e) {
            assertEquals("C4065", e.getErrorCode());
        }
    }

    @Test
    public void commitNeedsATransactedSession() throws Exception {
        session = new UnifiedSessionImpl(connection, false, Session.AUTO_ACKNOWLEDGE);
        try {
            session.commit();
            fail("commit on a non-transacted session");
        } catch (IllegalStateException e) {
            assertEquals("C4063", e.getErrorCode());
        }
        assertEquals(Arrays.asList(new Object[] {"createSession[" + session + "]"}), requests);
    }

    @Test
    public void recoverNeedsANonTransactedSession() throws Exception {
        session = new UnifiedSessionImpl(connection, true, Session.AUTO_ACKNOWLEDGE);
        try {
            session.recover();
            fail("recover on a transacted session");
        } catch (IllegalStateException e) {
            assertEquals("C4064", e.getErrorCode());
        }
    }

    @Test
    public void commitEndsTheTransactionAndStartsTheNext() throws Exception {
        session = new UnifiedSessionImpl(connection, true, Session.AUTO_ACKNOWLEDGE);
        assertEquals(Session.SESSION_TRANSACTED, session.getAcknowledgeMode());
        assertEquals(1, session.getTransaction().getTransactionID());
        requests.clear();
        session.commit();
        assertEquals(Arrays.asList(new Object[] {"commit[1, " + XAResource.TMONEPHASE + ", null]",
            "startTransaction[-1, -1, null, -1]"}), requests);
        assertEquals(2, session.getTransaction().getTransactionID());
    }

    @Test
    public void rollbackStopsTheSessionUndoesTheTransactionAndStartsTheNext() throws Exception {
        session = new UnifiedSessionImpl(connection, true, Session.AUTO_ACKNOWLEDGE);
        requests.clear();
        session.rollback();
        assertEquals(Arrays.asList(new Object[] {"rollbackStart[" + session + "]", "rollbackSession[" + session + "]",
            "rollback[1, null, true]", "startTransaction[-1, -1, null, -1]", "rollbackEnd[1]"}), requests);
        assertEquals(2, session.getTransaction().getTransactionID());
    }

    @Test
    public void closingATransactedSessionRollsBackAndReleasesItsTransaction() throws Exception {
        session = new UnifiedSessionImpl(connection, true, Session.AUTO_ACKNOWLEDGE);
        Transaction transaction = session.getTransaction();
        requests.clear();
        session.close();
        assertEquals(Arrays.asList(new Object[] {"rollback[1, null, true]", "checkout[" + transaction + "]",
            "deleteSession[" + session + "]"}), requests);
        assertTrue(connection.sessions.isEmpty());
        try {
            session.createTextMessage();
            fail("a closed session made a message");
        } catch (IllegalStateException e) {
            assertEquals("C4059", e.getErrorCode());
        }
    }

    @Test
    public void anXASessionLeavesCommitToTheTransactionManager() throws Exception {
        session = new XASessionImpl(connection, true, Session.SESSION_TRANSACTED);
        assertTrue(session.getTransacted());
        try {
            session.commit();
            fail("commit on an XA session");
        } catch (TransactionInProgressException e) {
            assertEquals("C4067", e.getErrorCode());
        }
    }
}
