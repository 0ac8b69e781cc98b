package com.pelbevia.jms.ra;

/**
 * The resource-adapter managed connection an XA session is created on.
 */
public interface ManagedConnectionIF
{
}
