package com.pelbevia.tmqi.jmscluster_v2;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * The topic publisher of a cluster session: a cluster producer (ClusProducer) whose member producers are
 * topic publishers of the member topic sessions.
 */
public class ClusTopicPublisher extends ClusProducer implements TopicPublisher {

    public ClusTopicPublisher(ClusSession clusSession, Topic topic) {
        super(clusSession, topic);
    }

    /**
     * Makes the member publisher on the member session of connectionKey, or on every member session
     * when connectionKey is null.
     */
    public void createPublisherMember(String connectionKey, Topic topic) throws JMSException {
        if (topic != null) {
            destination = topic;
        }
        createProducerMember(connectionKey);
    }

    protected MessageProducer createMemberProducer(Session session) throws JMSException {
        return ((TopicSession) session).createPublisher((Topic) destination);
    }

    public Topic getTopic() throws JMSException {
        return (Topic) destination;
    }

    public void publish(Message message) throws JMSException {
        send(message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException {
        send((Destination) topic, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        send((Destination) topic, message, deliveryMode, priority, timeToLive);
    }
}
