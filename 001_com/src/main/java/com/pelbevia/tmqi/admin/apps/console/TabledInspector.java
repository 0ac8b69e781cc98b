package com.pelbevia.tmqi.admin.apps.console;

/**
 * An inspector of the admin console that shows console objects as the rows of a table.
 */
public abstract class TabledInspector {
}
