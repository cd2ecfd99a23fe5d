package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.Dict;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.Str;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler of ISO 32000-1 (7.6.3): RC4 with 40 to 128 bit keys (V 1 and 2,
 * revisions 2 and 3) and AES-128 through crypt filters (V 4, revision 4).
 */
public final class Crypto {

    private static final byte[] PAD = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    private static final byte[] AES_SALT = {0x73, 0x41, 0x6C, 0x54};

    private static final int IDENTITY = 0;
    private static final int RC4 = 1;
    private static final int AES = 2;

    private Crypto() {
    }

    /**
     * Encrypts or decrypts the strings and streams of one object. Transforms of a factory built
     * for reading decrypt; those of a factory built for writing encrypt (the method names follow
     * the reading side).
     */
    public static final class CipherTransform {

        private final int streamMethod;
        private final int stringMethod;
        private final byte[] streamKey;
        private final byte[] stringKey;
        private final boolean encrypt;

        CipherTransform(int streamMethod, byte[] streamKey, int stringMethod, byte[] stringKey, boolean encrypt) {
            this.streamMethod = streamMethod;
            this.streamKey = streamKey;
            this.stringMethod = stringMethod;
            this.stringKey = stringKey;
            this.encrypt = encrypt;
        }

        public byte[] decryptStreamBuffer(byte[] data) {
            return transform(streamMethod, streamKey, data);
        }

        public byte[] decryptString(byte[] data) {
            return transform(stringMethod, stringKey, data);
        }

        private byte[] transform(int method, byte[] key, byte[] data) {
            if (data == null) {
                return null;
            }
            switch (method) {
                case RC4:
                    return rc4(key, data);
                case AES:
                    return encrypt ? aesEncrypt(key, data) : aesDecrypt(key, data);
                default:
                    return data;
            }
        }
    }

    /**
     * Makes the cipher of each object from the document key. It is built either from a
     * document's Encrypt dictionary and a password (reading), or for output, where it fills the
     * given Encrypt dictionary (writing).
     */
    public static final class CipherTransformFactory {

        private final byte[] key;
        private final int streamMethod;
        private final int stringMethod;
        private final boolean encrypt;

        /**
         * Opens an encrypted document. The password may be the user or the owner password; null
         * stands for the empty one.
         *
         * @throws PasswordException when it is neither
         */
        public CipherTransformFactory(Dict dict, byte[] docId, String password) {
            encrypt = false;
            PdfObject filter = resolve(dict, "Filter");
            if (filter != null && !"/Standard".equals(filter.toString())) {
                throw new InvalidPdfFileFormatException("unsupported security handler " + filter);
            }
            int v = intValue(resolve(dict, "V"), 0);
            int r = intValue(resolve(dict, "R"), 2);
            byte[] o = bytes(resolve(dict, "O"));
            byte[] u = bytes(resolve(dict, "U"));
            int p = intValue(resolve(dict, "P"), -1);
            PdfObject em = resolve(dict, "EncryptMetadata");
            boolean encryptMetadata = em == null || !"false".equals(em.toString());
            if (o == null || u == null || o.length < 32 || u.length < 32) {
                throw new InvalidPdfFileFormatException("invalid encryption dictionary");
            }
            if (docId == null) {
                docId = new byte[0];
            }

            int keyBytes;
            if (v == 1 || v == 0) {
                keyBytes = 5;
                streamMethod = RC4;
                stringMethod = RC4;
            } else if (v == 2) {
                keyBytes = intValue(resolve(dict, "Length"), 40) / 8;
                streamMethod = RC4;
                stringMethod = RC4;
            } else if (v == 4) {
                PdfObject cf = resolve(dict, "CF");
                streamMethod = cryptFilterMethod(cf, resolve(dict, "StmF"));
                stringMethod = cryptFilterMethod(cf, resolve(dict, "StrF"));
                keyBytes = 16;
            } else {
                throw new InvalidPdfFileFormatException("unsupported encryption algorithm V " + v);
            }
            if (keyBytes < 5 || keyBytes > 16) {
                throw new InvalidPdfFileFormatException("invalid encryption key length " + keyBytes * 8);
            }

            byte[] pw = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
            byte[] k = documentKey(pw, o, p, docId, r, keyBytes, encryptMetadata);
            if (!userKeyMatches(k, u, docId, r)) {
                // Not the user password: the owner password unlocks the user password held in O.
                // Some writers hash only the first n bytes in the 50 rounds of the owner key;
                // with keys shorter than 128 bits that gives another key, so both are tried.
                k = null;
                for (int variant = 0; variant < 2 && k == null; variant++) {
                    byte[] userPw = ownerToUserPassword(pw, o, r, keyBytes, variant == 1);
                    byte[] candidate = documentKey(userPw, o, p, docId, r, keyBytes, encryptMetadata);
                    if (userKeyMatches(candidate, u, docId, r)) {
                        k = candidate;
                    }
                }
                if (k == null) {
                    throw new PasswordException("The password does not open the document");
                }
            }
            key = k;
        }

