// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.remote.protocol.command.ConsumerId;
import com.pelbevia.remote.protocol.command.MonitorInfo;
import com.pelbevia.remote.protocol.command.MonitorResponse;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.tmqi.io.JMQByteArrayOutputStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Answers the monitor requests of the remote route (MonitorInfo 401-405, as the client's MonitorImpl
 * sends them) from the broker's state and the counts of the connections, in the TLQ properties format.
 * The keys mean what the client's MonitorImpl names them: AL connections, FC and FS the connection and
 * session ids still free (the stand-in has room for Short.MAX_VALUE of each); TI the id of the
 * server's thread reading the connection, RB and SB the bytes the connection received and sent;
 * PC, CC the producers and consumers of a session, SMC, RMC the messages it sent and received;
 * RC the messages a producer sent; SC the messages a consumer received.
 */
class Monitor {

    static final int BROKER = 401;
    static final int CONNECTION = 402;
    static final int SESSION = 403;
    static final int CONSUMER = 404;
    static final int PRODUCER = 405;

    private Monitor() {
    }

    static MonitorResponse answer(Broker broker, MonitorInfo info) throws BrokerException {
        Map values = new HashMap();
        String id = info.getMonitorObjectID();
        synchronized (broker) {
            List connections = broker.getConnections();
            if (info.getMonitorType() == BROKER) {
                int sessions = 0;
                for (int i = 0; i < connections.size(); i++) {
                    sessions += ((BrokerConnection) connections.get(i)).sessions.size();
                }
                values.put("AL", new Integer(connections.size()));
                values.put("FC", new Integer(Short.MAX_VALUE - connections.size()));
                values.put("FS", new Integer(Short.MAX_VALUE - sessions));
            } else {
                int[] parts = parse(info.getMonitorType(), id);
                BrokerConnection c = null;
                for (int i = 0; i < connections.size() && c == null; i++) {
                    if (((BrokerConnection) connections.get(i)).getId() == parts[0]) {
                        c = (BrokerConnection) connections.get(i);
                    }
                }
                if (c == null || (parts.length > 1 && !c.sessions.contains(new Integer(parts[1])))) {
                    throw unknown(info);
                }
                ConnectionStatistics counts = c.sink instanceof RemoteConnection
                        ? ((RemoteConnection) c.sink).statistics : new ConnectionStatistics();
                switch (info.getMonitorType()) {
                    case CONNECTION:
                        values.put("TI", new Long(counts.threadId));
                        values.put("RB", new Long(counts.getBytesWritten()));
                        values.put("SB", new Long(counts.getBytesRead()));
                        break;
                    case SESSION:
                        values.put("PC", new Integer(producers(c, parts[1])));
                        values.put("CC", new Integer(consumers(c, parts[1])));
                        int[] messages = counts.getSession(parts[1]);
                        values.put("SMC", new Integer(messages[0]));
                        values.put("RMC", new Integer(messages[1]));
                        break;
                    case CONSUMER:
                        Object consumer = find(c.consumers.keySet().iterator(), parts);
                        if (consumer == null || ((Broker.Consumer) c.consumers.get(consumer)).browser) {
                            throw unknown(info);
                        }
                        values.put("SC", new Integer(counts.get(consumer)));
                        break;
                    default:
                        Object producer = find(c.producers.keySet().iterator(), parts);
                        if (producer == null) {
                            throw unknown(info);
                        }
                        values.put("RC", new Integer(counts.get(producer)));
                }
            }
        }
        JMQByteArrayOutputStream bytes = new JMQByteArrayOutputStream(new byte[128]);
        TlqKnlMessagePropertiesUtil.getByte(values, bytes);
        MonitorResponse reply = new MonitorResponse();
        reply.setValue(bytes.toByteArray());
        return reply;
    }

    /** @return connection[, session[, producer or consumer]] of the id, as many as the type names */
    private static int[] parse(int type, String id) throws BrokerException {
        if (type < CONNECTION || type > PRODUCER) {
            throw new BrokerException("Unknown monitor type " + type);
        }
        String[] names = id == null ? new String[0] : id.split(":");
        int[] parts = new int[Math.min(type - BROKER, 3)];
        if (names.length != parts.length) {
            throw new BrokerException("Monitor object id " + id + " does not fit monitor type " + type);
        }
        try {
            for (int i = 0; i < parts.length; i++) {
                parts[i] = Integer.parseInt(names[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new BrokerException("Monitor object id " + id + " is not a number");
        }
        return parts;
    }

    private static int producers(BrokerConnection c, int sessionId) {
        int n = 0;
        Iterator it = c.producers.values().iterator();
        while (it.hasNext()) {
            if (((Integer) it.next()).intValue() == sessionId) {
                n++;
            }
        }
        return n;
    }

    private static int consumers(BrokerConnection c, int sessionId) {
        int n = 0;
        Iterator it = c.consumers.values().iterator();
        while (it.hasNext()) {
            Broker.Consumer con = (Broker.Consumer) it.next();
            if (con.sessionId == sessionId && !con.browser) {
                n++;
            }
        }
        return n;
    }

    /** The ProducerId or ConsumerId key of the session and number in parts. */
    private static Object find(Iterator keys, int[] parts) {
        while (keys.hasNext()) {
            Object key = keys.next();
            int session = key instanceof ProducerId ? ((ProducerId) key).getSessionId()
                    : key instanceof ConsumerId ? ((ConsumerId) key).getSessionId() : -1;
            int value = key instanceof ProducerId ? ((ProducerId) key).getValue()
                    : key instanceof ConsumerId ? ((ConsumerId) key).getValue() : -1;
            if (session == parts[1] && value == parts[2]) {
                return key;
            }
        }
        return null;
    }

    private static BrokerException unknown(MonitorInfo info) {
        return new BrokerException("No object " + info.getMonitorObjectID() + " of monitor type "
                + info.getMonitorType() + " in the server");
    }
}
