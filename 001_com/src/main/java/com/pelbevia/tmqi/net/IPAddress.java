package com.pelbevia.tmqi.net;

import java.util.Random;

/**
 * Address helpers of the client connection.
 */
public class IPAddress
{
    private static final Random random = new Random();

    private IPAddress()
    {
    }

    /**
     * A random 6-byte MAC address, marked locally administered and unicast so that it cannot be
     * the address of a real interface.
     */
    public static byte[] getRandomMac()
    {
        byte[] mac = new byte[6];
        random.nextBytes(mac);
        mac[0] = (byte) ((mac[0] | 0x02) & 0xFE);
        return mac;
    }
}
