/*
 * Supplies the table for a list of destination objects in an object store: three localized column
 * headers, and for each row the console object itself, a localized queue or topic label, and the
 * stored destination name property.
 */
package com.pelbevia.tmqi.admin.apps.console;

import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.admin.resources.AdminConsoleResources;
import com.pelbevia.tmqi.admin.util.Globals;

public class ObjStoreDestListInspector extends TabledInspector {
 private static AdminConsoleResources     acr = Globals.getAdminConsoleResources();
 
 public String[] getColumnHeaders()
 {
      String[] columnNames = { acr.getString(acr.A1302), 
                               acr.getString(acr.A1307),
                               acr.getString(acr.A1308)
                             };
		return columnNames;
 }
 
 /**
  * Column 1 gives the topic or queue label and null for any other object; column 2 gives the
  * tmqiDestinationName property, null when the object is missing or not an AdministeredObject, and
  * an empty string if reading the property throws.
  */
 public Object getValueAtCollumn(ConsoleObj conObj, int col)
 {
    if (col == 0) {
        return conObj;
    }else if (col == 1) {
        Object o = ((ObjStoreDestCObj) conObj).getObject();
        if (o instanceof com.pelbevia.tmqi.Topic)
            return acr.getString(acr.A1202);
        else if (o instanceof com.pelbevia.tmqi.Queue)
            return acr.getString(acr.A1201);
    }else if (col == 2) {
        Object o = ((ObjStoreDestCObj) conObj).getObject();
		if ((o==null) || (!(o instanceof AdministeredObject)))
			return null;
		try{
          String lkupName=null;
          AdministeredObject ao = (AdministeredObject) o;
		  lkupName= ao.getProperty("tmqiDestinationName");
		  return lkupName;
		 }catch(Exception e){}
	    return "";
	 }
   

    return null;
 }     
}
