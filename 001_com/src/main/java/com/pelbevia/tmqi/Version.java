package com.pelbevia.tmqi;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Name and version of the client product, read from the first line of the resource
 * com/pelbevia/tlq/base/version ("name version", e.g. "TongLINK/Q JMS client 1.0").
 */
public class Version {

    private static final String versionFile = "/com/pelbevia/tlq/base/version";

    private String productName;
    private String productVersion;

    public Version() {
        String line = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(Version.class.getResourceAsStream(versionFile), "UTF-8"));
            try {
                while ((line = br.readLine()) != null && line.trim().equals("")) {
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("read " + versionFile + " fail.", e);
        }
        line = line.trim();
        int space = line.lastIndexOf(' ');
        productName = line.substring(0, space);
        productVersion = line.substring(space + 1);
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    /**
     * Returns "name/version (java version; os name os version; os arch)", sent to the server.
     */
    public String getUserAgent() {
        return productName + "/" + productVersion + " (Java " + System.getProperty("java.version") + "; "
                + System.getProperty("os.name") + " " + System.getProperty("os.version") + "; "
                + System.getProperty("os.arch") + ")";
    }
}
