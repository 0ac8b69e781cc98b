package com.pelbevia.jms.protocol;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.ConnectionFactory;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.junit.Rule;
import org.junit.Test;

/**
 * The monitor asked about an object the server does not have: an error naming it, not an answer.
 */
public class MonitorImplTest {

    @Rule
    public StandIns server = StandIns.onFreePort();

    @Test(timeout = 30000)
    public void aConnectionThatIsGoneIsRefused() throws Exception {
        ConnectionFactory factory = StandIns.factory(server.port());
        MonitorImpl monitor = new MonitorImpl(factory);
        Connection gone = factory.createConnection();
        gone.close();
        try {
            monitor.lookConnectionInfo(gone);
            fail("the monitor answered for a closed connection");
        } catch (JMSException expected) {
            String id = ((ConnectionImpl) gone).connectionID;
            assertTrue(expected.getMessage(), expected.getMessage().contains("No object " + id + " "));
        } finally {
            monitor.close();
        }
    }
}
