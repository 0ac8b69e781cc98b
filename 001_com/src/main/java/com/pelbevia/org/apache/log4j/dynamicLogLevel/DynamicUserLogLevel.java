/*
 * Both checks first reject priorities the repository has disabled, then compare the priority
 * against a threshold: the category's effective level, or the caller's level. For example, WARN
 * passes against INFO but not against ERROR.
 */
package com.pelbevia.org.apache.log4j.dynamicLogLevel;

import com.pelbevia.org.apache.log4j.Category;
import com.pelbevia.org.apache.log4j.Level;
import com.pelbevia.org.apache.log4j.Priority;
import com.pelbevia.org.apache.log4j.spi.LoggerRepository;

/**
 * <code>DynamicUserLogLevel</code>日志等级动态修改实现类
 */

public class DynamicUserLogLevel implements DynamicLevel{
	public boolean isLog(LoggerRepository repository, Priority priority, Category category){		
		if(repository.isDisabled(priority.level)) {
            return false;
        }
		return priority.isGreaterOrEqual(category.getEffectiveLevel());
	}
	
	public boolean isLog(LoggerRepository repository, Priority priority, Level userLevel, Category category){
		if(repository.isDisabled(priority.level)) {
            return false;
        }
		return priority.isGreaterOrEqual(userLevel);
	}
}
