/*
 * Declares how file sending is interrupted by message id, how the pending interrupt is read and
 * cleared, and how a file message is removed.
 */
package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.remote.protocol.command.MessageId;

import javax.jms.JMSException;

public interface FileSendingController
{
	void interruptFileSending(MessageId transferTo);
	
	MessageId getWantInterruptMessage();
	
	void cleanInterrupted();
	
	void removeFilemessage(MessageId transferTo,boolean needWait) throws JMSException;
}
