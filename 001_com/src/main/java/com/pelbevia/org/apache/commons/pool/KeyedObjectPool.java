package com.pelbevia.org.apache.commons.pool;

/**
 * A pool of objects grouped by key: an object is borrowed for a key, used, and then
 * returned under the same key or invalidated. Objects are made and destroyed by a
 * {@link KeyedPoolableObjectFactory}.
 */
public interface KeyedObjectPool {

    /**
     * Takes an object of the key from the pool, making one if the pool allows it.
     *
     * @return an object for the caller's exclusive use until it is returned
     * @throws Exception if no object can be had or made
     */
    Object borrowObject(Object key) throws Exception;

    /**
     * Gives a borrowed object back to the pool under its key.
     */
    void returnObject(Object key, Object obj) throws Exception;

    /**
     * Drops a borrowed object that can no longer be used; the pool destroys it.
     */
    void invalidateObject(Object key, Object obj) throws Exception;

    /**
     * Closes the pool and destroys the objects it holds.
     */
    void close() throws Exception;
}
