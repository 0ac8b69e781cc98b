package com.pelbevia.tmqi.admin.apps.console.event;

import com.pelbevia.tmqi.admin.objstore.ObjStore;

import java.util.EventObject;
import java.util.Properties;

/**
 * A request of the admin console about an object of an object store (for instance to update
 * a destination object), with what the user entered.
 */
public class ObjAdminEvent extends EventObject {

    private int type;
    private String lookupName;
    private ObjStore objStore;
    private int destType;
    private Properties objProps;
    private boolean readOnly;
    private boolean okAction;

    /**
     * @param source the component the request comes from
     * @param type the kind of request
     */
    public ObjAdminEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }

    public String getLookupName() {
        return lookupName;
    }

    public void setObjStore(ObjStore objStore) {
        this.objStore = objStore;
    }

    /**
     * @param destType 1 for a queue, 2 for a topic
     */
    public void setDestinationType(int destType) {
        this.destType = destType;
    }

    public int getDestinationType() {
        return destType;
    }

    public void setObjProperties(Properties objProps) {
        this.objProps = objProps;
    }

    public Properties getObjProperties() {
        return objProps;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Marks the request as coming from the OK button (the dialog may close once it is done).
     */
    public void setOKAction(boolean okAction) {
        this.okAction = okAction;
    }
}
