package com.pelbevia.tmqi.util;

/**
 * The process-wide counter of acknowledgement ids that pairs each request packet with its reply.
 * Ids run from 1 to Integer.MAX_VALUE and then start again (the remote route carries them as int).
 */
public class NextCounter
{
    private static final NextCounter instance = new NextCounter();

    private int lastAckID = 0;

    private NextCounter()
    {
    }

    public static NextCounter getInstance()
    {
        return instance;
    }

    public synchronized Long getNextAckID()
    {
        if (lastAckID == Integer.MAX_VALUE) {
            lastAckID = 0;
        }
        lastAckID++;
        return new Long(lastAckID);
    }
}
