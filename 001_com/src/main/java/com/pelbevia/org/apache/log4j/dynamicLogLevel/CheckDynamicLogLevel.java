/*
 * Polls a properties file at a fixed interval and publishes the dynamic log level it names through
 * static fields. Each pass of run first picks the file path: ./tlqjms.conf if it can be opened in
 * the working directory, otherwise tlqjms.conf under the directory given by TLQCONFDIR. It then
 * reloads the properties and updates isDynamic and showLogLevel, and getIsDynamic hands isDynamic
 * to DynamicLogLevel. All state is static, so it is shared by every instance and thread.
 */
package com.pelbevia.org.apache.log4j.dynamicLogLevel;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * <code>CheckDynamicLogLevel</code>为动态修改日志登记类,其中包括,设置
 * 检测修改线程时间，读取相关的配置文件，对标志变量初始化赋值
 * 修改相关配置文件
 */
public class CheckDynamicLogLevel implements Runnable {

	private static String isDynamic = null; 
	/**
	 * Pause between polling passes, in milliseconds; a value set through setSLEEP_TIME is used
	 * from the next sleep in run.
	 */
	private static long SLEEP_TIME = 8000;
	private static String showLogLevel = null; 
	
	public static CheckDynamicLogLevel static_CheckDynamicLogSingle = null;
    private static String DYNAMIC_CONFDIR;
    private static FileInputStream fis = null;
    
	private static Properties pro = new Properties();
	private static final String fileName = "tlqjms.conf";
	private static final String pro_jms_level_name = "tlq.jms.log.level";

	private CheckDynamicLogLevel(){}

	public static CheckDynamicLogLevel getInstance(){	
		static_CheckDynamicLogSingle = new CheckDynamicLogLevel();
		return static_CheckDynamicLogSingle;
	}
	
	private void initLogFile(){
		if(getClientDir()){
			DYNAMIC_CONFDIR = "./tlqjms.conf";//作为CLIENT启动
			if(showLogLevel != null && showLogLevel.equals("true"))
				logger.debug("启用当前路径动态日志级别 "+DYNAMIC_CONFDIR);
		}else{
			try {
				DYNAMIC_CONFDIR = Env.getEnvVariable("TLQCONFDIR")+"/"+fileName;//作为SERVER启动
				if(showLogLevel != null && showLogLevel.equals("true"))
					logger.debug("启用TLQ路径动态日志级别"+DYNAMIC_CONFDIR);
			} catch (EnvAccessException e) { 
				// When this fails, DYNAMIC_CONFDIR keeps its previous value.
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Only FileNotFoundException yields false; an IOException on close still counts as the file
	 * being present.
	 */
	private static boolean getClientDir(){
		try {
			fis = new FileInputStream("./tlqjms.conf");
			fis.close();
		} catch (FileNotFoundException e1) {
			return false;
		} catch (IOException e1) {
		}
		return true;
	}

	/**
	 * 从文件中读取日志级别的动态修改
	 */
	private void isDynamicLogFromFile(){	
		try {
			fis = new FileInputStream(DYNAMIC_CONFDIR);
		    // The shared Properties object is never cleared, so a key later removed from the file
		    // keeps its last loaded value.
		    pro.load(fis);
		    isDynamic = pro.getProperty(pro_jms_level_name);
		    showLogLevel = pro.getProperty("show.log.level");
		    if(showLogLevel != null && showLogLevel.equals("true"))
		    	logger.debug("当前日志级别为: "+(("none".equals(isDynamic))?"系统配置":isDynamic));
		}
		catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}	
	
	static Logger logger = LoggerFactory.getLogger(CheckDynamicLogLevel.class);

	public void run() {
		while(true) {
			initLogFile();
			isDynamicLogFromFile();			
			// A missing key or "close" clears isDynamic, so DynamicLogLevel falls back to the
			// configured levels; "none" is left as is here but is treated the same way there.
			if(isDynamic == null || isDynamic.equals("close")) {
				isDynamic = null;
				logger.debug("动态修改取消 启用配置文件日志级别");
			}
			try {
				// An interruption is only printed, and the loop never exits.
				Thread.sleep(SLEEP_TIME);			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String getIsDynamic() {
		return isDynamic;
	}

	public static long getSLEEP_TIME() {
		return SLEEP_TIME;
	}

	public static void setSLEEP_TIME(long sleep_time) {
		SLEEP_TIME = sleep_time;
	}

}
