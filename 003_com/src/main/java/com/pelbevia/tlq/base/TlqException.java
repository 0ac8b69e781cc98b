/*
 * Checked exception that carries a cause string and two integer error numbers; getErrorCause and
 * getErrorCode both return that string.
 */
package com.pelbevia.tlq.base;

public final class TlqException extends Exception {
	private int tlqExpno;
    private int sysExpno;
    private String cause;
    
    public TlqException(String cause)
    {
       super(cause);
       this.cause=cause;
    }

    public int getTlqErrno() {
        return tlqExpno;
    }

    public int getSysErrno() {
        return sysExpno;
    }

    public String getErrorCause() {
        return cause;
    }
    
    public String getErrorCode() {
        return cause;
    }

    /**
     * With cause "x" this gives "com.pelbevia.tlq.base.TlqException: x:syserr:N,tlqerrno:M:x", the
     * cause appearing twice because super.toString already includes the message.
     */
    public String toString() {
        StringBuffer ps=new StringBuffer();
        ps.append(super.toString());
        ps.append(":syserr:");
        ps.append(sysExpno);
        ps.append(",tlqerrno:");
        ps.append(tlqExpno);
        ps.append(":");
        ps.append(cause);
        return ps.toString();
    }
}
