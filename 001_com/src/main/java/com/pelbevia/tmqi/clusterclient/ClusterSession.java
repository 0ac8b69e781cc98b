package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.jmsclient.BytesMessageImpl;
import com.pelbevia.tmqi.jmsclient.MapMessageImpl;
import com.pelbevia.tmqi.jmsclient.MessageImpl;
import com.pelbevia.tmqi.jmsclient.ObjectMessageImpl;
import com.pelbevia.tmqi.jmsclient.StreamMessageImpl;
import com.pelbevia.tmqi.jmsclient.TextMessageImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * The JMS session of a cluster queue used as a connection factory (ClusterQueue, ClusterJMSConnecton):
 * its producers send through the cluster queue's producer, its consumers listen through the cluster
 * queue's consumer. Non-transacted; it offers only what a cluster queue does (no topics, browsers,
 * temporary destinations or durable subscriptions).
 */
public class ClusterSession implements Session {

    private ClusterJMSConnecton connection;
    private List producers = new ArrayList();
    private List consumers = new ArrayList();

    public ClusterSession(ClusterJMSConnecton connection) {
        this.connection = connection;
    }

    private ClusterQueueSupport support() {
        return connection.getClusterQueueSupport();
    }

    private static JMSException notOffered(String method) {
        String errorString = AdministeredObject.cr.getKString("C4071", method);
        return new JMSException(errorString, "C4071");
    }

    public BytesMessage createBytesMessage() throws JMSException {
        return new BytesMessageImpl(2);
    }

    public MapMessage createMapMessage() throws JMSException {
        return new MapMessageImpl(2);
    }

    public Message createMessage() throws JMSException {
        return new MessageImpl(2);
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return new ObjectMessageImpl(2);
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        ObjectMessage message = createObjectMessage();
        message.setObject(object);
        return message;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        return new StreamMessageImpl(2);
    }

    public TextMessage createTextMessage() throws JMSException {
        return new TextMessageImpl(2);
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        TextMessageImpl message = new TextMessageImpl(2);
        message.setText(text);
        return message;
    }

    public boolean getTransacted() throws JMSException {
        return false;
    }

    public int getAcknowledgeMode() throws JMSException {
        return Session.AUTO_ACKNOWLEDGE;
    }

    public void commit() throws JMSException {
        String errorString = AdministeredObject.cr.getKString("C4063", "commit");
        throw new javax.jms.IllegalStateException(errorString, "C4063");
    }

    public void rollback() throws JMSException {
        String errorString = AdministeredObject.cr.getKString("C4063", "rollback");
        throw new javax.jms.IllegalStateException(errorString, "C4063");
    }

    /** Closes the producers and consumers made by this session. */
    public void close() throws JMSException {
        List all = new ArrayList();
        synchronized (this) {
            all.addAll(producers);
            all.addAll(consumers);
            producers.clear();
            consumers.clear();
        }
        for (int i = 0; i < all.size(); i++) {
            Object o = all.get(i);
            if (o instanceof MessageProducer) {
                ((MessageProducer) o).close();
            } else {
                ((MessageConsumer) o).close();
            }
        }
    }

    public void recover() throws JMSException {
        throw notOffered("recover");
    }

    public MessageListener getMessageListener() throws JMSException {
        return null;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        throw notOffered("setMessageListener");
    }

    public void run() {
    }

    /** A producer sending to the cluster queue, whatever destination is given. */
    public MessageProducer createProducer(Destination destination) throws JMSException {
        MessageProducer producer = new ClusterJMSProdcuer(support().createClusterQueueProducer());
        synchronized (this) {
            producers.add(producer);
        }
        return producer;
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return createConsumer(destination, null);
    }

    /** A consumer of the cluster queue, whatever destination is given; it delivers to a listener only. */
    public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException {
        MessageConsumer consumer = new ClusterJMSConsumer(support().createClusterQueueConsumer(selector));
        synchronized (this) {
            consumers.add(consumer);
        }
        return consumer;
    }

    public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal)
            throws JMSException {
        return createConsumer(destination, selector);
    }

    public Queue createQueue(String queueName) throws JMSException {
        return new com.pelbevia.tmqi.Queue(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        throw notOffered("createTopic");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        throw notOffered("createDurableSubscriber");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal)
            throws JMSException {
        throw notOffered("createDurableSubscriber");
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw notOffered("createBrowser");
    }

    public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException {
        throw notOffered("createBrowser");
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw notOffered("createTemporaryQueue");
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        throw notOffered("createTemporaryTopic");
    }

    public void unsubscribe(String name) throws JMSException {
        throw notOffered("unsubscribe");
    }
}
