package com.pelbevia.tmqi.util;

/**
 * Process-unique 64-bit ids: a 16-bit prefix, the time in milliseconds (40 bits) and an 8-bit
 * counter. When more than 256 ids are asked for in one millisecond the time part runs ahead.
 */
public class UniqueID
{
    private static long lastTime = 0L;
    private static int counter = 0;

    private UniqueID()
    {
    }

    public static long generateID()
    {
        return generateID((short) 0);
    }

    public static synchronized long generateID(short prefix)
    {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
            counter = 0;
        } else if (++counter > 0xFF) {
            lastTime++;
            counter = 0;
        }
        return ((long) prefix << 48) | ((lastTime & 0xFFFFFFFFFFL) << 8) | counter;
    }
}
