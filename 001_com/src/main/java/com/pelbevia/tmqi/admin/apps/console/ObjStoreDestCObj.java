package com.pelbevia.tmqi.admin.apps.console;

import com.pelbevia.tmqi.admin.objstore.ObjStore;

/**
 * The console node of a destination object (a Queue or a Topic) bound in an object store
 * under a lookup name; it is shown by its lookup name.
 */
public class ObjStoreDestCObj extends ConsoleObj {

    private ObjStore objStore;
    private String lookupName;
    private Object object;

    public ObjStoreDestCObj(ObjStore objStore, String lookupName, Object object) {
        super(lookupName, false);
        this.objStore = objStore;
        this.lookupName = lookupName;
        this.object = object;
    }

    public ObjStore getObjStore() {
        return objStore;
    }

    public String getLookupName() {
        return lookupName;
    }

    public Object getObject() {
        return object;
    }
}
