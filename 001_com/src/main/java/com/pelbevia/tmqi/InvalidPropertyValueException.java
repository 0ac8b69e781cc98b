package com.pelbevia.tmqi;

import javax.jms.JMSException;

/**
 This exception is thrown when an invalid value to a property is given.
 */

public class InvalidPropertyValueException extends JMSException {

    public InvalidPropertyValueException(String propertyName, String propertyValue) {
        // The message is "name=value", e.g. "MsgNum=abc". No error code is set.
        super(propertyName+"="+propertyValue);
    }

}
