package com.pelbevia.tmqi.admin.apps.console;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the admin console's tree (an object store, a destination ...); it is shown
 * by the text of its user object, and counts the nodes below it.
 */
public abstract class ConsoleObj extends DefaultMutableTreeNode {

    protected ConsoleObj(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }
}
