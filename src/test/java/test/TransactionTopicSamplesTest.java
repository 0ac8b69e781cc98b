package test;

import static com.pelbevia.testsupport.Programs.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.junit.Rule;
import org.junit.Test;

/**
 * J5-J9 over the remote route: the transaction, browse, topic and durable subscription samples, each run
 * from its main() against the stand-in; the JNDI samples in a JVM of their own with stubs/tlclient ahead
 * on the class path, as the README starts them (their local route is LocalRouteSamplesTest's).
 */
public class TransactionTopicSamplesTest {

    @Rule
    public StandIns server = StandIns.onSamplePorts();

    @Test(timeout = 120000)
    public void j5QueueTransactionsCommitAndTheRolledBackMessagesComeAgain() throws Exception {
        String out = Programs.run(MultiMessageMultiQueueTx.class);
        assertTrue(out, out.contains("total time:") && !out.contains("Exception"));
        assertEquals(0, server.waiting("lq1") + server.waiting("lq2"));

        out = Programs.run(MultiQueueMessageRollBack.class);
        assertFalse(out, out.contains("Exception"));
        assertEquals(out, 8, count(out, "RollbakRead Message"));
        assertEquals(out, 8, count(out, ":Hello\n"));
        assertEquals(out, 8, count(out, ":world\n"));
        assertEquals(0, server.waiting("lq1") + server.waiting("lq2"));

        // each thread commits its receipt before its session closes: nothing waits again
        out = Programs.runInProcess("stubs/tlclient", HelloWorldQueueThread.class);
        assertEquals(out, 2, count(out, "Read Message: Hello World"));
        assertEquals(out, 0, server.waiting("lq1"));
    }

    @Test(timeout = 60000)
    public void j6HelloMessageBrowsesWithoutConsuming() throws Exception {
        String out = Programs.runInProcess("stubs/tlclient", HelloMessage.class);
        assertEquals(out, 3, count(out, "Browse Message: \nText:\tworld123======"));
        assertEquals(3, server.waiting("lq1"));
    }

    @Test(timeout = 60000)
    public void j7SubscribersGetWhatIsPublishedOnTheirTopics() throws Exception {
        String out = Programs.run(HelloWorldTopicMessage.class) + Programs.run(MultiMessageTopic.class);
        assertEquals(out, "Read Message1111: testReceivedMessage\nRead Message0:testRollbackReceivedMessage\n", out);
        out = Programs.run(MultiTopicMessage.class);
        assertEquals(out, 25, count(out, ":testRollbackReceivedMessage\n"));
        assertEquals(out, 25, count(out, ":testmultopicMessage\n"));
    }

    @Test(timeout = 60000)
    public void j8TopicTransactionsDeliverAtCommitAndAgainAfterRollback() throws Exception {
        String out = Programs.run(MultiMessageTopicTx.class);
        assertEquals(out, 100, count(out, "Read Message"));
        out = Programs.run(MultiMessageTopicRollback.class);
        assertEquals(out, 100, count(out, "Read Message"));
        assertEquals(out, 100, count(out, "Read Rollback Message"));
    }

    @Test(timeout = 60000)
    public void j9DurableTopicTestUnsubscribesTheSubscriptionItTakesUp() throws Exception {
        // the subscription is there already, with a message kept while its subscriber is away
        TopicConnection c = new com.pelbevia.tmqi.TopicConnectionFactory().createTopicConnection();
        try {
            c.setClientID("tlqclient");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = s.createTopic("topic1");
            s.createDurableSubscriber(topic, "durablename").close();
            s.createPublisher(topic).publish(s.createTextMessage("kept"));
            c.close();

            // it prints nothing; a failure of it is a stack trace on System.err
            String out = Programs.runAndJoin(DurableTopicTest.class);
            assertEquals("", out);

            c = new com.pelbevia.tmqi.TopicConnectionFactory().createTopicConnection();
            c.setClientID("tlqclient");
            s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                s.unsubscribe("durablename");
                fail("the subscription outlived the sample");
            } catch (JMSException e) {
                // the server's refusal as checkReplyType passes it on: no subclass, no error code of the client's
                assertEquals(e.toString(), com.pelbevia.jms.JMSException.class, e.getClass());
                assertNull(e.toString(), e.getErrorCode());
            }
        } finally {
            c.close();
        }
    }
}
