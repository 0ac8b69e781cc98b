package com.pelbevia.tmqi.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text (names of the file-message resume records).
 */
public class MD5
{
    private MD5()
    {
    }

    /** The MD5 digest of the UTF-8 bytes of s, 32 hex digits. */
    public static String getMD5String(String s)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return new String(Hex.encodeHex(md.digest(s.getBytes("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
