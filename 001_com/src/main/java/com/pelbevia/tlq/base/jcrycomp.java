package com.pelbevia.tlq.base;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Compression (zlib) and encryption (3DES) of message bodies, for both
 * {@link com.pelbevia.tlq.base.TlqMessage} and {@link com.pelbevia.tlq.basement.TlqMessage}.
 * <p>
 * Each data call replaces the body, sets <code>MsgSize</code> to its new length; every call moves
 * <code>CryptCompFlag[0]</code> on: compress 0 to 2 (1 to 3), encrypt 0 to 1 (2 to 4), decrypt 1 to 0
 * (4 to 2), decompress 2 to 0 (3 to 1). The data calls return the new body length, or -1 on failure;
 * TCompData of a base message returns -10 and leaves the body alone when compression would not make it
 * smaller. The file calls work on the file whose name is the body: packing writes a new file (name plus
 * ".tlqz" or ".tlqe") and makes it the body; unpacking writes the name without that suffix, or the file
 * itself when the name has none. They return the length of the written file, or -1.
 */
public class jcrycomp {
    private static Logger logger = LoggerFactory.getLogger(jcrycomp.class);

    /** TCompData of a base message: compression would not make the body smaller */
    private static final int NOT_COMPRESSED = -10;

    private static final String COMP_SUFFIX = ".tlqz";
    private static final String CRYPT_SUFFIX = ".tlqe";

    private static final String CIPHER = "DESede/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 8;
    /** the setting that holds the 3DES key (24 characters); without it the built-in key */
    private static final String KEY_SETTING = "tlq.crypt.key";
    private static final String KEY = "TongLINK/Q-body-key-3DES";

    private static final int COMPRESS = 0;
    private static final int DECOMPRESS = 1;
    private static final int ENCRYPT = 2;
    private static final int DECRYPT = 3;

    private static SecureRandom random = new SecureRandom();

    public int TCompData(TlqMessage msg) {
        byte[] out = transform(COMPRESS, msg.getMsgData());
        if (null == out) {
            return -1;
        }
        if (out.length >= msg.getMsgData().length) {
            return NOT_COMPRESSED;
        }
        msg.setMsgData(out);
        msg.MsgSize = out.length;
        msg.CryptCompFlag[0] = nextFlag(COMPRESS, msg.CryptCompFlag[0]);
        return out.length;
    }

    public int TDeCompData(TlqMessage msg) {
        return data(DECOMPRESS, msg);
    }

    public int TEncryptData(TlqMessage msg) {
        return data(ENCRYPT, msg);
    }

    public int TDecryptData(TlqMessage msg) {
        return data(DECRYPT, msg);
    }

    public int TCompData(com.pelbevia.tlq.basement.TlqMessage msg) {
        return data(COMPRESS, msg);
    }

    public int TDeCompData(com.pelbevia.tlq.basement.TlqMessage msg) {
        return data(DECOMPRESS, msg);
    }

    public int TEncryptData(com.pelbevia.tlq.basement.TlqMessage msg) {
        return data(ENCRYPT, msg);
    }

    public int TDecryptData(com.pelbevia.tlq.basement.TlqMessage msg) {
        return data(DECRYPT, msg);
    }

    public int TCompFile(com.pelbevia.tlq.basement.TlqMessage msg) {
        return file(COMPRESS, msg);
    }

    public int TDeCompFile(com.pelbevia.tlq.basement.TlqMessage msg) {
        return file(DECOMPRESS, msg);
    }

    public int TEncryptFile(com.pelbevia.tlq.basement.TlqMessage msg) {
        return file(ENCRYPT, msg);
    }

    public int TDecryptFile(com.pelbevia.tlq.basement.TlqMessage msg) {
        return file(DECRYPT, msg);
    }

    private int data(int op, TlqMessage msg) {
        byte[] out = transform(op, msg.getMsgData());
        if (null == out) {
            return -1;
        }
        msg.setMsgData(out);
        msg.MsgSize = out.length;
        msg.CryptCompFlag[0] = nextFlag(op, msg.CryptCompFlag[0]);
        return out.length;
    }

