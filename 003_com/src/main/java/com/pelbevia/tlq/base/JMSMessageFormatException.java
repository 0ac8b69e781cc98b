/*
 * A JMSException whose getMessage returns the text the constructor stored in its own msg field.
 */
package com.pelbevia.tlq.base;

import javax.jms.JMSException;

public class JMSMessageFormatException extends JMSException {
	String msg = null;
	
	public JMSMessageFormatException(String msg) {
		super(msg);
		this.msg = msg;
	}
	
	public String getMessage() {
		return msg;
	}
}
