package com.pelsavio.tmmssuite.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for values kept in preferences. The key text is used as the raw AES key, so it must be 16,
 * 24 or 32 bytes long in UTF-8. Each value is encrypted with AES/CBC/PKCS5Padding under a fresh
 * random IV; the stored text is Base64 (no line breaks) of the IV followed by the cipher text.
 */
public class AesEncryption {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Returns null for a null value, or when the key cannot be used.
     */
    public static String encrypt(String key, String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null value, for text that is not Base64 or too short to hold an IV and a
     * block, or when the key cannot be used. A value written under another key, or damaged, most
     * often fails its padding check: that BadPaddingException goes to the caller, which decides
     * what to clear.
     */
    public static String decrypt(String key, String encryptedText) throws BadPaddingException {
        if (encryptedText == null) {
            return null;
        }
        byte[] in;
        try {
            in = Base64.decode(encryptedText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        if (in.length < IV_LENGTH * 2 || in.length % IV_LENGTH != 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key),
                    new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SecretKeySpec keySpec(String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
