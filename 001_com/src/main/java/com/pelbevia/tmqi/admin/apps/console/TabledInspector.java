package com.pelbevia.tmqi.admin.apps.console;

import java.awt.BorderLayout;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * An inspector of the admin console that shows console objects as the rows of a table:
 * one row per node below the inspected one, one column per header a subclass names.
 */
public abstract class TabledInspector extends JPanel {

    protected JTable table = new JTable();

    public TabledInspector() {
        super(new BorderLayout());
        table.setDefaultEditor(Object.class, null);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public abstract String[] getColumnHeaders();

    public abstract Object getValueAtCollumn(ConsoleObj conObj, int col);

    /**
     * Shows the nodes below conObj, each cell the value a subclass gives for its column.
     */
    public void inspectConsoleObj(ConsoleObj conObj) {
        String[] headers = getColumnHeaders();
        DefaultTableModel model = new DefaultTableModel(headers, 0);
        Enumeration e = conObj.children();
        while (e.hasMoreElements()) {
            ConsoleObj child = (ConsoleObj) e.nextElement();
            Object[] row = new Object[headers.length];
            for (int col = 0; col < headers.length; col++) {
                row[col] = getValueAtCollumn(child, col);
            }
            model.addRow(row);
        }
        table.setModel(model);
    }
}
