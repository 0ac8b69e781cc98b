package com.pelbevia.tmqi.util;

import java.util.Random;

/**
 * Generates ids unique across processes: "ID:" + a per-process seed (start time and a random
 * number) + a counter.
 */
public class IdGenerator
{
    private static final String seed = "ID:" + Long.toHexString(System.currentTimeMillis()) + "-"
            + Integer.toHexString(new Random().nextInt()) + ":";

    private long sequence = 0L;

    public synchronized String generateId()
    {
        return seed + (++sequence);
    }
}
