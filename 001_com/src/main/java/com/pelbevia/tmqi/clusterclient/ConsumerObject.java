package com.pelbevia.tmqi.clusterclient;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * One consumer of a cluster queue on one member connection, with the session it was made in.
 */
public class ConsumerObject {

    private MessageConsumer consumer;
    private Session session;

    public ConsumerObject(MessageConsumer consumer, Session session) {
        this.consumer = consumer;
        this.session = session;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        consumer.setMessageListener(listener);
    }

    /** Closes the consumer and its session. */
    public void close() throws JMSException {
        try {
            consumer.close();
        } finally {
            session.close();
        }
    }
}
