/*
 * Plain holder of connection settings, whose public fields callers set directly before passing it
 * on, as TlqConnection does.
 */
package com.pelbevia.tlq.base;

import java.util.Properties;

public class TlqConnContext {
	        /**
	         * The defaults are BrokerId -1, ConnTime 30, BlockSize 4 and ReplyTmout 20, with the
	         * other numbers 0 and the strings null.
	         */
	        public int BrokerId=-1;
	        public String LogFileName=null;
	        public String FilesDir=null;
	        public String ConnId=null;
	        public int RetransFlag=0;
	        
	        public String HostName=null;
	        public int ListenPort=0;
	        
	        public int ConnTime=30;
	        public int BlockSize=4;
	        public int NeedBlockReply=0;
	        public int ReplyTmout=20;
	        public String UserName=null;
	        public String Password=null;
	        public String SecExitLibName=null;
	        public String SecExitNetName=null;
	        public String SecExitTransportName=null;
	        public String SecExitMessageName=null;
	        public int SecExitFlag=0;
	        public String SecNetData=null;
	        public String SecSndData=null;
	        public String SecRcvData=null;
	        public Properties properties=null;

	    public int RenFileRestituteFlag;
	    public int MinPort = 0;
	    public int MaxPort = 0;
	    public TlqConnContext()
	    {
	        
	    }
	    
	    /**
	     * Runs the empty constructor and then sets only the host and port. TlqConnection adds the
	     * user name and password afterwards where needed.
	     */
	    public TlqConnContext(String hostname,int port)
	    {
	        this();
	        HostName=hostname;
	        ListenPort=port;
	    }
}
