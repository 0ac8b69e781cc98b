/*
 * A JMSException holding error text plus two int codes. Only cause is set by the constructor, so
 * both codes stay 0 unless they are assigned elsewhere.
 */
package com.pelbevia.tlq.basement;

import javax.jms.JMSException;

public class TlqException extends JMSException{

	protected int tlqExpno;
	protected int sysExpno;
	protected String cause;

	public TlqException(String errorInfo) {
		super(errorInfo);
		this.cause = errorInfo;
	}

	public int getTlqErrno(){
		return this.tlqExpno;
	}

	public int getSysErrno(){
		return this.sysExpno;
	}

	public String getErrorCause(){
		return this.cause;
	}

	/**
	 * Returns the same text as getErrorCause, not a number.
	 */
	public String getErrorCode(){
		return this.cause;
	}

	/**
	 * With message "x" and both codes 0, this yields super's text followed by
	 * ":syserr:0,tlqerrno:0:x".
	 */
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append(super.toString());
		buf.append(":syserr:");
		buf.append(sysExpno);
		buf.append(",tlqerrno:");
		buf.append(tlqExpno);
		buf.append(":");
		buf.append(cause);
		return buf.toString();
	}
}
