package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.Destination;

import java.util.Enumeration;
import java.util.Random;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;

/**
 * A temporary queue or topic. It lives on the server as long as the connection that made it (or
 * until deleted); only that connection creates it there. A message's reply-to names one by name
 * only, without its connection.
 */
public abstract class TemporaryDestination extends Destination {

    private static final Random random = new Random();
    private static long lastNumber = 0;

    /** The connection that made the destination, null for one known by name only. */
    protected ConnectionImpl connection = null;

    protected TemporaryDestination(String name) throws JMSException {
        super(name);
    }

    protected TemporaryDestination(ConnectionImpl connection, String prefix) throws JMSException {
        super(newName(prefix));
        this.connection = connection;
    }

    /** A name no other temporary destination has: prefix, time, a random part and a counter. */
    private static synchronized String newName(String prefix) {
        return prefix + "." + Long.toHexString(System.currentTimeMillis()) + "."
                + Integer.toHexString(random.nextInt() & 0x7fffffff) + "." + (++lastNumber);
    }

    public boolean isTemporary() {
        return true;
    }

    /** Whether the connection is to create dest on the server: only the connection that made it is. */
    public boolean checkSendCreateDest(Destination dest, ConnectionImpl connection) {
        return dest instanceof TemporaryDestination && ((TemporaryDestination) dest).connection == connection;
    }

    /** Creates the destination on the server, for the life of its connection. */
    void create() throws JMSException {
        connection.getProtocolHandler().createDestination(this);
        connection.addTemporaryDestination(this);
    }

    /** Deletes the destination from the server; not while a consumer of its connection uses it. */
    public void delete() throws JMSException {
        if (connection == null) {
            String errorString = AdministeredObject.cr.getKString("C4053", getName());
            throw new IllegalStateException(errorString, "C4053");
        }
        connection.checkConnectionState();
        Enumeration consumers = connection.interestTable.getAllConsumers();
        while (consumers.hasMoreElements()) {
            javax.jms.Destination used = ((Consumer) consumers.nextElement()).getDestination();
            if (used instanceof TemporaryDestination && ((TemporaryDestination) used).getName().equals(getName())) {
                String errorString = AdministeredObject.cr.getKString("C4051", getName());
                ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException(errorString, "C4051"));
            }
        }
        connection.getProtocolHandler().deleteDestination(this);
        connection.removeTemporaryDestination(this);
    }
}
