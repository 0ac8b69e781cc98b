/*
 * Loads a properties resource that sits next to this class on the classpath into one shared table
 * and answers key lookups from it. getInstance creates the object on its first call, which is also
 * when the file is read. A load failure is logged and rethrown unchecked.
 */
package com.pelbevia.tmqi;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.InputStream;
import java.util.Properties;

public class TlqJmsConfiguration {

    Logger logger = LoggerFactory.getLogger(TlqJmsConfiguration.class);
    public static final String confFile  = "TlqJms_defaults.properties";
    public static final String tmqiPropertyLimitMax =  "tmqiPropertyLimitMax";

    /**
     * Static, so every caller of getInstance reads the same loaded table.
     */
    private static Properties tlqJmsConf = null;

    private static TlqJmsConfiguration tlqJmsConfiguration = null;

    private TlqJmsConfiguration() {
        try {
            // The resource path is resolved relative to this class's package; if it is missing,
            // the stream is null and load fails inside the try block.
            InputStream is=this.getClass().getResourceAsStream(confFile);
            tlqJmsConf=new Properties();
            tlqJmsConf.load(is);
        } catch (Exception e) {
            logger.error("load "+confFile+" fail!",e);
            /* Should not come here. So, throw runtime exception to be noticed */
            throw new RuntimeException(e);
        }
    }

    public static TlqJmsConfiguration getInstance() {
        if (tlqJmsConfiguration == null)
            tlqJmsConfiguration = new TlqJmsConfiguration();
        return tlqJmsConfiguration;
    }

    /**
     * get properties
     * @param key
     * @return
     */
    public String getProperty(String key){
        return tlqJmsConf.getProperty(key);
    }

    /**
     * get properties
     * @param key
     * @param defaultValue
     * @return
     */
    public String getProperty(String key,String defaultValue){
        // Returns defaultValue only when the key is absent from the loaded file.
        return tlqJmsConf.getProperty(key,defaultValue);
    }

}
