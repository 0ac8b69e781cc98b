package com.pelbevia.tmqi.admin.util;

import com.pelbevia.tmqi.admin.resources.AdminConsoleResources;

/**
 * Objects shared by the whole admin console.
 */
public class Globals {

    private static final AdminConsoleResources acr = new AdminConsoleResources();

    private Globals() {
    }

    /**
     * Returns the texts of the admin console.
     */
    public static AdminConsoleResources getAdminConsoleResources() {
        return acr;
    }
}
