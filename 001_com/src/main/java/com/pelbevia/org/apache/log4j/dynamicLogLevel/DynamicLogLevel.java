/*
 * Decides whether a category logs a priority, switching between a level read by
 * CheckDynamicLogLevel and the category's configured level. While a dynamic level is active, the
 * threshold of the category's file appender is forced to that level, and its original threshold is
 * saved once in savedThresholds. Once dynamic mode ends, the saved threshold is restored and
 * removed. DynamicUserLogLevel makes the actual comparison.
 */
package com.pelbevia.org.apache.log4j.dynamicLogLevel;

import java.util.HashMap;
import java.util.Map;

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

	private static final Map<Appender, Priority> savedThresholds = new HashMap<Appender, Priority>();
	/**
	 * 是否动态修改
	 */
	public static boolean isDynamicLog(){
		String tempS = CheckDynamicLogLevel.getIsDynamic();
		// Both null and "none" mean there is no dynamic level; any other value is kept in
		// levelStyle for the caller.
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
				synchronized (savedThresholds) {
					// Saving only when absent keeps the threshold from before dynamic mode. For
					// example, if INFO is saved and WARN then ERROR are set, INFO is what gets
					// restored.
					if (!savedThresholds.containsKey(appender)) {
						savedThresholds.put(appender, skeleton.getThreshold());
					}
				}
				skeleton.setThreshold(userLevel);
			}
			return dynamicLevel.isLog(repository, priority, userLevel, category);
		}
		
		Appender appender = category.getFileAppender();
		if(appender != null) {
			synchronized (savedThresholds) {
				if (savedThresholds.containsKey(appender)) {
					((AppenderSkeleton) appender).setThreshold(savedThresholds.remove(appender));
				}
			}
		}
		return dynamicLevel.isLog(repository, priority, category);
	}
}
