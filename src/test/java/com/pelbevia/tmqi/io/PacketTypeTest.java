package com.pelbevia.tmqi.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The reply types the protocol handlers expect for each request they send. */
public class PacketTypeTest {

    @Test
    public void requestsGetTheRepliesTheHandlersWaitFor() {
        int[][] pairs = {
            {1, 0}, {7, 0}, {14, 15}, {16, 118}, {22, 120}, {24, 125}, {26, 123}, {28, 160}, {34, 157},
            {36, 37}, {42, 168}, {44, 126}, {46, 127}, {48, 128}, {117, 117}, {118, 118}, {200, 117},
            {202, 118}, {210, 210}, {211, 8}, {20, -1}, {32, -1}
        };
        for (int i = 0; i < pairs.length; i++) {
            assertEquals(PacketType.getString(pairs[i][0]), pairs[i][1], PacketType.getReplyType(pairs[i][0]));
        }
        assertEquals("ADD_CONSUMER", PacketType.getString(14));
        assertEquals("INVALID_TYPE(9999)", PacketType.getString(9999));
    }
}
