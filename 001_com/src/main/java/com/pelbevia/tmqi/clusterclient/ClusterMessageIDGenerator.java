/*
 * Builds string message IDs from a checksum of the host address, a locally bound port, the time,
 * and a rolling sequence. The host part is computed once when the class loads. The port and time
 * parts are refreshed whenever the sequence is at 0, on the first call and after each wrap.
 * nextMessageId is synchronized because all of these parts live in shared static fields.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.zip.CRC32;

public class ClusterMessageIDGenerator {
	static Logger logger =  LoggerFactory.getLogger(ClusterMessageIDGenerator.class);
	/**
	 * Parts cached between calls and joined in nextMessageId; only ipStr stays fixed for the life
	 * of the class.
	 */
	private static String ipStr;
	private static String portStr;
	private static String timeValue;
	private static String msValue;
	private static String seqValue;
	private static int seqGenerator = 0; //msg sequenceNumber
	private static final int MAXSEQ = 100000; //max of sequence
	private static DecimalFormat dformat = new DecimalFormat("00000");
	private static String TlQcuMng = "3";
	static Hashtable allMsgID = new Hashtable(); 
	static {
		String ipAddress;
		boolean canAccessSystemProps = true;
		/**
		 * If not allowed to access the system environment, check it.
		 */
		try 
		{
    		// When a security manager denies property access, or the host lookup fails, the
    		// address falls back to the loopback address.
    		SecurityManager sm = System.getSecurityManager();  
	        if (sm != null) {  
	            sm.checkPropertiesAccess();  
	        } 
	    } 
	    catch (SecurityException se) {   
	    	canAccessSystemProps = false;
	    }
	    
        if(canAccessSystemProps) {
        	try {
        		ipAddress = InetAddress.getLocalHost().getHostAddress();
        	}
        	catch(Exception ioe){
        		ipAddress = "127.0.0.1";
        	}
        	
        }
        else {
        	ipAddress = "127.0.0.1";
        }
		StringBuffer sb = new StringBuffer(ipAddress);
		// The address is padded with spaces to 48 characters before the CRC32 is taken. The
		// checksum is kept as 8 hex digits.
		for( int i=0;i<48-ipAddress.length();i++){
			sb.append(" ");
		}
		
		sb.toString();
		CRC32 crc = new CRC32();
        crc.update(sb.toString().getBytes());
        ipStr = toHexString((int)crc.getValue());

	}
	
	/**
	 * Returns the next message id.
	 * @return String
	 */
	public static synchronized String nextMessageId() 
	{
		StringBuffer idStr = new StringBuffer("ID:");
		// Opening a ServerSocket on port 0 has the system assign a free local port, which becomes
		// part of the ID. If this fails, port stays 1 and portStr is "0001".
		if(seqGenerator==0)
		{
			int port = 1;
			try
			{
				ServerSocket ss = new ServerSocket(0);
		        port = ss.getLocalPort();
		        long timestamp = System.currentTimeMillis();
		        timeValue = toHexString((new Long(timestamp/1000)).intValue());
				// For a 13-digit millisecond count, substring(10) keeps the last three digits, the
				// milliseconds within the current second.
				msValue = String.valueOf(timestamp).substring(10);
				Thread.sleep(100);
		        ss.close();
		        
			}
			catch (Exception e) 
			{
				logger.error("clusterGenerateMsgID", e);
				long timestamp = System.currentTimeMillis();
				timeValue = toHexString((new Long(timestamp/1000)).intValue());
				msValue = String.valueOf(timestamp).substring(10);
			}
			portStr = toHexString(port,4);
			logger.info(ipStr + " " + TlQcuMng + " " + portStr + " "+ timeValue + " " + msValue + " " + seqValue);
		}
		   
		// The counter is formatted as five digits, so 42 gives "00042". When it reaches 100000 it
		// resets to 0, and the next call refreshes the port and time parts.
		seqValue = dformat.format(seqGenerator++);
		if(seqGenerator==MAXSEQ) 
		{
			seqGenerator = 0;
		} 
		String result = idStr.append(ipStr).append(TlQcuMng).append(portStr).append(timeValue).append(msValue).append(seqValue).toString();
		
		return result;
	} 
	/**
	 *  change __int32 to hex string.
	 */
	public static String toHexString(int value) 
	{
		// Negative values already give 8 digits in two's complement. Shorter values are
		// zero-padded, so 255 becomes "000000ff".
		String hexString = Integer.toHexString(value);
		
		if (hexString.length() < 8) 
		{
			int len = 8 - hexString.length();
			for(int i=0; i<len; i++)
				hexString = "0"+ hexString;
		}
		return hexString;
	}
	/**
	 *  change __int32 to hex string.
	 */
	public static String toHexString(int value, int length) 
	{
		// Pads to at least length digits and never truncates, so a port of 8080 with length 4
		// gives "1f90".
		String hexString = Integer.toHexString(value);
		
		if (hexString.length() < length) 
		{
			int len = length - hexString.length();
			for(int i=0; i<len; i++)
				hexString = "0"+ hexString;
		}
		return hexString;
	}
	/**
	 *for test
	 */
	public static void main(String[] argv) 
	{
	       System.out.println("crc:" + Integer.toHexString(Integer.MIN_VALUE));
	       new ClusterMessageIDGenerator();
	       // 100002 calls pass the sequence wrap once, so the last two IDs carry refreshed port
	       // and time parts.
	       for(int i=0;i<100002;i++){
	    	   	 System.out.println(nextMessageId());
	       }
	       
	       long time = System.currentTimeMillis();
	       System.out.println(time);
	}
}
