/*
 * Supplies the table for a list of object stores: the console object and a localized open or
 * closed status read from its ObjStore.
 */
package com.pelbevia.tmqi.admin.apps.console;

import com.pelbevia.tmqi.admin.objstore.ObjStore;
import com.pelbevia.tmqi.admin.resources.AdminConsoleResources;
import com.pelbevia.tmqi.admin.util.Globals;

public class ObjStoreListInspector extends TabledInspector {
 private static AdminConsoleResources     acr = Globals.getAdminConsoleResources(); 
 
 public String[] getColumnHeaders() {
   String[] columnNames = { acr.getString(acr.A1310), 
                            acr.getString(acr.A1313)
                          };
   return columnNames;
 }
 
 /**
  * The status column gives null for any row that is not an ObjStoreCObj, so the cast below runs
  * only on store nodes; columns past 1 also give null.
  */
 public Object getValueAtCollumn(ConsoleObj conObj, int col) {
  if (col == 0) {
    return conObj;
  }else if (col == 1) {
    if ( !(conObj instanceof ObjStoreCObj))
        return null;
    ObjStore os = ((ObjStoreCObj) conObj).getObjStore();
    if (os.isOpen())
      return acr.getString(acr.A1211);
    else
      return acr.getString(acr.A1212);
  }
    
  return null;
 }
}