    private int data(int op, com.pelbevia.tlq.basement.TlqMessage msg) {
        byte[] out = transform(op, msg.getMsgData());
        if (null == out) {
            return -1;
        }
        msg.setMsgData(out);
        msg.MsgSize = out.length;
        msg.CryptCompFlag[0] = nextFlag(op, msg.CryptCompFlag[0]);
        return out.length;
    }

    private int file(int op, com.pelbevia.tlq.basement.TlqMessage msg) {
        byte[] nameBytes = msg.getMsgData();
        if (null == nameBytes) {
            return -1;
        }
        String name = new String(nameBytes, 0, TlqMessage.getCLength(nameBytes));
        String suffix = (op == COMPRESS || op == DECOMPRESS) ? COMP_SUFFIX : CRYPT_SUFFIX;
        String target;
        if (op == COMPRESS || op == ENCRYPT) {
            target = name + suffix;
        } else if (name.endsWith(suffix)) {
            target = name.substring(0, name.length() - suffix.length());
        } else {
            target = name;
        }
        byte[] out;
        try {
            out = transform(op, readFile(name));
            if (null == out) {
                return -1;
            }
            OutputStream os = new FileOutputStream(target);
            try {
                os.write(out);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            logger.error("file {} cannot be processed", name, e);
            return -1;
        }
        msg.setMsgData(target.getBytes());
        msg.CryptCompFlag[0] = nextFlag(op, msg.CryptCompFlag[0]);
        return out.length;
    }

    private static byte[] readFile(String name) throws IOException {
        InputStream in = new FileInputStream(new File(name));
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /** the CryptCompFlag after op on a body whose flag is flag */
    private static byte nextFlag(int op, byte flag) {
        switch (op) {
        case COMPRESS:
            return (byte) (flag == TlqMessage.TLQENCRYPT ? TlqMessage.TLQENCRYPTCOMP : TlqMessage.TLQCOMP);
        case ENCRYPT:
            return (byte) (flag == TlqMessage.TLQCOMP ? TlqMessage.TLQCOMPENCRYPT : TlqMessage.TLQENCRYPT);
        case DECRYPT:
            return (byte) (flag == TlqMessage.TLQCOMPENCRYPT ? TlqMessage.TLQCOMP : TlqMessage.TLQDECRYPTDECOMP);
        default:
            return (byte) (flag == TlqMessage.TLQENCRYPTCOMP ? TlqMessage.TLQENCRYPT : TlqMessage.TLQDECRYPTDECOMP);
        }
    }

    /** the body after op, or null if it cannot be done */
    private static byte[] transform(int op, byte[] in) {
        if (null == in) {
            return null;
        }
        try {
            switch (op) {
            case COMPRESS:
                return compress(in);
            case DECOMPRESS:
                return decompress(in);
            case ENCRYPT:
                return encrypt(in);
            default:
                return decrypt(in);
            }
        } catch (Exception e) {
            logger.error("message body cannot be processed", e);
            return null;
        }
    }

    private static byte[] compress(byte[] in) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(in);
            deflater.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length / 2 + 16);
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                bos.write(buf, 0, deflater.deflate(buf));
            }
            return bos.toByteArray();
        } finally {
            deflater.end();
        }
    }

    private static byte[] decompress(byte[] in) throws Exception {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(in);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length * 2);
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("compressed body is truncated");
                }
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            inflater.end();
        }
    }

    private static byte[] encrypt(byte[] in) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(System.getProperty(KEY_SETTING, KEY).getBytes(), "DESede"),
                new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(in);
        byte[] out = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    private static byte[] decrypt(byte[] in) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(System.getProperty(KEY_SETTING, KEY).getBytes(), "DESede"),
                new IvParameterSpec(in, 0, IV_LENGTH));
        return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }
}
