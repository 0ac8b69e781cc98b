package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.jms.protocol.MonitorImpl;
import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.ConnectionFactory;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * J16: the monitor over the remote route. While a producer and a consumer (a session each, one
 * connection) are busy, each public MonitorImpl call asks a stand-in started here; what comes back is
 * printed and checked against what the server counted: connections and sessions, producers and
 * consumers, messages and bytes. When they stop, the message counts match exactly.
 */
public class MonitorJobTest {

    private static final int BODY = 1000;

    @Test(timeout = 60000)
    public void eachMonitorCallAnswersWithTheServersCounts() throws Exception {
        int port = StandIns.freePort();
        StandInServer server = StandIns.start(port);
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setProperty("tmqiAddressList", "tlq://127.0.0.1:" + port);
            Connection busy = factory.createConnection();
            final Session sending = busy.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Session receiving = busy.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = sending.createQueue("monitorq");
            final MessageProducer producer = sending.createProducer(queue);
            final MessageConsumer consumer = receiving.createConsumer(queue);
            busy.start();
            final AtomicInteger sent = new AtomicInteger();
            final AtomicInteger received = new AtomicInteger();
            final AtomicBoolean stop = new AtomicBoolean();
            Thread producing = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (!stop.get()) {
                            BytesMessage m = sending.createBytesMessage();
                            m.writeBytes(new byte[BODY]);
                            producer.send(m);
                            sent.incrementAndGet();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            Thread consuming = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (!stop.get() || received.get() < sent.get()) {
                            if (consumer.receive(100) != null) {
                                received.incrementAndGet();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            producing.start();
            consuming.start();
            while (received.get() < 20) {
                Thread.sleep(10);
            }

            MonitorImpl monitor = new MonitorImpl(factory);
            Properties broker = print("lookBrokerInfo", monitor.lookBrokerInfo());
            // the busy connection with its two sessions and the monitor's connection
            assertEquals(2, value(broker, "AL"));
            assertEquals(Short.MAX_VALUE - 2, value(broker, "FC"));
            assertEquals(Short.MAX_VALUE - 2, value(broker, "FS"));

            int sentBefore = sent.get();
            int receivedBefore = received.get();
            Properties connection = print("lookConnectionInfo", monitor.lookConnectionInfo(busy));
            assertTrue(value(connection, "TI") > 0);
            assertTrue(value(connection, "SB") > (long) sentBefore * BODY);
            assertTrue(value(connection, "RB") > (long) receivedBefore * BODY);

            sentBefore = sent.get();
            Properties sendingSession = print("lookSessionInfo", monitor.lookSessionInfo(sending));
            assertBetween(sentBefore, sent.get() + 1, value(sendingSession, "SMC"));
            assertEquals(1, value(sendingSession, "PC"));
            assertEquals(0, value(sendingSession, "CC"));

            receivedBefore = received.get();
            Properties receivingSession = print("lookSessionInfo", monitor.lookSessionInfo(receiving));
            assertBetween(receivedBefore, sent.get() + 1, value(receivingSession, "RMC"));
            assertEquals(0, value(receivingSession, "PC"));
            assertEquals(1, value(receivingSession, "CC"));

            sentBefore = sent.get();
            Properties producerInfo = print("lookProducerInfo", monitor.lookProducerInfo(producer));
            assertBetween(sentBefore, sent.get() + 1, value(producerInfo, "RC"));

            receivedBefore = received.get();
            Properties consumerInfo = print("lookConsumerInfo", monitor.lookConsumerInfo(consumer));
            assertBetween(receivedBefore, sent.get() + 1, value(consumerInfo, "SC"));

            stop.set(true);
            producing.join();
            consuming.join();
            assertEquals(sent.get(), received.get());
            assertEquals(sent.get(), value(monitor.lookProducerInfo(producer), "RC"));
            assertEquals(sent.get(), value(monitor.lookSessionInfo(sending), "SMC"));
            assertEquals(sent.get(), value(monitor.lookConsumerInfo(consumer), "SC"));
            assertEquals(sent.get(), value(monitor.lookSessionInfo(receiving), "RMC"));
            monitor.close();
            busy.close();
        } finally {
            server.stop();
        }
    }

    private static Properties print(String call, Properties p) {
        System.out.println(call + ": " + p);
        return p;
    }

    private static long value(Properties p, String key) {
        return ((Number) p.get(key)).longValue();
    }

    private static void assertBetween(long low, long high, long value) {
        assertTrue(value + " not in " + low + ".." + high, low <= value && value <= high);
    }
}
