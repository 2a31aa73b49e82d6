/*
 * Encrypts a string and returns it as MIME Base64, or decrypts such text back to a string. One
 * shared instance is created the first time either static method runs. Its constructor builds a
 * secret key and two ciphers initialised with that key, then checks the charset. It sets ready
 * only if every step succeeds. Each public call returns its input unchanged when the instance is
 * not ready or when any step throws.
 */
package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.util.Base64;

/**
 * <p>
 * Encrypts and decrypts strings with a DES key and encodes the results in Base64.
 * </p>
 * <p>
 * If the ciphers cannot be set up, strings are passed through unchanged.
 * </p>
 */
public class DesCipher {
    private static final String algorithmName = xorDecode(toXorChars(""));

    private static final String charsetName = xorDecode(toXorChars(""));

    private Cipher encryptCipher;

    private Cipher decryptCipher;

    private SecretKey secretKey;

    private boolean ready = false;

    /**
     * Reads the strings array, which is assigned in the last static block; this works because the
     * instance is created lazily, after class initialization has finished.
     */
    private DesCipher() {
        try {
            SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithmName);
            DESKeySpec spec = new DESKeySpec(new byte[] {});
            secretKey = skf.generateSecret(spec);
            encryptCipher = Cipher.getInstance(algorithmName);
            decryptCipher = Cipher.getInstance(algorithmName);

            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            // Throws if the charset is not supported, so a charset that encrypt and decrypt could
            // not use leaves ready false.
            strings[3].getBytes(charsetName);
            ready = true;
        } catch (Exception e) {
            // Failure leaves ready false for the life of the shared instance, so encrypt and
            // decrypt pass text through.
            LicenseLog.log(LanvotroLevel.SEVERE, strings[2] + e.getMessage());
        }
    }

    private static DesCipher instance = null;

    private static void ensureInitialized() {
        if(instance == null) instance = new DesCipher();
    }

    public static String encrypt(String unencryptedString) {
        ensureInitialized();
        if(!instance.ready) {
            return unencryptedString;
        }
        try {
            byte[] cleartext = unencryptedString.getBytes(charsetName);
            byte[] ciphertext = instance.encryptCipher.doFinal(cleartext);
            // The MIME encoder breaks output into lines; every match of the two stored patterns is
            // removed, and the patterns are treated as regular expressions by replaceAll.
            return Base64.getMimeEncoder().encodeToString(ciphertext).replaceAll(strings[0], "")
                    .replaceAll(strings[1], "");
        } catch (Exception e) {
            return unencryptedString;
        }
    }

    public static String decrypt(String encryptedString) {
        ensureInitialized();
        if(!instance.ready) {
            return encryptedString;
        }
        try {
            // The MIME decoder ignores characters outside the Base64 alphabet, so line breaks in
            // the input do not cause a failure.
            byte[] encrypted = Base64.getMimeDecoder().decode(encryptedString);
            byte[] cleartext = instance.decryptCipher.doFinal(encrypted);
            return new String(cleartext, charsetName);
        } catch (Exception e) {
            return encryptedString;
        }
    }

    /**
     * Only a one-character input is XORed here, with 76; longer or empty inputs are returned as
     * plain char arrays.
     */
    private static char[] toXorChars(String in) {
        char xorKey = 76;
        char[] out = in.toCharArray();
        if(out.length == 1)
            out[0] ^= xorKey;
        return out;
    }

    /**
     * XORs each char with a key chosen by position mod 5 (92, 66, 42, 83, 76). For example, index
     * 7 gives 7 % 5 = 2 and uses key 42. A one-character string is therefore XORed with 76 and
     * then 92, a net XOR of 16.
     */
    private static String xorDecode(char[] chars) {
        for(int i = 0, len = chars.length; i < len; i++ ) {
            switch(i%5) {
                        case 0: chars[i] = (char)(chars[i] ^ 92); break;
                        case 1: chars[i] = (char)(chars[i] ^ 66); break;
                        case 2: chars[i] = (char)(chars[i] ^ 42); break;
                        case 3: chars[i] = (char)(chars[i] ^ 83); break;
                        default: chars[i] = (char)(chars[i] ^ 76); break;
                    }
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[4];
    static {
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
    }
}
