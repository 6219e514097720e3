/*
 * Stand-in for the Play licensing client's AESObfuscator: not served by any registry; written for
 * this project. AES-GCM with a key derived by PBKDF2 from the salt, package name and device id.
 * The entry's key is bound as associated data, so a value made on another device, moved to
 * another entry or altered fails with ValidationException.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final int IV_LENGTH = 12;
    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            mKey = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Cannot derive the obfuscation key", e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(original.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Cannot obfuscate", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        try {
            byte[] data = Base64.decode(obfuscated, Base64.NO_WRAP);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), key);
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64, too short, wrong key or altered: the tag check fails.
            throw new ValidationException("Cannot unobfuscate " + key + ": " + e);
        }
    }

    private Cipher cipher(int mode, byte[] iv, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, mKey, new GCMParameterSpec(128, iv));
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
