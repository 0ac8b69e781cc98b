package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * J10: HelloFileMessage from its main(), its address given by tlq.sample.url as the README says, against a
 * stand-in started here: the file it writes is sent and received, and the received copy (in the default
 * receive folder under the user's home) is byte for byte the sent one.
 */
public class HelloFileMessageJobTest {

    @Test(timeout = 60000)
    public void theFileItWritesArrivesByteForByte() throws Exception {
        int port = StandIns.freePort();
        StandInServer server = StandIns.start(port);
        File sent = new File("file.message.txt");
        File received = new File(TlqRemoteProtocolHandler.RECV_FILE_DIR, "file.message.txt");
        received.delete();
        String url = System.setProperty("tlq.sample.url", "tlq://127.0.0.1:" + port);
        try {
            Programs.run(HelloFileMessage.class);
            assertTrue(received + " was not received", received.isFile());
            assertEquals(1026, sent.length());
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
            assertEquals(0, StandIns.waiting(port, "lq1"));
        } finally {
            if (url == null) {
                System.clearProperty("tlq.sample.url");
            } else {
                System.setProperty("tlq.sample.url", url);
            }
            server.stop();
            sent.delete();
            received.delete();
        }
    }
}
