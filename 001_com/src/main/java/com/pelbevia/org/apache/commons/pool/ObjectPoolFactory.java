package com.pelbevia.org.apache.commons.pool;

/**
 * An interface defining an API for factories that create
 * {@link ObjectPool}s.
 * 
 * @see ObjectPool
 */
public interface ObjectPoolFactory {
	/**
	 * Creates a new {@link ObjectPool}.
	 * 
	 * @throws IllegalStateException when no {@link PoolableObjectFactory} has
	 *                               been set
	 * @return a new {@link ObjectPool} from this factory
	 */
	ObjectPool createPool() throws IllegalStateException;
}
