package com.pelbevia.tmqi.admin.resources;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts of the admin console, read from AdminConsoleResources.properties next to this
 * class; the constants are the keys of the texts the console screens use.
 */
public class AdminConsoleResources {

    private static final String resourceFile = "AdminConsoleResources.properties";

    public static final String A1081 = "A1081";
    public static final String A1201 = "A1201";
    public static final String A1202 = "A1202";
    public static final String A1207 = "A1207";
    public static final String A1208 = "A1208";
    public static final String A1211 = "A1211";
    public static final String A1212 = "A1212";
    public static final String A1300 = "A1300";
    public static final String A1302 = "A1302";
    public static final String A1307 = "A1307";
    public static final String A1308 = "A1308";
    public static final String A1310 = "A1310";
    public static final String A1313 = "A1313";
    public static final String A2003 = "A2003";

    private final Properties texts = new Properties();

    public AdminConsoleResources() {
        try {
            InputStream is = getClass().getResourceAsStream(resourceFile);
            try {
                texts.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("load " + resourceFile + " fail.", e);
        }
    }

    /**
     * Returns the text of a key; the key itself when the bundle has no such text.
     */
    public String getString(String key) {
        return texts.getProperty(key, key);
    }

    /**
     * Returns the text of a key with arg put in place of {0}.
     */
    public String getString(String key, Object arg) {
        return MessageFormat.format(getString(key), new Object[] {arg});
    }

    /**
     * Returns the text of a key with arg1 and arg2 put in place of {0} and {1}.
     */
    public String getString(String key, Object arg1, Object arg2) {
        return MessageFormat.format(getString(key), new Object[] {arg1, arg2});
    }
}
