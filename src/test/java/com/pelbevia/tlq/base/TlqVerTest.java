package com.pelbevia.tlq.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import com.pelbevia.testsupport.Programs;

public class TlqVerTest {

    @Test
    public void printsEachVersionLine() throws Exception {
        String out = Programs.run(TlqVer.class);
        assertTrue(out, out.startsWith("Tlq Version =[TongLINK/Q JMS client"));
    }

    @Test
    public void stampsTheMainClassIntoACopyOfAJar() throws Exception {
        File source = File.createTempFile("tlqver", ".jar");
        File target = File.createTempFile("tlqver-stamped", ".jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        JarOutputStream jout = new JarOutputStream(new FileOutputStream(source), mf);
        jout.putNextEntry(new JarEntry("a.txt"));
        jout.write("hello".getBytes("UTF-8"));
        jout.closeEntry();
        jout.close();

        TlqVer.main(new String[] { source.getPath(), target.getPath() });

        JarInputStream jin = new JarInputStream(new FileInputStream(target));
        assertEquals("com.pelbevia.tlq.base.TlqVer", jin.getManifest().getMainAttributes().getValue("Main-Class"));
        JarEntry entry = jin.getNextJarEntry();
        assertNotNull(entry);
        assertEquals("a.txt", entry.getName());
        byte[] buf = new byte[16];
        assertEquals("hello", new String(buf, 0, jin.read(buf), "UTF-8"));
        jin.close();
        source.delete();
        target.delete();
    }
}
