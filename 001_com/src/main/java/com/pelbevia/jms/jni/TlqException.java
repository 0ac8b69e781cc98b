/*
 * Exception for this package whose toString appends the inherited system and TLQ error numbers and
 * the cause to the base text.
 */
package com.pelbevia.jms.jni;

public final class TlqException extends com.pelbevia.tlq.basement.TlqException {

	public TlqException(String msg){
		super(msg);
	}

	/**
	 * Sets the inherited tlqExpno that toString prints after "tlqerrno:".
	 */
	public void setTlqErrno(int errNo){
		tlqExpno = errNo;
	}

	public String toString(){ 
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(":syserr:");
		sb.append(sysExpno);
		sb.append(",tlqerrno:");
		sb.append(tlqExpno);
		sb.append(":");
		sb.append(cause);
		return sb.toString();

	}
}
