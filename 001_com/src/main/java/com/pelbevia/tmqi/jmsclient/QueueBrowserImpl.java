package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.tmqi.AdministeredObject;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * A queue browser (javax.jms.QueueBrowser): each enumeration is a browser consumer of the
 * connection's route (the HTTP route browses like the remote one).
 */
public class QueueBrowserImpl implements QueueBrowser {

    private SessionImpl session;
    private Queue queue;
    private String messageSelector;
    private Vector enumerations = new Vector();
    private volatile boolean isClosed = false;

    public QueueBrowserImpl(SessionImpl session, Queue queue, String messageSelector) throws JMSException {
        this.session = session;
        this.queue = queue;
        this.messageSelector = messageSelector;
        session.getConnection().getProtocolHandler().verifyDestination(queue, messageSelector, true);
        session.addBrowser(this);
    }

    SessionImpl getSession() {
        return session;
    }

    public Queue getQueue() throws JMSException {
        checkState();
        return queue;
    }

    public String getMessageSelector() throws JMSException {
        checkState();
        return messageSelector;
    }

    public Enumeration getEnumeration() throws JMSException {
        checkState();
        BrowserConsumer consumer = null;
        try {
            consumer = InjectorUtil.createBrowserConsumer(session.getConnection().getProtocolType(), this, queue,
                    messageSelector);
        } catch (RuntimeException e) {
            ExceptionHandler.handleException(e, "C4038", true);
        }
        enumerations.add(consumer);
        return consumer;
    }

    public void close() throws JMSException {
        isClosed = true;
        Iterator it = SessionImpl.copy(enumerations).iterator();
        while (it.hasNext()) {
            ((BrowserConsumer) it.next()).close();
        }
        enumerations.clear();
        session.removeBrowser(this);
    }

    private void checkState() throws JMSException {
        if (isClosed) {
            String errorString = AdministeredObject.cr.getKString("C4046");
            ExceptionHandler.throwJMSException(new IllegalStateException(errorString, "C4046"));
        }
        session.checkSessionState();
    }
}
