// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The broker's state of one client connection: its sessions, producers, consumers, the messages it
 * has and has not acknowledged yet, its transactions and temporary destinations. Changed only by
 * the Broker, under its lock.
 */
public class BrokerConnection {

    final short id;
    final DeliverySink sink;
    String clientId;
    boolean started;
    boolean closed;

    final Set sessions = new HashSet();
    final Set suspendedSessions = new HashSet();
    int nextSession = 1;

    /** Producer key -> Integer session id. */
    final Map producers = new HashMap();
    /** Consumer key -> Broker.Consumer (browsers included). */
    final Map consumers = new HashMap();
    /** Long seqId -> Broker.Delivery, in the order of delivery. */
    final Map inFlight = new LinkedHashMap();
    long nextSeqId = 1;
    /** Long transaction value -> Broker.Transaction. */
    final Map transactions = new HashMap();
    /** MessageQueue: the temporary destinations it made. */
    final List temporaries = new ArrayList();

    BrokerConnection(short id, DeliverySink sink) {
        this.id = id;
        this.sink = sink;
    }

    /** @return the connection id (1..32767) */
    public short getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public String toString() {
        return "connection " + id + (clientId == null ? "" : " (" + clientId + ")");
    }
}
