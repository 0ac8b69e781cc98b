package com.pelbevia.tmqi.pool;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A session lent by a {@link ConnectionPool}: works on the pooled session until closed; closing it
 * closes the producers, consumers and browsers made through it, rolls back a transacted session
 * and gives the session back to the pool.
 */
class PooledSession implements QueueSession, TopicSession {

    static Logger logger = LoggerFactory.getLogger(PooledSession.class);

    private final Object key;
    private final SessionPool sessionPool;
    private Session session;
    /** producers, consumers and browsers made through this session */
    private final List children = new ArrayList();
    private PooledConnection owner;

    PooledSession(Object key, Session session, SessionPool sessionPool) {
        this.key = key;
        this.session = session;
        this.sessionPool = sessionPool;
    }

    void setOwner(PooledConnection owner) {
        this.owner = owner;
    }

    private synchronized Session getSession() throws JMSException {
        if (session == null) {
            String errorString = AdministeredObject.cr.getKString("C4059");
            throw new IllegalStateException(errorString, "C4059");
        }
        return session;
    }

    private synchronized Object add(Object child) {
        children.add(child);
        return child;
    }

    public void close() throws JMSException {
        Session s;
        List made;
        synchronized (this) {
            if (session == null) {
                return;
            }
            s = session;
            session = null;
            made = new ArrayList(children);
            children.clear();
        }
        if (owner != null) {
            owner.sessionClosed(this);
        }
        try {
            for (int i = 0; i < made.size(); i++) {
                Object child = made.get(i);
                if (child instanceof MessageProducer) {
                    ((MessageProducer) child).close();
                } else if (child instanceof MessageConsumer) {
                    ((MessageConsumer) child).close();
                } else {
                    ((QueueBrowser) child).close();
                }
            }
            if (s.getTransacted()) {
                s.rollback();
            }
            if (s.getMessageListener() != null) {
                s.setMessageListener(null);
            }
        } catch (JMSException e) {
            logger.debug("a pooled session could not be cleaned, it is dropped", e);
            invalidate(s);
            return;
        }
        try {
            sessionPool.returnObject(key, s);
        } catch (Exception e) {
            invalidate(s);
        }
    }

    private void invalidate(Session s) {
        try {
            sessionPool.invalidateObject(key, s);
        } catch (Exception e) {
            logger.debug("closing a dropped pooled session failed", e);
        }
    }

    // ---- Session

    public BytesMessage createBytesMessage() throws JMSException {
        return getSession().createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException {
        return getSession().createMapMessage();
    }

    public Message createMessage() throws JMSException {
        return getSession().createMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return getSession().createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        return getSession().createObjectMessage(object);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        return getSession().createStreamMessage();
    }

    public TextMessage createTextMessage() throws JMSException {
        return getSession().createTextMessage();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        return getSession().createTextMessage(text);
    }

    public boolean getTransacted() throws JMSException {
        return getSession().getTransacted();
    }

    public int getAcknowledgeMode() throws JMSException {
        return getSession().getAcknowledgeMode();
    }

    public void commit() throws JMSException {
        getSession().commit();
    }

    public void rollback() throws JMSException {
        getSession().rollback();
    }

    public void recover() throws JMSException {
        getSession().recover();
    }

    public MessageListener getMessageListener() throws JMSException {
        return getSession().getMessageListener();
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        getSession().setMessageListener(listener);
    }

    public void run() {
        Session s;
        synchronized (this) {
            s = session;
        }
        if (s != null) {
            s.run();
        }
    }

    public MessageProducer createProducer(Destination destination) throws JMSException {
        return (MessageProducer) add(getSession().createProducer(destination));
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return (MessageConsumer) add(getSession().createConsumer(destination));
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        return (MessageConsumer) add(getSession().createConsumer(destination, messageSelector));
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
            throws JMSException {
        return (MessageConsumer) add(getSession().createConsumer(destination, messageSelector, noLocal));
    }

    public Queue createQueue(String queueName) throws JMSException {
        return getSession().createQueue(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        return getSession().createTopic(topicName);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return (TopicSubscriber) add(getSession().createDurableSubscriber(topic, name));
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
            throws JMSException {
        return (TopicSubscriber) add(getSession().createDurableSubscriber(topic, name, messageSelector, noLocal));
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return (QueueBrowser) add(getSession().createBrowser(queue));
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        return (QueueBrowser) add(getSession().createBrowser(queue, messageSelector));
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return getSession().createTemporaryQueue();
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return getSession().createTemporaryTopic();
    }

    public void unsubscribe(String name) throws JMSException {
        getSession().unsubscribe(name);
    }

    // ---- QueueSession

    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        return (QueueReceiver) add(((QueueSession) getSession()).createReceiver(queue));
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
        return (QueueReceiver) add(((QueueSession) getSession()).createReceiver(queue, messageSelector));
    }

    public QueueSender createSender(Queue queue) throws JMSException {
        return (QueueSender) add(((QueueSession) getSession()).createSender(queue));
    }

    // ---- TopicSession

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        return (TopicSubscriber) add(((TopicSession) getSession()).createSubscriber(topic));
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
            throws JMSException {
        return (TopicSubscriber) add(((TopicSession) getSession()).createSubscriber(topic, messageSelector, noLocal));
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        return (TopicPublisher) add(((TopicSession) getSession()).createPublisher(topic));
    }
}
