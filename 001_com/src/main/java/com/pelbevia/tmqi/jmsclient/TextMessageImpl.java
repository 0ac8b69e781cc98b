package com.pelbevia.tmqi.jmsclient;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A text message (packet type 1); the body travels as the UTF-8 bytes of the text.
 */
public class TextMessageImpl extends MessageImpl implements TextMessage
{
    private String text = null;

    public TextMessageImpl(int protocolType)
    {
        super(protocolType);
        setPacketType(1);
    }

    public void setText(String text) throws JMSException
    {
        checkMessageAccess();
        this.text = text;
    }

    public String getText() throws JMSException
    {
        return text;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        text = null;
    }

    public void setMessageBodyToPacket() throws JMSException
    {
        try {
            writeMessageBody(text == null ? null : text.getBytes("UTF-8"));
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4014");
        }
    }

    public void getMessageBodyFromPacket() throws JMSException
    {
        byte[] body = readMessageBody();
        try {
            text = (body == null) ? null : new String(body, "UTF-8");
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "C4015");
        }
    }

    public String toString()
    {
        return "\nText:\t" + text + super.toString();
    }
}
