/*
 * Decodes a fixed byte array as UTF-8, joins two copies of the result with '|', splits it, and
 * re-encodes the first two pieces. After each re-encoding it prints the seven original bytes.
 */
package com.pelbevia.jms.jni;

public class TestUTF {

    public static void main(String[] args) {
        try {
            byte[] msgid = {97,98, -51, -6, 0, (byte)0x0c, 0};
            String s = new String(msgid, "UTF-8");
            String s1 = "";
            s1 = s + '|' + s;
            String[] parts = s1.split("|");
            byte[] bytes = parts[0].getBytes("UTF-8");
            System.out.println(msgid[0] + ", " + msgid[1] + ", " + msgid[2] + ", " + msgid[3] + ", " + msgid[4] + ", " + msgid[5] + ", " + msgid[6]);

            bytes = parts[1].getBytes("UTF-8");
            System.out.println(msgid[0] + ", " + msgid[1] + ", " + msgid[2] + ", " + msgid[3] + ", " + msgid[4] + ", " + msgid[5] + ", " + msgid[6]);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
