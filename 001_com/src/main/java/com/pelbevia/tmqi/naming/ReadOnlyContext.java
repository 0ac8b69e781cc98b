package com.pelbevia.tmqi.naming;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * A JNDI context over a fixed set of bindings (JNDI name → object), taken when the context is
 * made. Lookups and listings only: binding, renaming and subcontexts are not supported.
 */
public class ReadOnlyContext implements Context {

    private final Hashtable environment;
    private final Map bindings;

    public ReadOnlyContext(Hashtable environment, Map data) {
        this.environment = new Hashtable(environment);
        this.bindings = new HashMap(data);
    }

    public Object lookup(String name) throws NamingException {
        if (name.length() == 0) {
            return new ReadOnlyContext(environment, bindings);
        }
        Object value = bindings.get(name);
        if (value == null) {
            throw new NameNotFoundException(name);
        }
        return value;
    }

    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    public NamingEnumeration list(String name) throws NamingException {
        return bindingsOf(name, false);
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return bindingsOf(name, true);
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    private NamingEnumeration bindingsOf(String name, boolean withObjects) throws NamingException {
        if (name.length() == 0) {
            return new BindingEnumeration(bindings.entrySet().iterator(), withObjects);
        }
        Object value = lookup(name);
        if (!(value instanceof Context)) {
            throw new NotContextException(name);
        }
        Context context = (Context) value;
        return withObjects ? context.listBindings("") : context.list("");
    }

    public void bind(String name, Object obj) throws NamingException {
        throw readOnly();
    }

    public void bind(Name name, Object obj) throws NamingException {
        throw readOnly();
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw readOnly();
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw readOnly();
    }

    public void unbind(String name) throws NamingException {
        throw readOnly();
    }

    public void unbind(Name name) throws NamingException {
        throw readOnly();
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw readOnly();
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw readOnly();
    }

    public Context createSubcontext(String name) throws NamingException {
        throw readOnly();
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw readOnly();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw readOnly();
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw readOnly();
    }

    private OperationNotSupportedException readOnly() {
        return new OperationNotSupportedException("read-only context");
    }

    public NameParser getNameParser(String name) throws NamingException {
        return new NameParserImpl();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return new NameParserImpl();
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        Name result = (Name) prefix.clone();
        result.addAll(name);
        return result;
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        return (Hashtable) environment.clone();
    }

    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        return "";
    }

    /** The bindings as NameClassPairs, or as Bindings with their objects. */
    private static class BindingEnumeration implements NamingEnumeration {
        private final Iterator entries;
        private final boolean withObjects;

        BindingEnumeration(Iterator entries, boolean withObjects) {
            this.entries = entries;
            this.withObjects = withObjects;
        }

        public boolean hasMore() {
            return entries.hasNext();
        }

        public Object next() {
            Map.Entry entry = (Map.Entry) entries.next();
            String name = entry.getKey().toString();
            Object value = entry.getValue();
            return withObjects ? new Binding(name, value) : new NameClassPair(name, value.getClass().getName());
        }

        public boolean hasMoreElements() {
            return hasMore();
        }

        public Object nextElement() {
            return next();
        }

        public void close() {
        }
    }
}
