package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * The client side of message flow control. The server stops sending to a consumer when the consumer
 * has its prefetch limit (tmqiConsumerFlowLimit) of messages and marks the last one; the read channel
 * then asks for a resume, and this thread sends it once the consumer's messages not yet taken by the
 * application are down to the threshold (tmqiConsumerFlowThreshold, percent of the limit). A paused
 * connection is resumed at once, for as many messages as came in since its last resume.
 */
public class FlowControl implements Runnable {

    static Logger logger = LoggerFactory.getLogger(FlowControl.class);

    protected static final String iFlowControl = "iFlowControl-";

    private ConnectionImpl connection;
    private Hashtable consumerFlows = new Hashtable();
    private Vector resumeDue = new Vector();
    private boolean connectionResumeDue = false;
    private int receivedSinceResume = 0;
    private boolean isClosed = false;
    private Thread flowControlThread = null;

    /** The counters of one consumer. */
    private static class ConsumerFlow {
        int undelivered = 0;
        boolean resumeRequested = false;
    }

    public FlowControl(ConnectionImpl connection) {
        this.connection = connection;
    }

    public void start() {
        flowControlThread = new Thread(this);
        flowControlThread.setName(iFlowControl + connection.getLocalID());
        flowControlThread.setDaemon(connection.hasDaemonThreads());
        flowControlThread.start();
    }

    /** A message for the connection came in. */
    public synchronized void messageReceived() {
        receivedSinceResume++;
    }

    /** A message for the consumer came in. */
    public synchronized void messageReceived(Consumer consumer) {
        getFlow(consumer).undelivered++;
    }

    /** The application took (or the client dropped) a message of the consumer. */
    public synchronized void messageDelivered(Consumer consumer) {
        ConsumerFlow flow = getFlow(consumer);
        if (flow.undelivered > 0) {
            flow.undelivered--;
        }
        checkResume(consumer, flow);
    }

    /** The server paused the consumer's flow. */
    public synchronized void requestResume(Consumer consumer) {
        ConsumerFlow flow = getFlow(consumer);
        flow.resumeRequested = true;
        checkResume(consumer, flow);
    }

    /** The server paused the connection's flow. */
    public synchronized void requestConnectionFlowResume() {
        connectionResumeDue = true;
        notifyAll();
    }

    public synchronized void addConsumerFlowControl(Consumer consumer) {
        getFlow(consumer);
    }

    public synchronized void removeConsumerFlowControl(Consumer consumer) {
        consumerFlows.remove(consumer);
        resumeDue.remove(consumer);
    }

    public synchronized void close() {
        isClosed = true;
        notifyAll();
    }

    private ConsumerFlow getFlow(Consumer consumer) {
        ConsumerFlow flow = (ConsumerFlow) consumerFlows.get(consumer);
        if (flow == null) {
            flow = new ConsumerFlow();
            consumerFlows.put(consumer, flow);
        }
        return flow;
    }

    private void checkResume(Consumer consumer, ConsumerFlow flow) {
        int limit = consumer.getPrefetchMaxMsgCount();
        int threshold = limit * consumer.getPrefetchThresholdPercent() / 100;
        if (flow.resumeRequested && (limit <= 0 || flow.undelivered <= threshold)) {
            flow.resumeRequested = false;
            if (!resumeDue.contains(consumer)) {
                resumeDue.add(consumer);
            }
            notifyAll();
        }
    }

    public void run() {
        while (true) {
            Consumer consumer = null;
            int resumeConnection = -1;
            synchronized (this) {
                while (!isClosed && resumeDue.isEmpty() && !connectionResumeDue) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (isClosed) {
                    return;
                }
                if (connectionResumeDue) {
                    connectionResumeDue = false;
                    resumeConnection = receivedSinceResume;
                    receivedSinceResume = 0;
                } else {
                    consumer = (Consumer) resumeDue.remove(0);
                }
            }
            try {
                if (resumeConnection >= 0) {
                    connection.getProtocolHandler().resumeFlow(resumeConnection);
                } else if (!consumer.isClosed) {
                    connection.getProtocolHandler().resumeConsumerFlow(consumer, consumer.getPrefetchMaxMsgCount());
                }
            } catch (JMSException e) {
                logger.warn("resume flow failed: " + e);
            }
        }
    }
}
