/*
 * Shows and submits the properties of one destination object held in an object store.
 * show(ObjStoreDestCObj) must run first: it keeps the console object and fills the lookup label,
 * destination label, text fields and read-only box from it. doOK then reads those widgets back,
 * collects non-blank values under the property names of a fresh Queue or Topic, and fires an admin
 * event carrying the lookup name, store, type, properties and read-only flag to listeners.
 */
package com.pelbevia.tmqi.admin.apps.console;

import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.admin.apps.console.event.ObjAdminEvent;
import com.pelbevia.tmqi.admin.objstore.ObjStore;
import com.pelbevia.tmqi.admin.resources.AdminConsoleResources;
import com.pelbevia.tmqi.admin.util.Globals;

import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.JOptionPane;

public class ObjStoreDestPropsDialog extends ObjStoreDestDialog {
 private static AdminConsoleResources acr = Globals.getAdminConsoleResources();
 private ObjStoreDestCObj osDestCObj;
 private static String[] close = { acr.getString(acr.A1081) };
 private static String[] okcancel = { "OK", "Cancel" };

 public ObjStoreDestPropsDialog(Frame parent)
 {
   super(parent, acr.getString(acr.A1300), 81);
   setHelpId("destination_obj_properties");
 }

 /**
  * Relies on osDestCObj having been set by show(ObjStoreDestCObj); this method neither writes the
  * store nor hides the dialog, leaving both to the listeners of the fired event.
  */
 public void doOK()
 {
	 String choice;
	 osDestCObj = osDestCObj;
     Object o = osDestCObj.getObject();
	 if (o instanceof AdministeredObject) {
		 AdministeredObject ao = (AdministeredObject) o;
		 String curVersion = AdministeredObject.getVERSION();
		 String objVersion = ao.getStoredVersion();
		 // When the stored version does not fit the current one, the user must confirm; choosing
		 // Cancel, index 1 of okcancel, returns before any event is fired.
		 if (!ao.isStoredVersionCompatible()) {
		 String list = acr.getString(acr.A2003, objVersion, curVersion);
		 int choiceFlag = JOptionPane.showOptionDialog(this,
		                                              list,
		                                              acr.getString(acr.A1300) + ": " +
		                                            		  acr.getString("A1516",acr.A2003),
		                                              JOptionPane.YES_NO_OPTION,
		                                              JOptionPane.WARNING_MESSAGE,
		                                              null,
		                                              okcancel,
		                                              okcancel[1]);
		   if (choiceFlag == 1)
                return ;
		 }
	 }
   String lookupName = lookupLabel.getText();
   lookupName = lookupName.trim();

   // A blank lookup name brings up an error dialog with a single close button and stops the
   // submit.
   if ((lookupName == null) || (lookupName.equals("")))
   {
    choice =  acr.getString("A3000");

    JOptionPane.showOptionDialog(this,
                                 choice,
                                 acr.getString(acr.A1300) + ": " +
                                 acr.getString("A1218","A3000"),
                                 JOptionPane.YES_NO_OPTION,
                                 JOptionPane.ERROR_MESSAGE,
                                 null,
                                 close,
                                 close[0]);
      return;
   }

   // 1 = queue, 2 = topic
   int type = 1;
   AdministeredObject firstObj = null;

   // The type is taken from the label text that show set, compared with the localized queue and
   // topic labels.
   if (destLabel.getText().equals(acr.getString(acr.A1201)))
   {
     type = 1;
     firstObj = new com.pelbevia.tmqi.Queue();
   }
   else if (destLabel.getText().equals(acr.getString(acr.A1202)))
   {
     type = 2;
     firstObj = new com.pelbevia.tmqi.Topic();
   }


   int i = 0;
   java.util.Properties props = firstObj.getConfiguration();

   // Fields are matched to property names by position, so textItems must follow the same order as
   // the enumeration used in show; a blank field leaves that key as it is in the fresh object's
   // configuration.
   Enumeration e = firstObj.enumeratePropertyNames();
   while(e.hasMoreElements()){
     String pKey = (String)e.nextElement();
     String pValue = textItems[i].getText();
     pValue = pValue.trim();
     if(!((pValue.trim()).equals(""))){
       props.put(pKey, pValue);
     }
     i++;
   }
   ObjAdminEvent oae = new ObjAdminEvent(this, 5);
   ObjStore newObjStore = osDestCObj.getObjStore();
   oae.setLookupName(lookupName);
   oae.setObjStore(newObjStore);
   oae.setDestinationType(type);
   oae.setObjProperties(props);

   if (checkBox.isSelected()) oae.setReadOnly(true);
   else  oae.setReadOnly(false);
   
   oae.setOKAction(true);      
   fireAdminEventDispatched(oae);
 }

 public void doApply()
 {
 }

 public void doReset()
 {
 }

 public void doCancel()
 {
   hide();
 }

 public void doClose()
 {
   hide();
 }

 public void doClear()
 {
 }
 
 /**
  * Left empty so the dialog opens only through show(ObjStoreDestCObj), which ends by calling
  * super.show().
  */
 public void show()
 {
 }

 public void show(ObjStoreDestCObj osDestCObj)
 {
   this.osDestCObj = osDestCObj;

   ObjStore os = osDestCObj.getObjStore();

   String lookupName = null;
   lookupName = osDestCObj.getLookupName();
   lookupLabel.setText(lookupName);

   Object o = osDestCObj.getObject();

   // Any object that is not a Queue gets the topic label.
   if (o instanceof com.pelbevia.tmqi.Queue)
   {
    destLabel.setText(acr.getString(acr.A1201));
   }
   else
   {
    destLabel.setText(acr.getString(acr.A1202));
   }

   int i = 0;
   AdministeredObject ao = (AdministeredObject) o;
   java.util.Properties props = ao.getConfiguration();
   Enumeration e = ao.enumeratePropertyNames();
   while(e.hasMoreElements()) {
   String pKey = (String)e.nextElement();
   String pValue;
   // A property that cannot be read leaves its field empty instead of stopping the fill.
   try{
     pValue=(String) ao.getProperty(pKey);
     textItems[i].setText(pValue);
   } catch (Exception obe){
     textItems[i].setText("");
   }
   i++;
   }

    if (ao.isReadOnly())
    {
     checkBox.setSelected(true);
    }
    else
    {
     checkBox.setSelected(false);
    }

   // Focus goes to the first field only when the object has at least one configured property.
   if (props.size() > 0)
   {
     textItems[0].requestFocus();
   }

  super.show();
 }
}
