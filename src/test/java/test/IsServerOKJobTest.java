package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * J1: IsServerOK in its own process, as the README starts it, with stubs/tlclient ahead on the class path:
 * its tlclient.properties gives TongJMSInitialContextFactory the address of the stand-in started here.
 */
public class IsServerOKJobTest extends QueueSamplesSupport {

    @Test(timeout = 60000)
    public void findsTheServerThroughTheClientPropertiesAndEnds() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = "stubs/tlclient" + File.pathSeparator + System.getProperty("java.class.path");
        Process p = new ProcessBuilder(java, "-cp", classPath, "test.IsServerOK").redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.toString().contains("waiting for connection ok")) {
                // it did not reach the stand-in: it would wait for ever
                p.destroy();
            }
        }
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertFalse(out.toString(), out.toString().contains("Exception"));
        assertEquals(out.toString(), 0, p.exitValue());
    }
}
