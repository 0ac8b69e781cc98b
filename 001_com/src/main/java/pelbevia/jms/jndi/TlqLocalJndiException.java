/*
 * Checked exception reporting any failure to load or validate the configuration.
 */
package pelbevia.jms.jndi;

public class TlqLocalJndiException extends Exception {
	
	public TlqLocalJndiException(String msg)
	{
		super(msg);
	}
}
