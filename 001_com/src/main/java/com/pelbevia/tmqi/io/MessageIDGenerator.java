package com.pelbevia.tmqi.io;

import java.util.Random;

/**
 * Makes the 32-character message ids a remote connection gives the messages it sends: the sender's
 * node (8 characters), queue manager (1) and registration location (4) as the broker reported them
 * at connect, then the time in milliseconds (11 hex digits), a random per-process part (4) and a
 * per-process counter (4).
 */
public class MessageIDGenerator
{
    private static final int PROCESS_PART = new Random().nextInt(0x10000);
    private static int counter = 0;

    private final String prefix;

    public MessageIDGenerator(String srcNode, String rgsLoc, String tlQmng)
    {
        prefix = fit(srcNode, 8) + fit(tlQmng, 1) + fit(rgsLoc, 4);
    }

    public String nextMessageId()
    {
        int seq;
        synchronized (MessageIDGenerator.class) {
            seq = counter;
            counter = (counter + 1) & 0xFFFF;
        }
        StringBuffer sb = new StringBuffer(32);
        sb.append(prefix);
        sb.append(hex(System.currentTimeMillis(), 11));
        sb.append(hex(PROCESS_PART, 4));
        sb.append(hex(seq, 4));
        return sb.toString();
    }

    /** The value left-padded with '0' or cut to its last len characters. */
    private static String fit(String value, int len)
    {
        String s = (value == null) ? "" : value;
        if (s.length() >= len) {
            return s.substring(s.length() - len);
        }
        StringBuffer sb = new StringBuffer(len);
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    private static String hex(long value, int len)
    {
        return fit(Long.toHexString(value), len);
    }
}
