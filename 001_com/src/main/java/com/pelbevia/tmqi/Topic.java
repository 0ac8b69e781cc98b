package com.pelbevia.tmqi;

import com.pelbevia.tmqi.naming.AdministeredObjectFactory;
import com.pelbevia.tmqi.naming.ReferenceGenerator;

import javax.jms.JMSException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * Topic destination that JNDI can bind through getReference().
 */
public class Topic extends BasicTopic implements Referenceable {
    /** Creates new Topic */
    public Topic() {
        super();
    }

    public Topic(String name) throws javax.jms.JMSException {
        super(name);
    }
    /**
     * getReference() is needed for JNDI to do binding. This returns
     * the javax.naming.Reference instance that holds the class name of this
     * object and its factory. JNDI can use this info to generate this object
     * from the data present in the returned Reference object
     * @return the generated Reference Object
     */
    public Reference getReference(){
        // The reference names AdministeredObjectFactory, so a lookup rebuilds the topic through
        // that factory.
        return ReferenceGenerator.getReference(this,
            AdministeredObjectFactory.class.getName());
    }
    /**
     * sets the message Destination name for this Destination object
     * @param name Topic name
     */
    public void setName(String name) {
        // Unlike the constructor, a bad name throws an unchecked IllegalArgumentException, and the
        // temporary prefix is not consulted.
        if( DestinationName.isSyntaxValid(name) )
            configuration.put(DestinationConfiguration.tmqiDestinationName, name);
        else
            throw new IllegalArgumentException("MQ:Topic:Invalid Topic Name - "+name);
    }


/**
    Sets the description for this destination object.

    @param description JMSDescription to be set

  */
  public void setDescription(String description){
    // Stored unchecked. Properties rejects a null value with NullPointerException.
    configuration.put(DestinationConfiguration.tmqiDestinationDescription,description);
  }

/**
    Returns the description for this destination object.

   @return  The description of this destination

  */
  public String getDescription() {
    // A failed lookup returns "" instead of throwing.
    try {
        return getProperty(DestinationConfiguration.tmqiDestinationDescription);
    } catch (JMSException jmse){
        return "";
    }

  }

}
