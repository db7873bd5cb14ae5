/*
 * Provides static helpers that encrypt and decrypt with Blowfish or AES/CBC/PKCS5Padding through
 * javax.crypto, plus Base64 wrappers so ciphertext can travel as text. Each call builds a fresh
 * key spec and Cipher, so no state is shared between calls. The key string's bytes are used
 * directly as the key, with no derivation step. Checked crypto exceptions are printed to the error
 * stream, and a failure in the final doFinal step makes the method return null instead of
 * throwing. Text from encryptBlowfishBase64 decodes with decryptBlowfishBase64 when the same key
 * string is given, since both use flag value 10.
 */
package jp.co.pridavia.yearcard.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    /**
     * Decrypts data with the raw key bytes as the Blowfish key, then builds a String from the
     * plain bytes using the platform default charset, matching value.getBytes() in
     * encryptBlowfish; a block-size or padding error from doFinal returns null.
     */
    public static String decryptBlowfish(String key, byte[] data) {
        javax.crypto.Cipher c;
        // key.getBytes() uses the default charset, so the same key string must give the same bytes
        // on the encrypting side; Blowfish takes keys of 4 to 56 bytes.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "Blowfish");
        c = null;
        try {
            c = javax.crypto.Cipher.getInstance("Blowfish");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        try {
            // Mode 2 is Cipher.DECRYPT_MODE, and only the key is supplied, so the provider's
            // default mode and padding for plain "Blowfish" apply.
            c.init(2, skeySpec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            return new String(c.doFinal(data));
        } catch (IllegalBlockSizeException e3) {
            e3.printStackTrace();
            return null;
        } catch (BadPaddingException e4) {
            e4.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the text with Base64 flag value 10, the flag encryptBlowfishBase64 encodes with,
     * before decrypting to a String.
     */
    public static String decryptBlowfishBase64(String key, String data64) {
        return decryptBlowfish(key, Base64.decode(data64, 10));
    }

    /**
     * Runs the same steps as decryptBlowfish but returns the plain bytes, leaving any charset
     * choice to the caller; returns null on a block-size or padding failure.
     */
    public static byte[] decryptBlowfishBytes(String key, byte[] data) {
        javax.crypto.Cipher c;
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "Blowfish");
        c = null;
        try {
            c = javax.crypto.Cipher.getInstance("Blowfish");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        try {
            c.init(2, skeySpec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            return c.doFinal(data);
        } catch (IllegalBlockSizeException e3) {
            e3.printStackTrace();
            return null;
        } catch (BadPaddingException e4) {
            e4.printStackTrace();
            return null;
        }
    }

    /**
     * The key and IV strings are UTF-8 encoded as they are, so the key must encode to 16, 24 or 32
     * bytes and the IV to exactly 16, e.g. a 16-character ASCII string.
     */
    public static String decryptAes(String key, String iv, byte[] encrypted) {
        Cipher cipher;
        IvParameterSpec ivParam;
        SecretKeySpec keySpec = null;
        try {
            keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            ivParam = new IvParameterSpec(iv.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ivParam = null;
            e.printStackTrace();
        }
        cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        try {
            // Mode 2 decrypts in CBC with the given IV; a wrong key or IV usually shows up in
            // doFinal as BadPaddingException, which returns null.
            cipher.init(2, keySpec, ivParam);
        } catch (InvalidKeyException e3) {
            e3.printStackTrace();
        } catch (InvalidAlgorithmParameterException e4) {
            e4.printStackTrace();
        }
        try {
            // The result is decoded explicitly as UTF-8, unlike the Blowfish path, which uses the
            // default charset.
            return new String(cipher.doFinal(encrypted), "UTF-8");
        } catch (UnsupportedEncodingException e5) {
            e5.printStackTrace();
            return null;
        } catch (IllegalBlockSizeException e6) {
            e6.printStackTrace();
            return null;
        } catch (BadPaddingException e7) {
            e7.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes with Base64 flag value 10, then runs the AES decryption above.
     */
    public static String decryptAesBase64(String key, String iv, String encrypted64) {
        return decryptAes(key, iv, Base64.decode(encrypted64, 10));
    }

    /**
     * Encodes value with the platform default charset, which is the same charset decryptBlowfish
     * decodes with.
     */
    public static byte[] encryptBlowfish(String key, String value) {
        return encryptBlowfishBytes(key, value.getBytes());
    }

    public static byte[] encryptBlowfishBytes(String key, byte[] value) {
        javax.crypto.Cipher c;
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "Blowfish");
        c = null;
        try {
            c = javax.crypto.Cipher.getInstance("Blowfish");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        try {
            // Mode 1 is Cipher.ENCRYPT_MODE, the counterpart of the mode 2 used by the decrypt
            // methods.
            c.init(1, skeySpec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            return c.doFinal(value);
        } catch (IllegalBlockSizeException e3) {
            e3.printStackTrace();
            return null;
        } catch (BadPaddingException e4) {
            e4.printStackTrace();
            return null;
        }
    }

    /**
     * Encrypts the string and Base64-encodes the ciphertext with flag value 10, giving text that
     * decryptBlowfishBase64 reverses with the same key.
     */
    public static String encryptBlowfishBase64(String key, String data64) {
        return Base64.encodeToString(encryptBlowfish(key, data64), 10);
    }
}
