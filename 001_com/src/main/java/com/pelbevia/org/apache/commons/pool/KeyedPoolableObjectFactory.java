package com.pelbevia.org.apache.commons.pool;

/**
 * An interface defining life-cycle methods for
 * instances to be served by a {@link KeyedObjectPool}.
 *
 * @see KeyedObjectPool
 */
public interface KeyedPoolableObjectFactory {

	/**
	 * Create an instance that can be served by the pool.
	 *
	 * @param key the key used when constructing the object
	 * @return an instance that can be served by the pool
	 * @throws Exception if there is a problem creating a new instance,
	 *                   this will be propagated to the code requesting an object.
	 */
	Object makeObject(Object key) throws Exception;

	/**
	 * Destroy an instance no longer needed by the pool.
	 *
	 * @param key the key used when selecting the instance
	 * @param obj the instance to be destroyed
	 * @throws Exception should be avoided as it may be swallowed by
	 *                   the pool implementation.
	 * @see #validateObject
	 */
	void destroyObject(Object key, Object obj) throws Exception;

	/**
	 * Ensures that the instance is safe to be returned by the pool.
	 *
	 * @param key the key used when selecting the object
	 * @param obj the instance to be validated
	 * @return false if <code>obj</code> is not valid and should
	 *         be dropped form the pool, true otherwise.
	 */
	boolean validateObject(Object key, Object obj);

	/**
	 * Reinitialize an instance to be returned by the pool.
	 *
	 * @param key the key used when selecting the object
	 * @param obj the instance to be activated
	 * @throws Exception if there is a problem activating <code>obj</code>,
	 *                   this exception may be swallowed by the pool.
	 * @see #destroyObject
	 */
	void activateObject(Object key, Object obj) throws Exception;

	/**
	 * Uninitialize an instance to be returned to the pool.
	 *
	 * @param key the key used when selecting the object
	 * @param obj the instance to be passivated
	 * @throws Exception if there is a problem passivating <code>obj</code>,
	 *                   this exception may be swallowed by the pool.
	 * @see #destroyObject
	 */
	void passivateObject(Object key, Object obj) throws Exception;
}
