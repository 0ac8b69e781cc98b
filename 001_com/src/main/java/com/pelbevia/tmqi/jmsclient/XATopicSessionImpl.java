/*
 * Provides an XA session that serves only topics. Both constructors hand their arguments straight
 * to XASessionImpl, and getTopicSession returns this same object. Each queue-specific method that
 * TopicSession requires fails at once with a javax.jms.IllegalStateException carrying code C4071
 * and the method's name, so no queue, temporary queue or browser is ever created here.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.ra.ManagedConnectionIF;
import com.pelbevia.tmqi.AdministeredObject;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;

public class XATopicSessionImpl extends XASessionImpl
		implements TopicSession, XATopicSession {

	/**
	 * Constructor for session on non-managed connection
	 */
	public XATopicSessionImpl(
			ConnectionImpl con,
			boolean ltx,
			int ack)
		throws JMSException {
		// Non-managed path: the connection, transacted flag and acknowledge mode go to the
		// superclass unchanged, with no managed connection.
		super(con, ltx, ack);
	}
	
	/**
	 * Constructor for session on managed connection
	 */
	public XATopicSessionImpl(
			ConnectionImpl con,
			boolean ltx,
			int ack,
			ManagedConnectionIF mc)
		throws JMSException {
		// Managed path: the same three values plus mc are passed to the superclass unchanged.
		super(con, ltx, ack, mc);
	}
    
    public TopicSession getTopicSession() throws JMSException {
        // The cast cannot fail because the class itself implements TopicSession, so callers get
        // this session and not a new one.
        return (TopicSession)this;
    }
    
    // ======================================================================
    // TopicSession methods (Destination-specific methods perhaps
    //                       shouldn't be here, but they are required by the
    //                       TopicSession interface)
    // ======================================================================

    public Queue createQueue(String queueName) throws JMSException {
        // The text comes from AdministeredObject.cr with the method name as its argument, and the
        // same code is also set as the exception's error code.
        throw new javax.jms.IllegalStateException(
                AdministeredObject.cr.getKString(
                    "C4071",
                    "createQueue"),
                "C4071");
    }
    
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new javax.jms.IllegalStateException(
                AdministeredObject.cr.getKString(
                    "C4071",
                    "createTemporaryQueue"),
                "C4071");
    }
        
    public QueueBrowser createBrowser(Queue q) 
            throws JMSException {
        throw new javax.jms.IllegalStateException(
                AdministeredObject.cr.getKString(
                    "C4071",
                    "createBrowser"),
                "C4071");
    }

    /**
     * The selector is never read, and both browser overloads fail in the same way.
     */
    public QueueBrowser createBrowser(Queue q, String messageSelector) 
            throws JMSException {
        throw new javax.jms.IllegalStateException(
                AdministeredObject.cr.getKString(
                    "C4071",
                    "createBrowser"),
                "C4071");
    }

}
