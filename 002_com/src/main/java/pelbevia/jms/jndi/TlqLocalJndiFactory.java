/*
 * Builds a naming context from the PROVIDER_URL environment entry, treated as a file path that
 * must be non-blank and exist. Its absolute path is passed to TlqLocalJndiContext.
 */
package pelbevia.jms.jndi;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class TlqLocalJndiFactory implements InitialContextFactory {

	public TlqLocalJndiFactory() {	}
	
	@Override
	public Context getInitialContext(Hashtable<?, ?> environment)
			throws NamingException {
		String urlPath = (String)environment.get(Context.PROVIDER_URL);
		if(urlPath != null && !urlPath.trim().equals("")) {
			File f = new File(urlPath);
			if(!f.exists())	{
				throw new NamingException(urlPath+" not found");
			}
			return new TlqLocalJndiContext(f.getAbsolutePath());
		}
		// This is reached for both a missing and a blank URL, so the message says null in either
		// case.
		throw new NamingException(Context.PROVIDER_URL + " is null");
	}
}
