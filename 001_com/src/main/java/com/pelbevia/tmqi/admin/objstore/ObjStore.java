package com.pelbevia.tmqi.admin.objstore;

/**
 * A store of administered objects (for instance a JNDI context) that the admin console
 * opens to read and bind objects.
 */
public interface ObjStore {

    /**
     * Tells whether the store is open.
     */
    boolean isOpen();
}
