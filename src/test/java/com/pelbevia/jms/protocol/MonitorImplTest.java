package com.pelbevia.jms.protocol;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbevia.testsupport.StandIns;
import com.pelbevia.tmqi.ConnectionFactory;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * The monitor asked about an object the server does not have: an error naming it, not an answer.
 */
public class MonitorImplTest {

    @Test(timeout = 30000)
    public void aConnectionThatIsGoneIsRefused() throws Exception {
        int port = StandIns.freePort();
        StandInServer server = StandIns.start(port);
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setProperty("tmqiAddressList", "tlq://127.0.0.1:" + port);
            MonitorImpl monitor = new MonitorImpl(factory);
            Connection gone = factory.createConnection();
            gone.close();
            try {
                monitor.lookConnectionInfo(gone);
                fail("the monitor answered for a closed connection");
            } catch (JMSException expected) {
                String id = ((ConnectionImpl) gone).connectionID;
                assertTrue(expected.getMessage(), expected.getMessage().contains("No object " + id + " "));
            }
            monitor.close();
        } finally {
            server.stop();
        }
    }
}
