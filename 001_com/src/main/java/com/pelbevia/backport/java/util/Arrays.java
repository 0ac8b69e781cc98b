package com.pelbevia.backport.java.util;

import java.util.List;

/**
 * The array helpers the library uses, handed on to java.util.Arrays.
 */
public class Arrays {

    private Arrays() {
    }

    public static List asList(Object[] a) {
        return java.util.Arrays.asList(a);
    }
}
