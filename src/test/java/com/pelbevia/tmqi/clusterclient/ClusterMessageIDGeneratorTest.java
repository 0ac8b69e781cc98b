package com.pelbevia.tmqi.clusterclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.pelbevia.testsupport.Programs;

public class ClusterMessageIDGeneratorTest {

    @Test
    public void printsDistinctClusterMessageIds() throws Exception {
        String out = Programs.run(ClusterMessageIDGenerator.class);
        String[] lines = out.split(System.lineSeparator());
        assertEquals("crc:80000000", lines[0]);
        Set<String> ids = new HashSet<String>();
        for (int i = 1; i <= 100002; i++) {
            assertTrue(lines[i], lines[i].matches("ID:[0-9a-f]{8}3[0-9a-f]{4}[0-9a-f]{8}\\d{3}\\d{5}"));
            ids.add(lines[i]);
        }
        assertEquals(100002, ids.size());
        assertEquals(100003 + 1, lines.length);
    }
}
