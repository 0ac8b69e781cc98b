package com.pelbevia.tmqi.jmsclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * An object message (packet type 5): setObject serializes the object at once, so later changes to
 * it do not reach the message; getObject returns a new copy each time. The body travels as the
 * Java serialization bytes.
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage
{
    private byte[] objectBytes = null;

    public ObjectMessageImpl(int protocolType)
    {
        super(protocolType);
        setPacketType(5);
    }

    public void setObject(Serializable object) throws JMSException
    {
        checkMessageAccess();
        if (object == null) {
            objectBytes = null;
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.close();
            objectBytes = bos.toByteArray();
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public Serializable getObject() throws JMSException
    {
        if (objectBytes == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
            try {
                return (Serializable) ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4015");
            return null;
        }
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        objectBytes = null;
    }

    public void setMessageBodyToPacket() throws JMSException
    {
        writeMessageBody(objectBytes);
    }

    public void getMessageBodyFromPacket() throws JMSException
    {
        objectBytes = readMessageBody();
    }
}
