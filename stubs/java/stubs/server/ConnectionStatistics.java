// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.ProducerId;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * What the stand-in counts of one remote connection for the monitor (MonitorInfo): the bytes it read
 * from and wrote to the client, the thread that serves it, the messages each producer sent and each
 * consumer was given, and their sums per session.
 */
class ConnectionStatistics {

    volatile long threadId;
    private long bytesRead;
    private long bytesWritten;
    /** ProducerId, ConsumerId -> int[] {count} */
    private final Map byClient = new HashMap();
    /** Integer session id -> int[] {sent, given} */
    private final Map bySession = new HashMap();

    synchronized long getBytesRead() {
        return bytesRead;
    }

    synchronized long getBytesWritten() {
        return bytesWritten;
    }

    /** A message of the producer goes to the broker (n = 1), or was refused by it after all (n = -1). */
    synchronized void sent(ProducerId producer, int n) {
        if (producer == null) {
            return;
        }
        count(byClient, producer, 1)[0] += n;
        count(bySession, new Integer(producer.getSessionId()), 2)[0] += n;
    }

    /** A message was written to the consumer. */
    synchronized void given(ConsumerId consumer) {
        count(byClient, consumer, 1)[0]++;
        count(bySession, new Integer(consumer.getSessionId()), 2)[1]++;
    }

    /** @return the messages the producer sent, or the consumer was given */
    synchronized int get(Object producerOrConsumer) {
        int[] n = (int[]) byClient.get(producerOrConsumer);
        return n == null ? 0 : n[0];
    }

    /** @return {messages sent, messages given} of the session */
    synchronized int[] getSession(int sessionId) {
        int[] n = (int[]) bySession.get(new Integer(sessionId));
        return n == null ? new int[2] : (int[]) n.clone();
    }

    private static int[] count(Map map, Object key, int size) {
        int[] n = (int[]) map.get(key);
        if (n == null) {
            n = new int[size];
            map.put(key, n);
        }
        return n;
    }

    /** The stream, counting what is read from it. */
    InputStream counting(InputStream in) {
        return new FilterInputStream(in) {
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    addRead(1);
                }
                return b;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    addRead(n);
                }
                return n;
            }
        };
    }

    /** The stream, counting what is written to it. */
    OutputStream counting(OutputStream out) {
        return new FilterOutputStream(out) {
            public void write(int b) throws IOException {
                out.write(b);
                addWritten(1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                addWritten(len);
            }
        };
    }

    private synchronized void addRead(int n) {
        bytesRead += n;
    }

    private synchronized void addWritten(int n) {
        bytesWritten += n;
    }
}
