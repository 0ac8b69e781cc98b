package com.pelbevia.tlq.base;

/**
 * Plain holder of SSL settings; fields are public, unchecked, and default to 0 or null.
 */
public class TlqSSLContext {
	/** SSL  Flag**/
	public int SSLFlag = 0;
	
	/** SSL  Protocol Version */
	public int SSLProtocolVersion = 0;
	
	/** SSL  Cipher */
	public  String SSLCipher = null;
	
	/** Cert File Name */
	public  String SSLCertFileName = null;
	
	/** CA File Name */
	public  String SSLCAFileName = null;
	
	/** Cert Password */
	public  String SSLCertPwd = null;
		
	
	/** Reserve*/
	public String Reserve = null;
	
	/** SSL*/
	public final static int SSL_V3 = 0;
	
	public final static int TLS_V1 = 1;
}
