package com.pelbevia.tmqi.util;

import java.util.ArrayList;

/**
 * Joins and splits lists of strings on a separator character (the '|'-separated message id lists
 * of browse and deliver).
 */
public class StringUtil
{
    private StringUtil()
    {
    }

    /** The string values of the items separated by sep. */
    public static String join(Object[] items, char sep)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /** The non-empty pieces of s between the separators. */
    public static String[] split(String s, char sep)
    {
        ArrayList list = new ArrayList();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    list.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }
}
