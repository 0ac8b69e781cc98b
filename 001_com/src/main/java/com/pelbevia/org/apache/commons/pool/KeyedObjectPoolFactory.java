package com.pelbevia.org.apache.commons.pool;

/**
 * An interface defining an API for factories that create
 * {@link KeyedObjectPool}s.
 *
 * @see KeyedObjectPool
 */
public interface KeyedObjectPoolFactory {

	/**
	 * Create a new {@link KeyedObjectPool}.
	 *
	 * @throws IllegalStateException when no {@link KeyedPoolableObjectFactory}
	 *                               has been set
	 * @return a new {@link KeyedObjectPool} instance.
	 */
	KeyedObjectPool createPool() throws IllegalStateException;
}
