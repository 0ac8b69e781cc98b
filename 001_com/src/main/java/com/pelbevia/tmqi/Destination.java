/*
 * Defines an abstract JMS destination whose whole state is a set of name-keyed property tables
 * inherited from the parent class, holding values, value types and label keys. The constructor
 * checks the name and stores it, and getName, getQueueName and getTopicName all read that one
 * entry back. Subclasses supply isQueue and isTemporary, which decide how names are checked and
 * which keys setDefaultConfiguration installs. isTemporary is called from inside the constructor,
 * so a subclass must answer it without relying on its own instance fields.
 */
package com.pelbevia.tmqi;

import java.util.Properties;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

public abstract class Destination extends AdministeredObject implements javax.jms.Destination {


    private static final String defaultsBase = "Destination";

    /**
     * Constructor;
     */
    public Destination() {
        super(defaultsBase);
    }

    /**
     * Constructor with the destination name; a non-temporary name must be syntactically valid.
     */
    public Destination(String name) throws InvalidDestinationException {
        super(defaultsBase);
        // A null or empty name is rejected before any syntax check, using the same C4050 key but
        // with no name argument.
        if (name == null || "".equals(name)) {
            String errorString = cr.getKString("C4050");
            throw new InvalidDestinationException(errorString, "C4050");
        }
        // Only non-temporary names must pass the syntax check here; a temporary name of any
        // non-empty form is accepted.
        if (!isTemporary() && !DestinationName.isSyntaxValid(name)) {
            String errorString = cr.getKString("C4050", name);
            throw new InvalidDestinationException(errorString, "C4050");
        }
        // Writes under the same key that setDefaultConfiguration fills, replacing any value
        // already stored there.
        configuration.put(DestinationConfiguration.tmqiDestinationName, name);
    }


    /**
     * Returns the Destination name
     */
    public String getName() {
        // Any JMSException from the lookup becomes an empty string, so callers cannot tell a
        // failed lookup from an empty name.
        try {
            return super.getProperty(DestinationConfiguration.tmqiDestinationName);

        } catch (JMSException JMSe) {
            return "";
        }

    }


    /**
     * Returns the JMQ name associated with the destination
     */
    public String getQueueName() throws JMSException {
        // Returns the same stored name whether this object is a queue or a topic.
        return getName();
    }

    /**
     * Returns the JMQ name associated with the destination
     */
    public String getTopicName() throws JMSException {
        return getName();
    }

    /**
     * Returns the destination information
     */
    public String toString() {
        // The parent's text is appended directly after the name, with no separator.
        return "Destination\n" +
                "getName():\t\t" + getName() +
                super.toString();
    }

    public abstract boolean isQueue();

    public abstract boolean isTemporary();

