package pelbevia.jms.jndi;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The JNDI context of a provider URL listing several servers (tlq://a:p1,tlq://b:p2): a lookup or bind
 * goes to the servers in the order of the URL, and the first that answers gives the result; it fails
 * with the error of the first server only if none answers. Servers that could not be reached when the
 * context was made (null entries) are skipped. Like {@link SocketNamingContext}, it offers no other
 * naming operations.
 */
@SuppressWarnings({"rawtypes"})
public class MutilUrlSocketNamingContext implements Context {
    static Logger logger = LoggerFactory.getLogger(MutilUrlSocketNamingContext.class);

    private Hashtable env;
    private SocketNamingContext[] contexts;

    public MutilUrlSocketNamingContext(Hashtable env, SocketNamingContext[] contexts) {
        this.env = env;
        this.contexts = contexts;
    }

    public Object lookup(String name) throws NamingException {
        NamingException first = null;
        for (int i = 0; i < contexts.length; i++) {
            if (contexts[i] == null) {
                continue;
            }
            try {
                return contexts[i].lookup(name);
            } catch (NamingException e) {
                logger.debug("lookup of {} failed on jndi server {}, trying the next one", name, new Integer(i));
                if (first == null) {
                    first = e;
                }
            }
        }
        throw noServer(first);
    }

    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public void bind(String name, Object obj) throws NamingException {
        NamingException first = null;
        for (int i = 0; i < contexts.length; i++) {
            if (contexts[i] == null) {
                continue;
            }
            try {
                contexts[i].bind(name, obj);
                return;
            } catch (NamingException e) {
                logger.debug("bind of {} failed on jndi server {}, trying the next one", name, new Integer(i));
                if (first == null) {
                    first = e;
                }
            }
        }
        throw noServer(first);
    }

    private static NamingException noServer(NamingException first) {
        return first != null ? first : new NamingException("all jndi server cant used!");
    }

    public void bind(Name name, Object obj) throws NamingException {
    }

    public void close() throws NamingException {
        for (int i = 0; i < contexts.length; i++) {
            if (contexts[i] != null) {
                contexts[i].close();
            }
        }
    }

    public Hashtable getEnvironment() throws NamingException {
        return env;
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return null;
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return null;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return null;
    }

    public String composeName(String name, String prefix) throws NamingException {
        return null;
    }

    public Context createSubcontext(Name name) throws NamingException {
        return null;
    }

    public Context createSubcontext(String name) throws NamingException {
        return null;
    }

    public void destroySubcontext(Name name) throws NamingException {
    }

    public void destroySubcontext(String name) throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        return null;
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return null;
    }

    public NameParser getNameParser(String name) throws NamingException {
        return null;
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return null;
    }

    public NamingEnumeration list(String name) throws NamingException {
        return null;
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return null;
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return null;
    }

    public Object lookupLink(Name name) throws NamingException {
        return null;
    }

    public Object lookupLink(String name) throws NamingException {
        return null;
    }

    public void rebind(Name name, Object obj) throws NamingException {
    }

    public void rebind(String name, Object obj) throws NamingException {
    }

    public void rename(Name oldName, Name newName) throws NamingException {
    }

    public void rename(String oldName, String newName) throws NamingException {
    }

    public void unbind(Name name) throws NamingException {
    }

    public void unbind(String name) throws NamingException {
    }
}
