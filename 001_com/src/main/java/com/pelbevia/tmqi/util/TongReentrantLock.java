package com.pelbevia.tmqi.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The reentrant lock the protocol handlers guard their packet writes with.
 */
public class TongReentrantLock extends ReentrantLock
{
    public TongReentrantLock()
    {
        super();
    }
}
