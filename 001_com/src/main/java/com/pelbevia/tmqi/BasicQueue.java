package com.pelbevia.tmqi;

import javax.jms.JMSException;

/**
 * A queue destination (javax.jms.Queue); its name is the destination name.
 */
public class BasicQueue extends Destination implements javax.jms.Queue {

    public BasicQueue() {
        super();
    }

    public BasicQueue(String name) throws JMSException {
        super(name);
    }

    public boolean isQueue() {
        return true;
    }

    public boolean isTemporary() {
        return false;
    }
}
