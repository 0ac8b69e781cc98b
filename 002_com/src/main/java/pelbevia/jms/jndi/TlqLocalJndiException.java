/*
 * Checked exception carrying only a message, raised by the local JNDI file parsing and its value
 * checks.
 */
package pelbevia.jms.jndi;

/**
 * JNDI服务异常类
 */
@SuppressWarnings("serial")
public class TlqLocalJndiException extends Exception 
{
	public TlqLocalJndiException(String msg) {
		super(msg);
	}
}
