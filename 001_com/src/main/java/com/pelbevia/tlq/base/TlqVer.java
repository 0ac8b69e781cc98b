/*
 * Runs in one of two modes: with two arguments it copies the jar named first to the path named
 * second, rewriting the manifest so its Main-Class is this class; otherwise it prints each
 * non-blank line of a resource called "version". Entries are streamed one at a time from the input
 * jar into the output jar. Any exception in either mode is printed and not rethrown.
 */
package com.pelbevia.tlq.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;


public class TlqVer {

	/**
	 * Copies the jar src to target, setting this class as its Main-Class.
	 */
	public static void manifest(File src, File target) {
		try {
			JarInputStream jis = new JarInputStream(new FileInputStream(src));
			// getManifest gives null for a jar without a manifest, so an empty one is made and the
			// Main-Class attribute can still be set.
			Manifest m = jis.getManifest();
			if (m == null)
				m = new Manifest();

			Attributes attr = m.getMainAttributes();
			attr.putValue("Main-Class", "com.pelbevia.tlq.base.TlqVer");
			// The edited manifest goes to the constructor, which writes it out before any copied
			// entry.
			JarOutputStream jos = new JarOutputStream(new FileOutputStream(target), m);
			JarEntry jejy = null;

			byte[] buffer = new byte[0x1000];
			int n = -1;

			while ((jejy = jis.getNextJarEntry()) != null) {
				// The output already holds the edited manifest, so a manifest entry from the input
				// is skipped rather than written twice.
				if ("META-INF/MANIFEST.MF".equals(jejy.getName()))
					continue;

				// Clears the size taken from the input entry, which would not match once
				// recompressed and would make the output stream throw.
				jejy.setCompressedSize(-1);
				jos.putNextEntry(jejy);
				// Read returns -1 at the end of the current entry, not of the whole jar.
				while ((n = jis.read(buffer)) != -1) {
					jos.write(buffer, 0, n);
				}
				jos.closeEntry();
			}

			jos.flush();
			jos.close();
			jis.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			if (args.length == 2) {
				File src = new File(args[0]);
				File target = new File(args[1]);

				manifest(src, target);
			}
			else {
				// The name is resolved relative to this class's package.
				BufferedReader i = new BufferedReader(
						new InputStreamReader(TlqVer.class.getResourceAsStream("version")));
				String  a = null;
				while ((a = i.readLine()) != null) {
					if (!a.trim().equals(""))
						System.out.println("Tlq Version =["+ a.trim() +"]");
				}
				i.close();  
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