        /**
         * Sets up encryption for output and fills dict with the entries that describe it. The
         * owner password is random, so the permissions hold for whoever opens the file.
         *
         * @param password    the user password; null for none
         * @param permissions the permission bits (ISO 32000-1 table 22); -1 allows everything
         * @param method      the algorithm V: 1 is RC4 40-bit, 2 RC4 with keyLength bits, 4 AES-128
         * @param keyLength   the key length in bits
         */
        public CipherTransformFactory(Dict dict, byte[] docId, String password, int permissions, int method, int keyLength) {
            encrypt = true;
            int r;
            int keyBytes;
            if (method == 1) {
                r = 2;
                keyBytes = 5;
                streamMethod = RC4;
            } else if (method == 2) {
                if (keyLength < 40 || keyLength > 128 || keyLength % 8 != 0) {
                    throw new IllegalArgumentException("RC4 key length must be 40 to 128 bits in steps of 8: " + keyLength);
                }
                r = 3;
                keyBytes = keyLength / 8;
                streamMethod = RC4;
            } else if (method == 4) {
                if (keyLength != 128) {
                    throw new IllegalArgumentException("AES key length must be 128 bits: " + keyLength);
                }
                r = 4;
                keyBytes = 16;
                streamMethod = AES;
            } else {
                throw new IllegalArgumentException("unsupported encryption method " + method);
            }
            stringMethod = streamMethod;
            if (docId == null) {
                docId = new byte[0];
            }
            // Bits 1-2 must be clear, bits 7-8 and 13-32 set.
            int p = (permissions | 0xFFFFF0C0) & ~3;

            byte[] ownerPw = new byte[32];
            new SecureRandom().nextBytes(ownerPw);
            byte[] userPw = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);

            byte[] o = ownerValue(ownerPw, userPw, r, keyBytes);
            key = documentKey(userPw, o, p, docId, r, keyBytes, true);
            byte[] u = userValue(key, docId, r);

            dict.set("Filter", new Name("Standard"));
            dict.set("V", new Int(method));
            dict.set("R", new Int(r));
            if (method != 1) {
                dict.set("Length", new Int(keyBytes * 8));
            }
            dict.set("O", new Str(o, true));
            dict.set("U", new Str(u, true));
            dict.set("P", new Int(p));
            if (method == 4) {
                DictObject stdCF = new DictObject(dict.xref);
                stdCF.set("Type", new Name("CryptFilter"));
                stdCF.set("CFM", new Name("AESV2"));
                stdCF.set("AuthEvent", new Name("DocOpen"));
                stdCF.set("Length", new Int(16));
                DictObject cf = new DictObject(dict.xref);
                cf.set("StdCF", stdCF);
                dict.set("CF", cf);
                dict.set("StmF", new Name("StdCF"));
                dict.set("StrF", new Name("StdCF"));
            }
        }

        /**
         * The cipher for one object; null when neither its strings nor its streams are
         * encrypted.
         */
        public CipherTransform createCipherTransform(int num, int gen) {
            if (streamMethod == IDENTITY && stringMethod == IDENTITY) {
                return null;
            }
            return new CipherTransform(streamMethod, objectKey(num, gen, streamMethod),
                    stringMethod, objectKey(num, gen, stringMethod), encrypt);
        }

