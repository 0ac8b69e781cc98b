package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import com.pelbevia.testsupport.Programs;

import com.pelbevia.tmqi.util.Hex;

public class HexPerfJobTest {

    @Test
    public void printsTheTimeOfAThousandRounds() throws Exception {
        String out = Programs.run(HexPerfTest.class);
        assertTrue(out, out.matches("1000: \\d+\\s*"));
    }

    @Test
    public void hexTextAndBackKeepEveryByte() {
        byte[] data = { 0, 0x12, 'a', (byte) 0xef, (byte) 0xff };
        char[] hex = Hex.encodeHex(data);
        assertEquals("001261efff", new String(hex));
        assertArrayEquals(data, Hex.decodeHex(hex));
        assertArrayEquals(new byte[] { (byte) 0xab }, Hex.decodeHex("AB".toCharArray()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anOddNumberOfDigitsIsRefused() {
        Hex.decodeHex("abc".toCharArray());
    }
}
