/*
 * Abstract base for message destinations, holding a name, a type bit mask, a class name field and
 * raw property bytes. The static createDestination reads the type mask through isQueue, isTopic
 * and isTemporary and builds one of four concrete subclasses. getDestinationClass derives its
 * answer from the runtime subclass, not from the stored field.
 */
package com.pelbevia.remote.protocol.command;

public abstract  class Destination implements DataStructure {

    /**
     * The three constants are bit flags that combine in one int: queue or topic in the low bits,
     * plus the temporary bit.
     */
    public static final int DEST_TYPE_QUEUE = 0x1;

    public static final int DEST_TYPE_TOPIC = 0x2;

    public static final int DEST_TEMP = 0x10;

    protected String DestinationName;
    protected String DestinationClass;
    protected byte[] propertyData;
    /**
     * @return the propertyData
     */
    public byte[] getPropertyData() {
        return propertyData;
    }

    /**
     * @param propertyData
     *            the propertyData to set
     */
    public void setPropertyData(byte[] propertyData) {
        this.propertyData = propertyData;
    }

    public String getDestinationClass() {
        // Ignores the DestinationClass field and picks a fixed class name by runtime type. Any
        // subclass other than the three tested ones, including the temporary topic, falls to the
        // last branch.
        if(this instanceof TmqiQueue) {
            return "com.pelbevia.tmqi.Queue";
        } else if(this instanceof TmqiTempQueue){
            return "com.pelbevia.tmqi.jmsclient.TemporaryQueueImpl";
        } else if(this instanceof TmqiTopic) {
            return "com.pelbevia.tmqi.Topic";
        } else {
            return "com.pelbevia.tmqi.jmsclient.TemporaryTopicImpl";
        }
        
    }
    public void setDestinationClass(String destinationClass) {
        this.DestinationClass = destinationClass;
    }
    

    /**
     * Set only through setDestinationType; the constructors do not fill it in, not even from the
     * type passed to createDestination.
     */
    protected int DestinationType;

    public Destination() {

    }

    protected Destination(String channelProxy) {

        this.DestinationName = channelProxy;

    }

    
    /**
     * create the Destination special instance by type
     * 
     * @param DestinationName
     * @param DestinationType
     * @return
     */
    public static Destination createDestination(String DestinationName, int DestinationType) {
        // Queue is checked before topic, so a mask with both bits, 0x3, becomes a plain queue.
        // 0x11 gives a temporary queue, 0x12 a temporary topic, and 0x10 alone, or 0, returns
        // null.
        if (Destination.isQueue(DestinationType)) {
            if (Destination.isTemporary(DestinationType)) {
                return new TmqiTempQueue(DestinationName);
            }
            return new TmqiQueue(DestinationName);
        } else if (Destination.isTopic(DestinationType)) {
            if (Destination.isTemporary(DestinationType)) {
                return new TmqiTempTopic(DestinationName);
            } else {
                return new TmqiTopic(DestinationName);
            }
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints the stored DestinationClass field, which stays null unless setDestinationClass
        // was called; this can differ from what getDestinationClass returns.
        return " [DestinationClass=" + DestinationClass + ", DestinationName=" + DestinationName + "]";
    }

    /**
     * judge channel type is queue
     * 
     * @param channelType
     * @return
     */
    public static boolean isQueue(int channelType) {

        // Tests only bit 0x1, so any odd value counts as a queue, for example 0x11 or 0x13.
        return (channelType & DEST_TYPE_QUEUE) == 1;

    }

    /**
     * judge channel type is topic
     * 
     * @param channelType
     * @return
     */
    public static boolean isTopic(int channelType) {

        return (channelType & DEST_TYPE_TOPIC) == 2;

    }

    /**
     * judge channel type is temporary with topic or queue
     * 
     * @param channelType
     * @return
     */
    public static boolean isTemporary(int channelType) {

        // True when the 0x10 bit is set, whatever the queue and topic bits hold.
        return (channelType & DEST_TEMP) == DEST_TEMP;

    }

    public String getDestinationName() {
        return DestinationName;
    }

    public void setDestinationName(String destinationName) {
        this.DestinationName = destinationName;
    }

    /**
     * @return the destType
     */
    public int getDestinationType() {
        return DestinationType;
    }

    /**
     * @param destType
     *            the destType to set
     */
    public void setDestinationType(int destType) {
        this.DestinationType = destType;
    }

    public abstract byte getDataStructureType();
    
    public boolean isMarshallAware() {
        return false;
    }

}
