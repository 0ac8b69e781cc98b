/*
 * Reads the classpath resource com/pelbevia/tlq/base/pelbevia.properties and returns its
 * target.arch value. It returns an empty string when the key is missing or blank.
 */
package com.pelbevia.tlq.base;

import java.util.Properties;

public class TlqConstant {
	public static String ARCH_ANDROID = "android";
	public static String ARCH_COMMON = "common";
	
	public static String getArchitecture() {
		String target = "";
		Properties properties = new Properties();
		try {
			properties.load(ClientKernel.class.getClassLoader()
				.getResourceAsStream("com/pelbevia/tlq/base/pelbevia.properties"));
			target = properties.getProperty("target.arch");
			// A missing resource makes Properties.load throw NullPointerException, which is caught
			// below and also yields an empty string.
			if (target == null || target.trim().equals("")) {
				target = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return target;
	}

}
