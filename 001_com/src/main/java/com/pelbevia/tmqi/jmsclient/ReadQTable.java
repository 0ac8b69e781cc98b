package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The queues of a connection by id: the session queues the read channel routes messages to
 * (readQTable) and the ack queues of the requests waiting for a reply (ackQTable).
 */
public class ReadQTable {

    private Hashtable table = new Hashtable();

    public void put(Object id, SessionQueue queue) {
        table.put(id, queue);
    }

    public SessionQueue get(Object id) {
        return (SessionQueue) table.get(id);
    }

    public SessionQueue remove(Object id) {
        return (SessionQueue) table.remove(id);
    }

    /** Closes every queue, so that no thread stays waiting on one. */
    public void closeAll() {
        Iterator it = queues().iterator();
        while (it.hasNext()) {
            ((SessionQueue) it.next()).close();
        }
    }

    /** Wakes the threads waiting on every queue. */
    public void notifyAllQueues() {
        Iterator it = queues().iterator();
        while (it.hasNext()) {
            ((SessionQueue) it.next()).notifyWaiters();
        }
    }

    private ArrayList queues() {
        synchronized (table) {
            return new ArrayList(table.values());
        }
    }
}
