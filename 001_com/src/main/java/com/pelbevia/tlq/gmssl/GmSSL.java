/*
 * Exposes the native gmssljni library to Java, and loading the class loads that library. The
 * native methods list the available algorithms, generate random bytes, do symmetric and public-key
 * encryption, digests, MACs, signatures and key derivation, and return error strings. The class
 * also keeps a process-wide map from names to passwords, which addKeyChain fills.
 */
package com.pelbevia.tlq.gmssl;

import java.util.concurrent.ConcurrentHashMap;

public class GmSSL {
	
	static {
		// Runs once when the class is initialized. If gmssljni cannot be found, the load throws
		// UnsatisfiedLinkError.
		System.loadLibrary("gmssljni");
	}

    /* get library info */
	public native String[] getVersions();
	public native String[] getCiphers();
	public native String[] getDigests();
	public native String[] getMacs();
	public native String[] getSignAlgorithms();
	public native String[] getPublicKeyEncryptions();
	public native String[] getDeriveKeyAlgorithms();
	
	/* get bytes with random */
	public native byte[] generateRandom(int outlen);

	/* symmetric cipher encrypt/decrypt data */
	public native int getCipherIVLength(String cipher);

	public native int getCipherKeyLength(String cipher);
	
	public native int getCipherBlockSize(String cipher);

	public static native byte[] symmetricEncrypt(String cipher, byte[] key, byte[] iv,
		byte[] in);
	
	public static native byte[] symmetricDecrypt(String cipher, byte[] key, byte[] iv,
		byte[] in);
	
	/* digest data to get dgst value */
	public native int getDigestLength(String digest);
	
	public native int getDigestBlockSize(String digest);

	public native byte[] digest(String digest, byte[] data);

	/* mac data to get mac value */
	public native String[] getMacLength(String mac);

	public native byte[] mac(String mac, byte[] key, byte[] data);
	
	/* sign/verify data */
	public native byte[] sign(String sigalg, byte[] prikey, byte[] data);
	public native int verify(String sigalg, byte[] pubkey, byte[] data,
		byte[] sig);
	
	/* encrypt/decrypt data */
	public native byte[] publicKeyEncrypt(String algorithm, byte[] key,
		byte[] in);
	public native byte[] publicKeyDecrypt(String algorithm, byte[] key,
		byte[] in);
	
	/* derive key */
	public native byte[] deriveKey(String algorithm, int keylen, byte[] in, byte[] salt);

	// register a keychain entry
	public static void addKeyChain(String name, String passwd) {
		keychains.put(name, passwd);
	}

	/**
	 * Static and safe for concurrent use, so every caller shares it; no code here removes entries.
	 */
	public static ConcurrentHashMap<String, String> keychains = new ConcurrentHashMap<>();

	// get all errstr
	public static native String[] getErrorStrings();
}
