/*
 * Serves initial contexts from a local file: the provider URL in the environment is taken as a
 * file path, blank or missing paths fail with NamingException, and an existing file's absolute
 * path goes to TlqLocalJndiContext.
 */
package pelbevia.jms.jndi;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * jndi factory.loading configuration file and building JNDI.
 */
public class TlqLocalJndiFactory implements InitialContextFactory {

	public TlqLocalJndiFactory() {
	}

	@Override
	public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
		// A value that is not a String throws ClassCastException here.
		String s = (String) env.get(Context.PROVIDER_URL);

		if (s != null && !s.trim().equals("")) {
			File file = new File(s);
			if (!file.exists()) {
				throw new NamingException(s + " not found");
			}
			return new TlqLocalJndiContext(file.getAbsolutePath());
		} else {
			throw new NamingException(Context.PROVIDER_URL + " is null");
		}
	}
}
