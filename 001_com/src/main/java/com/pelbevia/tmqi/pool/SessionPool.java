package com.pelbevia.tmqi.pool;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.org.apache.commons.pool.KeyedPoolableObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The sessions of one pooled connection, kept by key (transacted, acknowledge mode). At most
 * maxActive sessions are lent out at a time; when all are, a borrower waits for one to come back
 * or is refused, as the pool is set. Returned sessions stay open for the next borrower of their key.
 */
class SessionPool {

    static Logger logger = LoggerFactory.getLogger(SessionPool.class);

    private final KeyedPoolableObjectFactory factory;
    private final int maxActive;
    private final boolean blockWhenExhausted;
    /** key -> LinkedList of idle objects */
    private final Map idle = new HashMap();
    private int active;
    private boolean closed;

    SessionPool(KeyedPoolableObjectFactory factory, int maxActive, boolean blockWhenExhausted) {
        this.factory = factory;
        this.maxActive = maxActive;
        this.blockWhenExhausted = blockWhenExhausted;
    }

    /**
     * @throws NoSuchElementException if maxActive objects are lent out and the pool does not block
     * @throws IllegalStateException if the pool is closed
     */
    public Object borrowObject(Object key) throws Exception {
        Object obj = null;
        synchronized (this) {
            while (!closed && maxActive > 0 && active >= maxActive) {
                if (!blockWhenExhausted) {
                    throw new NoSuchElementException("All " + maxActive + " objects are in use");
                }
                logger.debug("waiting for one of {} objects to come back", new Integer(maxActive));
                wait();
            }
            if (closed) {
                throw new IllegalStateException("The pool is closed");
            }
            LinkedList objects = (LinkedList) idle.get(key);
            if (objects != null && !objects.isEmpty()) {
                obj = objects.removeFirst();
            }
            active++;
        }
        // outside the lock: making or activating may take a round trip to the server
        try {
            if (obj == null) {
                return factory.makeObject(key);
            }
            factory.activateObject(key, obj);
            return obj;
        } catch (Exception e) {
            if (obj != null) {
                invalidateObject(key, obj);
            } else {
                release();
            }
            throw e;
        }
    }

    public void returnObject(Object key, Object obj) throws Exception {
        try {
            factory.passivateObject(key, obj);
        } catch (Exception e) {
            invalidateObject(key, obj);
            throw e;
        }
        synchronized (this) {
            if (!closed) {
                LinkedList objects = (LinkedList) idle.get(key);
                if (objects == null) {
                    objects = new LinkedList();
                    idle.put(key, objects);
                }
                objects.addLast(obj);
                active--;
                notifyAll();
                return;
            }
        }
        release();
        factory.destroyObject(key, obj);
    }

    public void invalidateObject(Object key, Object obj) throws Exception {
        release();
        factory.destroyObject(key, obj);
    }

    /** Destroys the idle objects; objects lent out are destroyed when they come back. */
    public void close() throws Exception {
        List destroy = new ArrayList();
        synchronized (this) {
            closed = true;
            Iterator it = idle.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                Iterator objects = ((List) e.getValue()).iterator();
                while (objects.hasNext()) {
                    destroy.add(new Object[] {e.getKey(), objects.next()});
                }
            }
            idle.clear();
            notifyAll();
        }
        for (int i = 0; i < destroy.size(); i++) {
            Object[] pair = (Object[]) destroy.get(i);
            try {
                factory.destroyObject(pair[0], pair[1]);
            } catch (Exception e) {
                logger.debug("destroying a pooled object failed", e);
            }
        }
    }

    private synchronized void release() {
        active--;
        notifyAll();
    }
}
