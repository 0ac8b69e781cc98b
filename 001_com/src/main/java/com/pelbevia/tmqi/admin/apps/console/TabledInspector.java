package com.pelbevia.tmqi.admin.apps.console;

/**
 * An inspector of the admin console that shows console objects as the rows of a table:
 * a subclass names the columns and gives the value of each column of a row.
 */
public abstract class TabledInspector {

    /**
     * Returns the headers of the columns of the table.
     */
    public abstract String[] getColumnHeaders();

    /**
     * Returns the value shown in column col of the row of conObj.
     */
    public abstract Object getValueAtCollumn(ConsoleObj conObj, int col);
}
