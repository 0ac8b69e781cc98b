package com.pelbevia.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message that carries a file: the sender names the file, the receiver gets the path of its copy.
 */
public interface FileMessage extends Message
{
    public String getFile();

    public void setFile(String fileName) throws JMSException;
}
