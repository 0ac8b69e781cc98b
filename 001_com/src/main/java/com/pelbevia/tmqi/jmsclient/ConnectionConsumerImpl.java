package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.ReadOnlyPacket;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/**
 * A connection consumer (javax.jms.ConnectionConsumer, for application servers): each message it
 * gets goes to a server session of the pool, whose session delivers it to its listener in run().
 * The server knows it within an internal session of its own, which reads its messages.
 */
public class ConnectionConsumerImpl extends Consumer implements ConnectionConsumer {

    static Logger logger = LoggerFactory.getLogger(ConnectionConsumerImpl.class);

    private ServerSessionPool sessionPool;

    /**
     * @param maxMessages the most messages given to a server session at a time; each gets one
     */
    public ConnectionConsumerImpl(ConnectionImpl connection, Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages, String durableName) throws JMSException {
        super(connection, null, destination, messageSelector, false);
        SessionImpl.toDestination(destination);
        this.sessionPool = sessionPool;
        this.durable = durableName != null;
        this.durableName = durableName;
        session = new SessionImpl(connection, false, Session.AUTO_ACKNOWLEDGE);
        try {
            addInterest();
        } catch (JMSException e) {
            session.close();
            throw e;
        }
        connection.addConnectionConsumer(this);
    }

    /** A message for this consumer, from the internal session's reader: handed to a server session. */
    void onPacket(ReadOnlyPacket pkt) throws JMSException {
        MessageImpl message = session.toMessage(this, pkt);
        ServerSession serverSession = sessionPool.getServerSession();
        Session target = serverSession.getSession();
        if (!(target instanceof SessionImpl)) {
            logger.error("server session {} does not hold a session of this client, message dropped", serverSession);
            return;
        }
        message.setSession((SessionImpl) target);
        ((SessionImpl) target).loadMessage(message);
        serverSession.start();
    }

    public ServerSessionPool getServerSessionPool() throws JMSException {
        if (isClosed) {
            String errorString = AdministeredObject.cr.getKString("C4061");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4061"));
        }
        return sessionPool;
    }

    public void close() throws JMSException {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        try {
            removeInterest();
        } finally {
            connection.removeConnectionConsumer(this);
            session.close();
        }
    }

    /** Closes the consumer on the client side only (the connection broke). */
    void closeLocally() {
        isClosed = true;
        connection.interestTable.removeInterest(this);
        connection.removeConnectionConsumer(this);
    }
}
