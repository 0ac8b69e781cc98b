package com.pelbevia.tmqi.naming;

import com.pelbevia.tmqi.AdministeredObject;

import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Builds the JNDI Reference of an administered object: its class, the factory that rebuilds it,
 * then the addresses "version" (stored form), "readOnly" and one per configuration property.
 */
public class ReferenceGenerator {

    static final String REF_VERSION = "version";
    static final String REF_READONLY = "readOnly";

    private ReferenceGenerator() {
    }

    public static Reference getReference(AdministeredObject ao, String factoryName) {
        Reference ref = new Reference(ao.getClass().getName(), factoryName, null);
        ref.add(new StringRefAddr(REF_VERSION, AdministeredObject.getVERSION()));
        ref.add(new StringRefAddr(REF_READONLY, String.valueOf(ao.isReadOnly())));
        Properties configuration = ao.getConfiguration();
        for (Enumeration e = configuration.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            ref.add(new StringRefAddr(name.toString(), String.valueOf(configuration.get(name))));
        }
        return ref;
    }
}
