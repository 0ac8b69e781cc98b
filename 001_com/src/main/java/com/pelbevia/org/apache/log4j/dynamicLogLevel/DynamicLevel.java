/*
 * Two ways of deciding whether a priority should be logged: one against the category's own
 * effective level, and one against a level supplied by the caller.
 */
package com.pelbevia.org.apache.log4j.dynamicLogLevel;

import com.pelbevia.org.apache.log4j.Category;
import com.pelbevia.org.apache.log4j.Level;
import com.pelbevia.org.apache.log4j.Priority;
import com.pelbevia.org.apache.log4j.spi.LoggerRepository;

/**
 * <code>DynamicLevel</code>日志等级动态修改父类
 */

public  interface DynamicLevel {
	public abstract boolean isLog(LoggerRepository repository, Priority priority, Category category);
	public abstract boolean isLog(LoggerRepository repository, Priority priority, Level userLevel, Category category);
}
