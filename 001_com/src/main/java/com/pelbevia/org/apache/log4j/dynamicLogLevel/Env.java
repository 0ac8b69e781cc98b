package com.pelbevia.org.apache.log4j.dynamicLogLevel;

/**
 * Reads the environment of the process for the dynamic log level; an unset variable is an EnvAccessException.
 */
public class Env {

    private Env() {
    }

    public static String getEnvVariable(String name) throws EnvAccessException {
        String value = System.getenv(name);
        if (value == null) {
            throw new EnvAccessException("environment variable " + name + " is not set");
        }
        return value;
    }
}
