package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.testsupport.Programs;
import com.pelbevia.testsupport.StandIns;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * J10: HelloFileMessage from its main(), its address given by tlq.sample.url as the README says, against a
 * stand-in started here: the file it writes is sent and received, and the received copy (in the default
 * receive folder under the user's home) is byte for byte the sent one.
 */
public class HelloFileMessageJobTest {

    @Rule
    public StandIns server = StandIns.onFreePort();

    @Test(timeout = 60000)
    public void theFileItWritesArrivesByteForByte() throws Exception {
        File sent = new File("file.message.txt");
        File received = new File(TlqRemoteProtocolHandler.RECV_FILE_DIR, "file.message.txt");
        received.delete();
        System.setProperty("tlq.sample.url", "tlq://127.0.0.1:" + server.port());
        try {
            Programs.run(HelloFileMessage.class);
            assertTrue(received + " was not received", received.isFile());
            assertEquals(1026, sent.length());
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
            assertEquals(0, server.waiting("lq1"));
        } finally {
            System.clearProperty("tlq.sample.url");
            sent.delete();
            received.delete();
        }
    }
}
