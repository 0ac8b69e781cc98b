package com.pelbevia.tmqi;

/**
 * This is a container class for Destination Configuration Keys
 * @see javax.jms.Destination
 */

public class DestinationConfiguration {
    /* Private constructor suppresses default (public) constructor */

    private DestinationConfiguration() {
    }

    public static final String tmqiDestinationName = "tmqiDestinationName";
    /**
     * The JMQ aliases hold the same strings, so either constant addresses the same property.
     */
    public static final String JMQDestinationName = tmqiDestinationName;
    public static final String tmqiDestinationDescription = "tmqiDestinationDescription";
    public static final String JMQDestinationDescription = tmqiDestinationDescription;

    /**
     * Initial name and description put in place by Destination.setDefaultConfiguration.
     */
    public static final String I_INITIAL_DESTINATION_NAME = "Untitled_Destination_Object";
    public static final String I_INITIAL_DESTINATION_DESCRIPTION = "A Description for the Destination Object";


    public static final String TOPIC_SUB_QUEUE_NAME    = "tmqiTopicSubQueueName";  // topic sub queue name
    public static final String TOPIC_PUB_QUEUE_NAME    = "tmqiTopicPubQueueName";  // topic pub queue name
    /**
     * Defaults for the publish and subscribe queue names. Only topics receive them.
     */
    public static final String DEFAULT_TOPIC_PUB_QUEUE_NAME    = "TLQ.SYS.BROKER.SYN";
    public static final String DEFAULT_TOPIC_SUB_QUEUE_NAME    = "TLQ.SYS.BROKER.SUB";

    public static final String LOCAL_QUEUE_NAME     = "LocalQueueName";
    /**
     * Destination.setDefaultConfiguration gives each of these an empty value. TRIG_TYPE, TRIG_PARA
     * and QUEUE_TYPE are typed String and the rest Integer. LOCAL_QUEUE_NAME is set only for
     * queues.
     */
    public static final String MSG_NUM              = "MsgNum";  // queue limit num
    public static final String MSG_SIZE             = "MsgSize"; // queue limit message space
    public static final String QUE_SPACE_SIZE       = "QueSpaceSize";     // the max space to save message
    public static final String LOCAL_QUE_DATA_BUFF  = "LocalQueDataBuff"; // message cache
    public static final String MSG_ARRANG_MODE      = "MsgArrangeMode";   // Message Queuing Model
    public static final String USAGE_TYPE           = "UsageType";        // Queue Usage Property
    public static final String DEF_PRIORITY         = "DefPriority";      // DefPriority message priority
    public static final String DEF_PERSISTENCE      = "DefPersistence";   // message persistence flag
    public static final String TRIG_TYPE            = "TrigType";         // trigger mode
    public static final String TRIG_PROG_ID         = "TrigProgId";       // trigger identifier
    public static final String TRIG_AMOUNT          = "TrigAmount";       // trigger message number
    public static final String TRIG_PARA            = "TrigPara";         //trigger parameters
    public static final String QUEUE_TYPE           = "QueueType";

}
