package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Iterator;

import javax.jms.JMSException;

/**
 * Brings a broken connection back (tmqiReconnect): init() reopens the transport on the read
 * channel's thread, then start() says hello again and restores, on its own thread, the sessions,
 * producers, consumers and the started state, while the read channel reads the new transport.
 * Writers wait (ConnectionImpl.checkReconnecting) until it is done.
 */
public class ConnectionRecover implements Runnable {

    static Logger logger = LoggerFactory.getLogger(ConnectionRecover.class);

    public static final int RECOVER_INACTIVE = 0;
    public static final int RECOVER_TRANSPORT_CONNECTED = 2;
    public static final int RECOVER_IN_PROCESS = 3;
    /** The recovery failed and the connection is closed: no later recovery. */
    public static final int RECOVER_ABORTED = 7;

    protected static final String iConnectionRecover = "iConnectionRecover-";

    private ConnectionImpl connection;
    private int recoverState = RECOVER_INACTIVE;

    public ConnectionRecover(ConnectionImpl connection) {
        this.connection = connection;
    }

    public synchronized int getRecoverState() {
        return recoverState;
    }

    private synchronized void setRecoverState(int state) {
        recoverState = state;
        notifyAll();
    }

    /** Waits until the last recovery has ended. */
    public synchronized void waitUntilInactive() {
        while (recoverState != RECOVER_INACTIVE && recoverState != RECOVER_ABORTED) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Reopens the transport. */
    public void init() throws JMSException {
        connection.openProtocolHandler(true);
        setRecoverState(RECOVER_TRANSPORT_CONNECTED);
    }

    /** Restores the connection's state on a thread of its own. */
    public void start() {
        Thread thread = new Thread(this);
        thread.setName(iConnectionRecover + connection.getLocalID());
        thread.setDaemon(connection.hasDaemonThreads());
        connection.getProtocolHandler().setRecoverThread(thread);
        thread.start();
    }

    public void run() {
        setRecoverState(RECOVER_IN_PROCESS);
        ProtocolHandler protocolHandler = connection.getProtocolHandler();
        try {
            protocolHandler.hello(connection.userName, connection.password, connection.connectionID);
            if (connection.clientID != null) {
                protocolHandler.resetClientID();
            }
            Iterator it = connection.getSessions().iterator();
            while (it.hasNext()) {
                ((SessionImpl) it.next()).recreate();
            }
            if (!connection.isStopped()) {
                protocolHandler.start();
            }
            logger.info("connection {} recovered", connection);
            setRecoverState(RECOVER_INACTIVE);
            connection.setReconnecting(false);
        } catch (JMSException e) {
            logger.warn("recover connection " + connection + " failed: " + e, e);
            setRecoverState(RECOVER_ABORTED);
            connection.exitConnection();
            connection.readChannel.closeIOAndNotify();
            connection.triggerConnectionExitEvent(e);
        } finally {
            protocolHandler.setRecoverThread(null);
        }
    }
}
