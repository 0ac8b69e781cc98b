package com.pelbevia.tmqi.util;

/**
 * Hands out 1, 2, 3, ... (session, consumer, producer and command ids of a remote connection).
 */
public class LongSequenceGenerator
{
    private long lastSequenceId = 0L;

    public synchronized long getNextSequenceId()
    {
        return ++lastSequenceId;
    }
}
