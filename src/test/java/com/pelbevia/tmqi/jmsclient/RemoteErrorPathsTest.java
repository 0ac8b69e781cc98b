package com.pelbevia.tmqi.jmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.Rule;
import org.junit.Test;

/**
 * The errors the client reports on the remote route, against a stand-in server on a free port.
 */
public class RemoteErrorPathsTest {

    @Rule
    public StandIns server = StandIns.onFreePort();

    @Test(timeout = 30000)
    public void aSendOnAClosedSessionIsRefused() throws Exception {
        Connection connection = StandIns.factory(server.port()).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("errq1"));
            Message late = session.createTextMessage("late");
            session.close();
            producer.send(late);
            fail("a closed session sent");
        } catch (IllegalStateException expected) {
        } finally {
            connection.close();
        }
    }

    @Test(timeout = 30000)
    public void aServerThatIsNotThereCannotBeConnectedAndLeavesNothingToClose() throws Exception {
        final List thrown = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getThrown() != null) {
                    thrown.add(record.getThrown());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(ExceptionHandler.class.getName());
        logger.addHandler(handler);
        try {
            StandIns.factory(StandIns.freePort()).createConnection();
            fail("connected to no server");
        } catch (JMSException expected) {
            assertEquals("C4003", expected.getErrorCode());
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(new ArrayList(), thrown);
    }
}