    /**
     * Set the designated information properties in destinationConfiguration Object.
     */
    public void setDefaultConfiguration() {
        // Replaces all three tables with fresh ones, so any earlier entries are discarded,
        // including a name stored by the constructor.
        configuration              = new Properties();
        configurationTypes         = new Properties();
        configurationLabels        = new Properties();
        // These are the basic configuration parameters. Used by both Queue and Topic
        // TMQI specific name.
        configuration.put(DestinationConfiguration.tmqiDestinationName, DestinationConfiguration.I_INITIAL_DESTINATION_NAME);
        configurationTypes.put(DestinationConfiguration.tmqiDestinationName, "java.lang.String");
        configurationLabels.put(DestinationConfiguration.tmqiDestinationName, "L0570");
        // TMQI specific name
        configuration.put(DestinationConfiguration.tmqiDestinationDescription, DestinationConfiguration.I_INITIAL_DESTINATION_DESCRIPTION);
        configurationTypes.put(DestinationConfiguration.tmqiDestinationDescription, "java.lang.String");
        configurationLabels.put(DestinationConfiguration.tmqiDestinationDescription, "L0571");

        // Topics get publish and subscribe queue names with fixed defaults and labels; queues
        // instead get an empty local queue name with a type but no label.
        if (!isQueue()) {
            configuration.put(DestinationConfiguration.TOPIC_PUB_QUEUE_NAME, DestinationConfiguration.DEFAULT_TOPIC_PUB_QUEUE_NAME);
            configurationTypes.put(DestinationConfiguration.TOPIC_PUB_QUEUE_NAME, "java.lang.String");
            configurationLabels.put(DestinationConfiguration.TOPIC_PUB_QUEUE_NAME, "L0572");
            configuration.put(DestinationConfiguration.TOPIC_SUB_QUEUE_NAME, DestinationConfiguration.DEFAULT_TOPIC_SUB_QUEUE_NAME);
            configurationTypes.put(DestinationConfiguration.TOPIC_SUB_QUEUE_NAME, "java.lang.String");
            configurationLabels.put(DestinationConfiguration.TOPIC_SUB_QUEUE_NAME, "L0573");
        } else {
            configuration.put(DestinationConfiguration.LOCAL_QUEUE_NAME, "");
            configurationTypes.put(DestinationConfiguration.LOCAL_QUEUE_NAME, "java.lang.String");
        }

        // The remaining keys start as empty strings while their type entry names
        // java.lang.Integer, so the stored value and its declared type differ until a real value
        // is set.
        configuration.put(DestinationConfiguration.MSG_NUM, "");
        configurationTypes.put(DestinationConfiguration.MSG_NUM, "java.lang.Integer");

        configuration.put(DestinationConfiguration.MSG_SIZE, "");
        configurationTypes.put(DestinationConfiguration.MSG_SIZE,  "java.lang.Integer");

        configuration.put(DestinationConfiguration.QUE_SPACE_SIZE, "");
        configurationTypes.put(DestinationConfiguration.QUE_SPACE_SIZE, "java.lang.Integer");

        configuration.put(DestinationConfiguration.LOCAL_QUE_DATA_BUFF, "");
        configurationTypes.put(DestinationConfiguration.LOCAL_QUE_DATA_BUFF, "java.lang.Integer");

        configuration.put(DestinationConfiguration.MSG_ARRANG_MODE, "");
        configurationTypes.put(DestinationConfiguration.MSG_ARRANG_MODE, "java.lang.Integer");

        configuration.put(DestinationConfiguration.USAGE_TYPE, "");
        configurationTypes.put(DestinationConfiguration.USAGE_TYPE, "java.lang.Integer");

        configuration.put(DestinationConfiguration.DEF_PRIORITY, "");
        configurationTypes.put(DestinationConfiguration.DEF_PRIORITY, "java.lang.Integer");

        configuration.put(DestinationConfiguration.DEF_PERSISTENCE, "");
        configurationTypes.put(DestinationConfiguration.DEF_PERSISTENCE, "java.lang.Integer");

        configuration.put(DestinationConfiguration.TRIG_TYPE, "");
        configurationTypes.put(DestinationConfiguration.TRIG_TYPE, "java.lang.String");

        configuration.put(DestinationConfiguration.TRIG_PROG_ID, "");
        configurationTypes.put(DestinationConfiguration.TRIG_PROG_ID, "java.lang.Integer");

        configuration.put(DestinationConfiguration.TRIG_AMOUNT, "");
        configurationTypes.put(DestinationConfiguration.TRIG_AMOUNT, "java.lang.Integer");

        configuration.put(DestinationConfiguration.TRIG_PARA, "");
        configurationTypes.put(DestinationConfiguration.TRIG_PARA, "java.lang.String");

        configuration.put(DestinationConfiguration.QUEUE_TYPE, "");
        configurationTypes.put(DestinationConfiguration.QUEUE_TYPE, "java.lang.String");

    }

    /**
     * Empty hook; it has no effect unless a subclass overrides it.
     */
    public void overrideProperties() {

    }

    // Temporary destination names must carry the temporary prefix
    public Boolean validate_iDestinationName(String iDestName) {
        // For temporary destinations only the prefix is checked, so null gives FALSE and "t_d__x"
        // gives TRUE; other names go through the syntax check instead.
        if (isTemporary()) {
            return (iDestName != null && iDestName.startsWith("t_d__")) ? Boolean.TRUE : Boolean.FALSE;
        } else {
            return new Boolean(DestinationName.isSyntaxValid(iDestName));
        }
    }

}
