package com.pelbevia.log;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;


/**
 * Facade that accepts java.util.logging levels and delegates to Logger.
 * And we support "{0}" placeholders in the message for inserting information.
 * 
 */
public class JDKLogger{

    private Logger           logger;
    private ResourceBundle   catalog;
    private String           catalogName;
    private Locale           catalogLocale;

    /**
     * Returns a new instance on every call; nothing is cached.
     */
    public static synchronized JDKLogger getLogger(String name,String resourceBundleName){
        return new JDKLogger(name,resourceBundleName);
    }

    private JDKLogger(String name,String resourceBundleName){
        logger=LoggerFactory.getLogger(name);
        findResourceBundle(resourceBundleName);
    }

    /**
     * Levels are matched by identity; anything outside SEVERE through FINEST, such as ALL or OFF,
     * reports false.
     */
    public boolean isLoggable(Level level){
        Level jdkLevel=level;
        if(jdkLevel==Level.SEVERE)
            return logger.isErrorEnabled();
        else if(jdkLevel==Level.WARNING)
            return logger.isWarnEnabled();
        else if(jdkLevel==Level.INFO||jdkLevel==Level.CONFIG)
            return logger.isInfoEnabled();
        else if(jdkLevel==Level.FINE)
            return logger.isDebugEnabled();
        else if(jdkLevel==Level.FINER||jdkLevel==Level.FINEST)
            return logger.isTraceEnabled();
        return false;
    }

    /**
     * Log a message with one parameter. The msg value will be searched for in the bundle and if not
     * found used directly. "{x}" occurrences in the message will be replaced with the extra
     * parameter
     * 
     * @param level one of the Level names e.g. Level.INFO
     * @param msg the string message (or a key in the message catalog)
     * @param param the extra parameter that goes into the message
     */
    public void log(Level level,String msg,Object param){

        String finalMsg=msg;
        if(catalog!=null){
            try{
                // msg is a catalog key; a missing key falls back to msg itself.
                finalMsg=catalog.getString(msg);

                // Only {0} to {3} trigger formatting, so a message holding only {4} goes out
                // unformatted; without a catalog msg is never formatted here.
                if(finalMsg.indexOf("{0}")>=0||finalMsg.indexOf("{1}")>=0||finalMsg.indexOf("{2}")>=0
                        ||finalMsg.indexOf("{3}")>=0){
                    finalMsg=MessageFormat.format(finalMsg,param);
                }

            }catch(java.util.MissingResourceException ex){
                finalMsg=msg;
            }
        }

        // Unlike isLoggable this matches by equals; a level outside these branches logs nothing.
        if(level.equals(Level.SEVERE))
            logger.error(finalMsg,param);
        else if(level.equals(Level.WARNING))
            logger.warn(finalMsg,param);
        else if(level.equals(Level.INFO)||level.equals(Level.CONFIG))
            logger.info(finalMsg,param);
        else if(level.equals(Level.FINE))
            logger.debug(finalMsg,param);
        else if(level.equals(Level.FINER)||level.equals(Level.FINEST))
            logger.trace(finalMsg,param);

    }

    /**
     * Log a message. The msg value will be searched for in the bundle and if not found used directly.
     * 
     * @param level one of the Level names e.g. Level.INFO
     * @param msg the string message (or a key in the message catalog)
     */
    public void log(Level level,String msg){
        // Passes a null parameter.
        log(level,msg,null);
    }

    /**
     * Log a FINEST message
     * 
     * @param msg The message to log (or a key in the message catalog)
     */
    public void finest(String msg){
        log(Level.FINEST,msg);
    }

    /**
     * Log a FINE message
     * 
     * @param msg The message to log (or a key in the message catalog)
     */
    public void fine(String msg){
        log(Level.FINE,msg);
    }

    /**
     * Find a resource bundle for the default locale
     * 
     * @param name the bundle name
     * @return ResourceBundle bundle
     */
    private ResourceBundle findResourceBundle(String name){
        // Loads the bundle into the catalog fields as a side effect; the constructor ignores the
        // return value.
        if(name==null)
            return null;

        // Keep track of the Locale we're looking for, in case it changes
        Locale currentLocale=Locale.getDefault();

        if(catalog!=null){
            // References are compared, so the cache hits only for the same String and Locale
            // instances.
            if(currentLocale==catalogLocale&&name==catalogName){
                return catalog;
            }
        }

        ClassLoader cl=Thread.currentThread().getContextClassLoader();
        if(cl==null){
            cl=ClassLoader.getSystemClassLoader();
        }
        try{
            // Try the context class loader first.
            catalog=ResourceBundle.getBundle(name,currentLocale,cl);
            catalogName=name;
            catalogLocale=currentLocale;
            return catalog;
        }catch(MissingResourceException ex){
        }

        // Next try the class loaders of the classes on the current call stack.
        int ix=0;
        // Walks caller frames by depth, skipping a frame whose loader was just tried; ends only
        // when getCallerClass returns null.
        while(true){
            Class clz=Reflection.getCallerClass(ix);
            if(clz==null){
                break;
            }
            ClassLoader cl2=clz.getClassLoader();

            if(cl2==null){
                cl2=ClassLoader.getSystemClassLoader();
            }
            if(cl==cl2){
                ix++;
                continue;
            }
            cl=cl2;
            try{
                // Just use current default locale
                catalog=ResourceBundle.getBundle(name,currentLocale,cl);
                catalogName=name;
                catalogLocale=currentLocale;
                return catalog;
            }catch(MissingResourceException ex){
                ix++;
                continue;
            }
        }

        // When no loader finds the bundle, an earlier catalog is kept only if it was loaded for
        // this name.
        if(name.equals(catalogName))
            return catalog;
        return null;
    }
}
