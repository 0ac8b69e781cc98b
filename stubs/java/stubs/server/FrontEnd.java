// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What the remote and the local front end share for one client connection: its broker connection,
 * the thread that reads its requests, the outbox that a writer thread empties onto the socket in
 * order, and the end of the connection.
 */
abstract class FrontEnd implements DeliverySink {

    static Logger logger = LoggerFactory.getLogger(FrontEnd.class);

    private static final Object CLOSE = new Object();

    /** A message the broker handed to a consumer, waiting in the outbox. */
    static class Outgoing {
        final Object consumerKey;
        final StoredMessage message;
        final long seqId;
        final int redeliveryCounter;
        final boolean browseLast;

        Outgoing(Object consumerKey, StoredMessage message, long seqId, int redeliveryCounter, boolean browseLast) {
            this.consumerKey = consumerKey;
            this.message = message;
            this.seqId = seqId;
            this.redeliveryCounter = redeliveryCounter;
            this.browseLast = browseLast;
        }
    }

    final StandInServer server;
    final Broker broker;
    final Socket socket;
    final DataOutputStream out;
    final LinkedBlockingQueue outbox = new LinkedBlockingQueue();
    BrokerConnection connection;
    volatile boolean closed;

    /** @param output the socket's output stream (or a stream writing to it) */
    FrontEnd(StandInServer server, Broker broker, Socket socket, OutputStream output) {
        this.server = server;
        this.broker = broker;
        this.socket = socket;
        this.out = new DataOutputStream(new BufferedOutputStream(output, 8192));
    }

    /** Reads and serves the client's requests until its stream ends (reading thread). */
    abstract void readRequests() throws IOException;

    /** Writes one item of the outbox (writer thread). */
    abstract void writeItem(Object item) throws IOException;

    /** Serves the connection on this thread until it ends; a writer thread sends what is queued. */
    void run() {
        Thread writer = new Thread(new Runnable() {
            public void run() {
                write();
            }
        }, Thread.currentThread().getName() + " writer");
        writer.setDaemon(true);
        writer.start();
        try {
            readRequests();
        } catch (EOFException e) {
            logger.debug("{} closed by the client", connection);
        } catch (IOException e) {
            if (!closed) {
                logger.warn("read from " + socket + " failed", e);
            }
        } catch (RuntimeException e) {
            logger.error("request of " + socket + " failed", e);
        } finally {
            close();
        }
    }

    /** Queues a reply, a frame or a delivery for the writer. */
    void enqueue(Object item) {
        outbox.add(item);
    }

    /** The broker forgets the connection (the client said goodbye, or it ends). */
    void disconnect() {
        BrokerConnection c;
        synchronized (this) {
            c = connection;
            connection = null;
        }
        if (c != null) {
            broker.closeConnection(c);
        }
    }

    /** Ends the connection: the broker forgets it, the writer stops, the socket closes. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        disconnect();
        outbox.add(CLOSE);
        try {
            socket.close();
        } catch (IOException e) {
            logger.debug("closing socket", e);
        }
        server.removed(this);
    }

    private void write() {
        try {
            while (true) {
                Object o = outbox.take();
                if (o == CLOSE) {
                    break;
                }
                writeItem(o);
                if (outbox.isEmpty()) {
                    out.flush();
                }
            }
        } catch (IOException e) {
            if (!closed) {
                logger.warn("write to " + socket + " failed", e);
            }
            close();
        } catch (InterruptedException e) {
            close();
        }
    }
}
