package com.pelbevia.org.apache.commons.pool;

/**
 * A pool of objects, made by an {@link ObjectPoolFactory}.
 */
public interface ObjectPool {
}
