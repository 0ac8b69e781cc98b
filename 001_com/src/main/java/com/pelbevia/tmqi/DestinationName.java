package com.pelbevia.tmqi;

/**
 * The syntax of destination names: one or more words of letters, digits and '_',
 * joined by '.' (lq1, Recv_d, example.MyQueue, TLQ.SYS.BROKER.SUB).
 */
public class DestinationName {

    private DestinationName() {
    }

    public static boolean isSyntaxValid(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '.') {
                if (wordStart) {
                    return false;
                }
                wordStart = true;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                wordStart = false;
            } else {
                return false;
            }
        }
        return !wordStart;
    }
}
