package com.pelbevia.org.apache.commons.pool;

/**
 * A pool of objects grouped by key, made by a {@link KeyedObjectPoolFactory}.
 */
public interface KeyedObjectPool {
}
