package com.pelbevia.tmqi.jmsclient;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.XASession;

/**
 * One member link of a cluster producer (ClusterMessageProducerImpl): the connection, session and
 * producer to one remote address, with its send weight and state. When a send on it fails the producer
 * closes it (back to INIT), and the producer's reconnect thread builds it again.
 */
public class ClusterSender {

    public final static int INIT = 0;

    private Connection conn;
    private Session sess;
    private MessageProducer producer;
    private int status = INIT;

    private int weight = 1;    // weight of the link (1 after connecting)
    private int curWeight = 0; // sends made in the current round

    private boolean xaTransactionFlag = false;
    private ClusterXAResourceImpl clusterXAResource = null;
    private boolean localXaTransactionFlag = false;
    private ClusterLocalXAResourceManager localXaManager = null;

    /** @param id the key of this sender in the producer's senders map */
    public ClusterSender(int id) {
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public void setSess(Session sess) {
        this.sess = sess;
    }

    public MessageProducer getProducer() {
        return producer;
    }

    public void setProducer(MessageProducer producer) {
        this.producer = producer;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getCurWeight() {
        return curWeight;
    }

    public void setCurWeight(int curWeight) {
        this.curWeight = curWeight;
    }

    public void resetCurWeight() {
        this.curWeight = 0;
    }

    public void incrCurWeight() {
        this.curWeight++;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        if (producer != null) {
            producer.setDeliveryMode(deliveryMode);
        }
    }

    public void setPriority(int priority) throws JMSException {
        if (producer != null) {
            producer.setPriority(priority);
        }
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        if (producer != null) {
            producer.setTimeToLive(timeToLive);
        }
    }

    public void setClusterXAResource(ClusterXAResourceImpl clusterXAResource) {
        this.clusterXAResource = clusterXAResource;
        xaTransactionFlag = true;
    }

    public void setLocalXAResource(ClusterLocalXAResourceManager manager) {
        localXaManager = manager;
        localXaTransactionFlag = true;
    }

    /** Closes the link (producer, XA enlistment, session, connection) and goes back to INIT. */
    public synchronized void close() {
        if (producer != null) {
            try {
                producer.close();
            } catch (Exception e) {
            }
        }
        if (xaTransactionFlag && clusterXAResource != null && sess != null) {
            try {
                clusterXAResource.removeXAResource(((XASession) sess).getXAResource());
            } catch (Exception e) {
            }
        }
        if (localXaTransactionFlag && localXaManager != null && sess != null) {
            try {
                localXaManager.removeXAResource(((XASession) sess).getXAResource());
            } catch (Exception e) {
            }
        }
        if (sess != null) {
            try {
                sess.close();
            } catch (Exception e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
        producer = null;
        xaTransactionFlag = false;
        clusterXAResource = null;
        localXaTransactionFlag = false;
        localXaManager = null;
        sess = null;
        conn = null;
        status = INIT;
    }
}
