package com.pelbevia.tmqi.admin.apps.console;

import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.admin.apps.console.event.ObjAdminEvent;
import com.pelbevia.tmqi.admin.resources.AdminConsoleResources;
import com.pelbevia.tmqi.admin.util.Globals;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The modal dialog of a destination object of an object store: its lookup name, its type
 * (queue or topic), one text field per property of that type of destination and a read-only
 * box, with the buttons chosen by the caller; a subclass says what each button does.
 * Requests are handed to the console as the property "adminEvent" (addPropertyChangeListener).
 */
public abstract class ObjStoreDestDialog extends JDialog {

    private static AdminConsoleResources acr = Globals.getAdminConsoleResources();

    // The buttons, bits of the mask given to the constructor.
    private static final int OK = 1;
    private static final int CANCEL = 16;
    private static final int HELP = 64;

    private static final String ADMIN_EVENT = "adminEvent";

    protected JLabel lookupLabel = new JLabel();
    protected JLabel destLabel = new JLabel(acr.getString(AdminConsoleResources.A1201));
    protected JTextField[] textItems;
    protected JCheckBox checkBox = new JCheckBox(acr.getString("A1303"));

    private JPanel propsPanel = new JPanel(new GridLayout(0, 2, 5, 5));
    private String helpId;

    /**
     * @param parent the console window
     * @param title the title of the dialog
     * @param buttons the buttons to show: sum of 1 OK, 16 Cancel, 64 Help
     */
    public ObjStoreDestDialog(Frame parent, String title, int buttons) {
        super(parent, title, true);

        JPanel namePanel = new JPanel(new GridLayout(0, 2, 5, 5));
        namePanel.add(new JLabel(acr.getString(AdminConsoleResources.A1302) + ":"));
        namePanel.add(lookupLabel);
        namePanel.add(new JLabel(acr.getString(AdminConsoleResources.A1307) + ":"));
        namePanel.add(destLabel);

        buildPropertyRows();
        // The rows follow the type of destination shown.
        destLabel.addPropertyChangeListener("text", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                buildPropertyRows();
                pack();
            }
        });

        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.add(namePanel, BorderLayout.NORTH);
        center.add(new JScrollPane(propsPanel), BorderLayout.CENTER);
        center.add(checkBox, BorderLayout.SOUTH);
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        addButton(buttonPanel, buttons, OK, "A1080");
        addButton(buttonPanel, buttons, CANCEL, "A1082");
        addButton(buttonPanel, buttons, HELP, "A1083");

        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Sets the topic of the help the Help button shows.
     */
    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public abstract void doOK();

    public abstract void doCancel();

    /**
     * Hands a request to the console: the listeners of the property "adminEvent" receive it
     * as the new value.
     */
    protected void fireAdminEventDispatched(ObjAdminEvent oae) {
        firePropertyChange(ADMIN_EVENT, null, oae);
    }

    /**
     * One row (name, text field) per property of the type of destination shown in destLabel,
     * in the order the destination enumerates them.
     */
    private void buildPropertyRows() {
        AdministeredObject dest;
        if (acr.getString(AdminConsoleResources.A1202).equals(destLabel.getText())) {
            dest = new com.pelbevia.tmqi.Topic();
        } else {
            dest = new com.pelbevia.tmqi.Queue();
        }
        propsPanel.removeAll();
        textItems = new JTextField[dest.getConfiguration().size()];
        int i = 0;
        Enumeration e = dest.enumeratePropertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            textItems[i] = new JTextField(20);
            propsPanel.add(new JLabel(name + ":"));
            propsPanel.add(textItems[i]);
            i++;
        }
        propsPanel.revalidate();
    }

    private void addButton(JPanel panel, int buttons, final int button, String textKey) {
        if ((buttons & button) == 0) {
            return;
        }
        JButton b = new JButton(acr.getString(textKey));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                switch (button) {
                case OK:
                    doOK();
                    break;
                case CANCEL:
                    doCancel();
                    break;
                default:
                    JOptionPane.showMessageDialog(ObjStoreDestDialog.this,
                            acr.getString("help." + helpId), getTitle(),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        panel.add(b);
    }
}
