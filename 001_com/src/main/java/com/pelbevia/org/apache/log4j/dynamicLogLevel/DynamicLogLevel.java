package com.pelbevia.org.apache.log4j.dynamicLogLevel;

import com.pelbevia.org.apache.log4j.Appender;
import com.pelbevia.org.apache.log4j.AppenderSkeleton;
import com.pelbevia.org.apache.log4j.Category;
import com.pelbevia.org.apache.log4j.Level;
import com.pelbevia.org.apache.log4j.Priority;
import com.pelbevia.org.apache.log4j.spi.LoggerRepository;

/**
 * <code>DynamicLogLevel</code>为动态修改日志基类,隐藏细节实现
 * <code>DynamicUserLogLevel</code>动态修改实现
 * 
 * @see DynamicUserLogLevel
 */

public class DynamicLogLevel {

	private DynamicLogLevel(){}
	
	private static DynamicLevel dynamicLevel = new DynamicUserLogLevel();
		
	static String levelStyle = null;
	/**
	 * 是否动态修改
	 */
	public static boolean isDynamicLog(){
		String tempS = CheckDynamicLogLevel.getIsDynamic();
		if( tempS != null && !tempS.equals("none")){
			levelStyle = tempS;
			return true;
		}
		return false;
	}
	
	public static boolean isLogDynameicLogEnabled(LoggerRepository repository, Priority priority, Category category){
		String trueLogLevel = null;	   
		if(isDynamicLog()) {
			trueLogLevel = levelStyle.toUpperCase();
			Level userLevel = Level.toLevel(trueLogLevel);

			//动态修改的文件指针
			Appender appender = category.getFileAppender();
			if(appender != null) {
				AppenderSkeleton skeleton = (AppenderSkeleton) appender;
				skeleton.setThreshold(userLevel);
			}
			return dynamicLevel.isLog(repository, priority, userLevel, category);
		}
		
		return dynamicLevel.isLog(repository, priority, category);
	}
}
