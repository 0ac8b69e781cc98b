package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelbevia.jms.protocol.MonitorImpl;
import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.ConnectionFactory;

import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.Rule;
import org.junit.Test;

/**
 * J16: the monitor over the remote route. After a producer and a consumer (a session each, one
 * connection) have passed messages, each public MonitorImpl call asks a stand-in started here; what comes
 * back is printed and checked against what the server counted: connections and sessions, producers and
 * consumers, messages and bytes.
 */
public class MonitorJobTest {

    private static final int MESSAGES = 20;
    private static final int BODY = 1000;

    @Rule
    public StandIns server = StandIns.onFreePort();

    @Test(timeout = 60000)
    public void eachMonitorCallAnswersWithTheServersCounts() throws Exception {
        ConnectionFactory factory = StandIns.factory(server.port());
        Connection busy = factory.createConnection();
        MonitorImpl monitor = null;
        try {
            Session sending = busy.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Session receiving = busy.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = sending.createQueue("monitorq");
            MessageProducer producer = sending.createProducer(queue);
            MessageConsumer consumer = receiving.createConsumer(queue);
            busy.start();
            for (int i = 0; i < MESSAGES; i++) {
                BytesMessage m = sending.createBytesMessage();
                m.writeBytes(new byte[BODY]);
                producer.send(m);
                assertNotNull(consumer.receive(5000));
            }

            monitor = new MonitorImpl(factory);
            Properties broker = print("lookBrokerInfo", monitor.lookBrokerInfo());
            // the busy connection with its two sessions and the monitor's connection
            assertEquals(2, value(broker, "AL"));
            assertEquals(Short.MAX_VALUE - 2, value(broker, "FC"));
            assertEquals(Short.MAX_VALUE - 2, value(broker, "FS"));
            Properties connection = print("lookConnectionInfo", monitor.lookConnectionInfo(busy));
            assertTrue(value(connection, "TI") > 0);
            assertTrue(value(connection, "SB") > (long) MESSAGES * BODY);
            assertTrue(value(connection, "RB") > (long) MESSAGES * BODY);
            Properties sendingSession = print("lookSessionInfo", monitor.lookSessionInfo(sending));
            assertEquals(MESSAGES, value(sendingSession, "SMC"));
            assertEquals(1, value(sendingSession, "PC"));
            assertEquals(0, value(sendingSession, "CC"));
            Properties receivingSession = print("lookSessionInfo", monitor.lookSessionInfo(receiving));
            assertEquals(MESSAGES, value(receivingSession, "RMC"));
            assertEquals(0, value(receivingSession, "PC"));
            assertEquals(1, value(receivingSession, "CC"));
            assertEquals(MESSAGES, value(print("lookProducerInfo", monitor.lookProducerInfo(producer)), "RC"));
            assertEquals(MESSAGES, value(print("lookConsumerInfo", monitor.lookConsumerInfo(consumer)), "SC"));
        } finally {
            if (monitor != null) {
                monitor.close();
            }
            busy.close();
        }
    }

    private static Properties print(String call, Properties p) {
        System.out.println(call + ": " + p);
        return p;
    }

    private static long value(Properties p, String key) {
        return ((Number) p.get(key)).longValue();
    }
}
