package com.pelbevia.org.apache.commons.pool;

/**
 * A pool of objects: an object is borrowed, used, and then returned to the pool
 * or invalidated. Pools of this kind are made by an {@link ObjectPoolFactory}.
 */
public interface ObjectPool {

    /**
     * Takes an object from the pool, making one if the pool allows it.
     *
     * @return an object for the caller's exclusive use until it is returned
     * @throws Exception if no object can be had or made
     */
    Object borrowObject() throws Exception;

    /**
     * Gives a borrowed object back to the pool.
     */
    void returnObject(Object obj) throws Exception;

    /**
     * Drops a borrowed object that can no longer be used; the pool destroys it.
     */
    void invalidateObject(Object obj) throws Exception;

    /**
     * Closes the pool and destroys the objects it holds.
     */
    void close() throws Exception;
}
