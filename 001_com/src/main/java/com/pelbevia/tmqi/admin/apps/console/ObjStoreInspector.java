/*
 * Supplies the table for listing object stores: the console object itself and its number of
 * children as text.
 */
package com.pelbevia.tmqi.admin.apps.console;

import com.pelbevia.tmqi.admin.resources.AdminConsoleResources;
import com.pelbevia.tmqi.admin.util.Globals;

public class ObjStoreInspector extends TabledInspector {
 private static AdminConsoleResources     acr = Globals.getAdminConsoleResources(); 
  
 public ObjStoreInspector() {}
  
 public String[] getColumnHeaders() {
   String[] columnNames = { acr.getString(acr.A1207), 
                            acr.getString(acr.A1208)
                          };
   return columnNames;
 }

  
 /**
  * Column 1 turns the child count into a string, so a store with 3 children shows "3"; any other
  * column gives null.
  */
 public Object getValueAtCollumn(ConsoleObj conObj, int col) {
    
   if (col == 0) {
    return conObj;
   }else if (col == 1)
     return Integer.toString(conObj.getChildCount());
  
   return null;
 }
}
