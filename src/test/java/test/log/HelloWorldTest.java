package test.log;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class HelloWorldTest {

    @Test
    public void logsItsLinesWithThePlaceholdersFilled() throws Exception {
        final List<String> lines = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger jdk = Logger.getLogger(HelloWorld.class.getName());
        jdk.addHandler(handler);
        Thread t = new Thread() {
            public void run() {
                HelloWorld.main(new String[0]);
            }
        };
        t.start();
        try {
            for (int i = 0; i < 100 && lines.size() < 5; i++) {
                Thread.sleep(50);
            }
        } finally {
            t.interrupt();
            t.join(5000);
            jdk.removeHandler(handler);
        }
        assertTrue(lines.toString(), lines.contains("Hello"));
        assertTrue(lines.toString(), lines.contains("Hello, world!ABCDEFG"));
        assertTrue(lines.toString(), lines.contains("Hello, world!ABCDEFG, HIJKLMN"));
        assertTrue(lines.toString(), lines.contains("the first is AAA and the second is BBB and the third is CCC"));
    }
}
