/*
 * Works as a command-line tool with two modes: given two arguments, it copies a jar to a new file
 * whose manifest names this class as Main-Class; otherwise it prints each non-blank line of a
 * "version" resource found beside this class.
 */
package com.pelbevia.tlq.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class TlqVer {
	
	/**
	 * Copies every entry except the old manifest into the target, because JarOutputStream writes
	 * the supplied manifest itself. Any failure is only printed, so a partial target file may be
	 * left behind.
	 */
	public static void manifest(File source, File target){
		
		try{
			JarInputStream jin = new JarInputStream(new FileInputStream(source));
			Manifest mf = jin.getManifest();
			if(mf == null){
				mf = new Manifest();
			}
			String mainClass = "com.pelbevia.tlq.base.TlqVer";
			mf.getMainAttributes().putValue("Main-Class", mainClass);
			JarOutputStream jout = new JarOutputStream(new FileOutputStream(target),mf);
			byte[] buffer = new byte[4096];
			int r;
			JarEntry je;
			
			while((je=jin.getNextJarEntry()) != null){
				if("META-INF/MANIFEST.MF".equals(je.getName()))
					continue;
				// Clearing the compressed size lets the output stream recompute it, since the
				// re-deflated data can differ in size from the source entry.
				je.setCompressedSize(-1);
				jout.putNextEntry(je);
				while((r=jin.read(buffer))!=-1){
					jout.write(buffer,0,r);
				}
				jout.closeEntry();
			}
			jout.flush();
			jout.close();
			jin.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try{
			
			if(args.length == 2){
				manifest(new File(args[0]), new File(args[1]));
			}else
			{
				// getResourceAsStream resolves "version" relative to this class's package.
				BufferedReader br = new BufferedReader(new InputStreamReader(TlqVer.class.getResourceAsStream("version")));
				String verStrTmp = null;
				while ((verStrTmp = br.readLine()) != null) {
					if(verStrTmp.trim().equals(""))
						continue;
					System.out.println("Tlq Version =["+verStrTmp.trim()+"]");
				}
	
				br.close();
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
