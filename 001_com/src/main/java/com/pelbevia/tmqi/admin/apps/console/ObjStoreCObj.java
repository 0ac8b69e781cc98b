package com.pelbevia.tmqi.admin.apps.console;

import com.pelbevia.tmqi.admin.objstore.ObjStore;

/**
 * The console node of an object store; the objects it holds are the nodes below it.
 */
public class ObjStoreCObj extends ConsoleObj {

    private ObjStore objStore;

    public ObjStoreCObj(ObjStore objStore) {
        super(objStore, true);
        this.objStore = objStore;
    }

    public ObjStore getObjStore() {
        return objStore;
    }
}
