package test;

import static org.junit.Assert.assertFalse;

import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import org.junit.Rule;
import org.junit.Test;

/**
 * J1: IsServerOK in its own process, as the README starts it, with stubs/tlclient ahead on the class path:
 * its tlclient.properties gives TongJMSInitialContextFactory the address of the stand-in started here.
 */
public class IsServerOKJobTest {

    @Rule
    public StandIns server = StandIns.onSamplePorts();

    @Test(timeout = 60000)
    public void findsTheServerThroughTheClientPropertiesAndEnds() throws Exception {
        String out = Programs.runInProcess("stubs/tlclient", IsServerOK.class);
        // a program that cannot reach the server says so and tries again
        assertFalse(out, out.contains("Exception"));
    }
}
