// Stands in for the admin console program, which is not in the tree (not the product): it hosts
// the console screens of com.pelbevia.tmqi.admin.apps.console as the console would.
package stubs.console;

import com.pelbevia.tmqi.Queue;
import com.pelbevia.tmqi.Topic;
import com.pelbevia.tmqi.admin.apps.console.ObjStoreCObj;
import com.pelbevia.tmqi.admin.apps.console.ObjStoreDestCObj;
import com.pelbevia.tmqi.admin.apps.console.ObjStoreDestListInspector;
import com.pelbevia.tmqi.admin.apps.console.ObjStoreDestPropsDialog;
import com.pelbevia.tmqi.admin.apps.console.event.ObjAdminEvent;
import com.pelbevia.tmqi.admin.objstore.ObjStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A frame showing an ObjStoreDestListInspector on an open object store that holds a queue and a
 * topic, and the ObjStoreDestPropsDialog on the queue; each "adminEvent" the dialog dispatches is
 * printed. Run: ./run stubs.console.ConsoleExample (with no display: xvfb-run ./run ...).
 */
public class ConsoleExample {

    public static void main(String[] args) throws Exception {
        ObjStore store = new ObjStore() {
            public boolean isOpen() {
                return true;
            }
        };
        final ObjStoreCObj storeNode = new ObjStoreCObj(store);
        final ObjStoreDestCObj queueNode = new ObjStoreDestCObj(store, "jndiq1", new Queue("lq1"));
        storeNode.add(queueNode);
        storeNode.add(new ObjStoreDestCObj(store, "jndit1", new Topic("topic1")));

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Object Store");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                ObjStoreDestListInspector inspector = new ObjStoreDestListInspector();
                inspector.inspectConsoleObj(storeNode);
                frame.getContentPane().add(inspector);
                frame.pack();
                frame.setVisible(true);

                ObjStoreDestPropsDialog dialog = new ObjStoreDestPropsDialog(frame);
                dialog.addPropertyChangeListener("adminEvent", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        ObjAdminEvent oae = (ObjAdminEvent) evt.getNewValue();
                        System.out.println("adminEvent: lookup name " + oae.getLookupName()
                                + ", type " + oae.getDestinationType() + ", read-only " + oae.isReadOnly()
                                + ", properties " + oae.getObjProperties());
                    }
                });
                dialog.show(queueNode);
            }
        });
    }
}