        private byte[] objectKey(int num, int gen, int method) {
            if (method == IDENTITY) {
                return null;
            }
            MessageDigest md5 = md5();
            md5.update(key);
            md5.update(new byte[]{(byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8)});
            if (method == AES) {
                md5.update(AES_SALT);
            }
            return Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16));
        }

        private PdfObject resolve(Dict dict, String key) {
            PdfObject o = dict.get(key);
            if (o != null && o.getType() == Obj.REF && dict.xref != null) {
                return (PdfObject) dict.xref.fetchIfRef(o);
            }
            return o;
        }

        private static int cryptFilterMethod(PdfObject cf, PdfObject name) {
            // No filter named, or the Identity filter, leaves the data as it is.
            if (!(name instanceof Name) || "Identity".equals(((Name) name).getName())) {
                return IDENTITY;
            }
            if (!(cf instanceof Dict)) {
                throw new InvalidPdfFileFormatException("missing crypt filter " + name);
            }
            PdfObject filter = ((Dict) cf).get(((Name) name).getName());
            if (!(filter instanceof Dict)) {
                throw new InvalidPdfFileFormatException("missing crypt filter " + name);
            }
            PdfObject cfm = ((Dict) filter).get("CFM");
            String m = cfm instanceof Name ? ((Name) cfm).getName() : "None";
            if ("V2".equals(m)) {
                return RC4;
            }
            if ("AESV2".equals(m)) {
                return AES;
            }
            if ("None".equals(m)) {
                return IDENTITY;
            }
            throw new InvalidPdfFileFormatException("unsupported crypt filter method " + m);
        }
    }

    private static int intValue(PdfObject o, int dflt) {
        return o instanceof Int ? ((Int) o).value : dflt;
    }

    private static byte[] bytes(PdfObject o) {
        return o instanceof Str ? ((Str) o).getBytes() : null;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pad(byte[] password) {
        byte[] res = new byte[32];
        int n = Math.min(password.length, 32);
        System.arraycopy(password, 0, res, 0, n);
        System.arraycopy(PAD, 0, res, n, 32 - n);
        return res;
    }

    /**
     * Algorithm 2: the document key from a user password.
     */
    private static byte[] documentKey(byte[] password, byte[] o, int p, byte[] docId, int r, int keyBytes, boolean encryptMetadata) {
        MessageDigest md5 = md5();
        md5.update(pad(password));
        md5.update(o, 0, 32);
        md5.update(new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
        md5.update(docId);
        if (r >= 4 && !encryptMetadata) {
            md5.update(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        }
        byte[] hash = md5.digest();
        if (r >= 3) {
            for (int i = 0; i < 50; i++) {
                md5.update(hash, 0, keyBytes);
                hash = md5.digest();
            }
        }
        return Arrays.copyOf(hash, keyBytes);
    }

    /**
     * The RC4 key made from the owner password (steps a-d of algorithm 3).
     */
    private static byte[] ownerKey(byte[] ownerPassword, int r, int keyBytes, boolean truncatedRounds) {
        MessageDigest md5 = md5();
        byte[] hash = md5.digest(pad(ownerPassword));
        if (r >= 3) {
            for (int i = 0; i < 50; i++) {
                md5.update(hash, 0, truncatedRounds ? keyBytes : hash.length);
                hash = md5.digest();
            }
        }
        return Arrays.copyOf(hash, r == 2 ? 5 : keyBytes);
    }

    /**
     * Algorithm 3: the O entry.
     */
    private static byte[] ownerValue(byte[] ownerPassword, byte[] userPassword, int r, int keyBytes) {
        byte[] k = ownerKey(ownerPassword, r, keyBytes, false);
        byte[] res = rc4(k, pad(userPassword));
        if (r >= 3) {
            for (int i = 1; i <= 19; i++) {
                res = rc4(xor(k, i), res);
            }
        }
        return res;
    }

    /**
     * Algorithm 7, steps a-b: the padded user password held in O, read with an owner password.
     */
    private static byte[] ownerToUserPassword(byte[] ownerPassword, byte[] o, int r, int keyBytes, boolean truncatedRounds) {
        byte[] k = ownerKey(ownerPassword, r, keyBytes, truncatedRounds);
        byte[] res = Arrays.copyOf(o, 32);
        if (r == 2) {
            return rc4(k, res);
        }
        for (int i = 19; i >= 0; i--) {
            res = rc4(xor(k, i), res);
        }
        return res;
    }

    /**
     * Algorithms 4 and 5: the U entry.
     */
    private static byte[] userValue(byte[] key, byte[] docId, int r) {
        if (r == 2) {
            return rc4(key, PAD);
        }
        MessageDigest md5 = md5();
        md5.update(PAD);
        md5.update(docId);
        byte[] res = md5.digest();
        for (int i = 0; i <= 19; i++) {
            res = rc4(xor(key, i), res);
        }
        // The last 16 bytes are arbitrary padding.
        return Arrays.copyOf(res, 32);
    }

    /**
     * Algorithm 6: revision 2 compares all of U, later revisions its first 16 bytes.
     */
    private static boolean userKeyMatches(byte[] key, byte[] u, byte[] docId, int r) {
        byte[] expected = userValue(key, docId, r);
        int n = r == 2 ? 32 : 16;
        for (int i = 0; i < n; i++) {
            if (expected[i] != u[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] xor(byte[] key, int x) {
        byte[] res = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            res[i] = (byte) (key[i] ^ x);
        }
        return res;
    }

    private static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] res = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            res[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return res;
    }

    /**
     * AES-128 in CBC mode with PKCS#5 padding and a random initialization vector in front.
     */
    private static byte[] aesEncrypt(byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(data);
            byte[] res = new byte[16 + enc.length];
            System.arraycopy(iv, 0, res, 0, 16);
            System.arraycopy(enc, 0, res, 16, enc.length);
            return res;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first 16 bytes are the initialization vector. Data too short to hold one block
     * decrypts to nothing; a trailing partial block is dropped, and bad padding is left on.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] data) {
        int n = (data.length - 16) / 16 * 16;
        if (n <= 0) {
            return new byte[0];
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            byte[] dec = c.doFinal(data, 16, n);
            int pad = dec[dec.length - 1] & 0xFF;
            if (pad >= 1 && pad <= 16) {
                boolean ok = true;
                for (int i = dec.length - pad; i < dec.length; i++) {
                    ok &= (dec[i] & 0xFF) == pad;
                }
                if (ok) {
                    return Arrays.copyOf(dec, dec.length - pad);
                }
            }
            return dec;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
