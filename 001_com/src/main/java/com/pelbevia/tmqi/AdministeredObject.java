package com.pelbevia.tmqi;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * Base of the objects an administrator configures and binds in JNDI (connection factories,
 * queues, topics): a set of named string properties with defaults, the version of the
 * stored form and a read-only mark. Holds the client's message texts ({@link #cr}).
 */
public abstract class AdministeredObject {

    /** Version of the stored form of administered objects. */
    private static final String VERSION = "1.0";

    /** Texts of the client error codes. */
    public static final ClientResources cr = new ClientResources();

    /** The property values. */
    protected Properties configuration;
    /** The type of each property ("java.lang.String", "java.lang.Integer" ...). */
    protected Properties configurationTypes;
    /** The label code of each property that has one. */
    protected Properties configurationLabels;

    /** Version of the stored form this object was read from. */
    private String storedVersion = VERSION;

    private boolean readOnly = false;

    /**
     * Creates the object with its default configuration.
     * @param defaultsBase name of the defaults set of the kind of object
     */
    protected AdministeredObject(String defaultsBase) {
        setDefaultConfiguration();
    }

    /**
     * Sets configuration, configurationTypes and configurationLabels to the defaults of this kind of object.
     */
    protected abstract void setDefaultConfiguration();

    /**
     * Returns the value of a property, null when it is not set.
     */
    public String getProperty(String name) throws JMSException {
        return configuration.getProperty(name);
    }

    /**
     * Sets the value of a property.
     */
    public void setProperty(String name, String value) throws JMSException {
        configuration.setProperty(name, value);
    }

    /**
     * Returns the live configuration of this object.
     */
    public Properties getConfiguration() {
        return configuration;
    }

    /**
     * Returns the names of the properties set on this object.
     */
    public Enumeration enumeratePropertyNames() {
        return configuration.keys();
    }

    /**
     * Returns the version of the stored form that this client writes.
     */
    public static String getVERSION() {
        return VERSION;
    }

    /**
     * Returns the version of the stored form this object was read from.
     */
    public String getStoredVersion() {
        return storedVersion;
    }

    /**
     * Records the version of the stored form this object was read from (AdministeredObjectFactory).
     */
    public void setStoredVersion(String storedVersion) {
        this.storedVersion = storedVersion;
    }

    /**
     * Tells whether this object was stored in the form this client writes.
     */
    public boolean isStoredVersionCompatible() {
        return VERSION.equals(storedVersion);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Marks this object as read-only, as the administrator stored it (AdministeredObjectFactory).
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String toString() {
        return "\nClass:\t\t\t" + getClass().getName() +
                "\ngetVERSION():\t\t" + getVERSION() +
                "\nisReadOnly():\t\t" + isReadOnly() +
                "\ngetProperties():\t" + configuration;
    }
}
