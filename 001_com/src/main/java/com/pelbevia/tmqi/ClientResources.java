package com.pelbevia.tmqi;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts of the client's error codes and labels, read from ClientResources.properties
 * next to this class. Reached through {@link AdministeredObject#cr}.
 */
public class ClientResources {

    private static final String resourceFile = "ClientResources.properties";

    private final Properties texts = new Properties();

    ClientResources() {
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
     * Returns the text of a code, without the code.
     */
    public String getString(String key) {
        return texts.getProperty(key, "");
    }

    /**
     * Returns "[key] text" with the arguments, as plain strings, put in place of {0}, {1} ...;
     * placeholders without an argument are left empty.
     */
    public String getKString(String key, Object... args) {
        MessageFormat format = new MessageFormat(getString(key));
        Object[] values = new Object[Math.max(args.length, format.getFormatsByArgumentIndex().length)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i < args.length) ? String.valueOf(args[i]) : "";
        }
        return "[" + key + "] " + format.format(values);
    }
}
