package pelbevia.jms.jndi;

/**
 * Reads the environment of the process.
 */
public class Env {

    /** The value of the environment variable, or null when it is not set. */
    public static String getEnvVariable(String name) {
        return System.getenv(name);
    }
}
