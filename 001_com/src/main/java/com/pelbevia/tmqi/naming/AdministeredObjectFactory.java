package com.pelbevia.tmqi.naming;

import com.pelbevia.tmqi.AdministeredObject;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory that rebuilds an administered object (a Queue, a Topic) from the
 * Reference written by {@link ReferenceGenerator}.
 */
public class AdministeredObjectFactory implements ObjectFactory {

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
        if (!(obj instanceof Reference)) {
            return null;
        }
        Reference ref = (Reference) obj;
        AdministeredObject ao = (AdministeredObject) Class.forName(ref.getClassName()).newInstance();
        ao.setStoredVersion((String) ref.get(ReferenceGenerator.REF_VERSION).getContent());
        ao.setReadOnly(Boolean.valueOf((String) ref.get(ReferenceGenerator.REF_READONLY).getContent()).booleanValue());
        for (int i = 2; i < ref.size(); i++) {
            RefAddr addr = ref.get(i);
            ao.setProperty(addr.getType(), (String) addr.getContent());
        }
        return ao;
    }
}
