/*
 * Wraps a private preferences file so that every stored value, and optionally every key, passes
 * through AES on the way in and on the way out, kept as Base64 text. The key is made once in the
 * constructor by hashing the secret. crypt serves both directions, and storedName maps a plain
 * name to the name actually written.
 */
package com.jalvero.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private preferences file whose values (and, when asked, keys) are AES-encrypted with a key made
 * from the secret.
 */
public class SecureStore {

    private final SharedPreferences prefs;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecureStore(Context context, String name, String secret, boolean encryptKeys) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
            // Only the first 16 bytes of the 32-byte SHA-256 digest are taken, which gives a
            // 128-bit AES key.
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void putString(String name, String value) {
        // A null value is written as null without being encrypted, and getString then returns null
        // for it.
        prefs.edit().putString(storedName(name), value == null ? null : crypt(Cipher.ENCRYPT_MODE, value)).commit();
    }

    /** Null when nothing is stored under the name. */
    public String getString(String name) {
        String value = prefs.getString(storedName(name), null);
        return value == null ? null : crypt(Cipher.DECRYPT_MODE, value);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    private String storedName(String name) {
        // Encrypting the same name with the same key gives the same text each time, so a later
        // getString finds the entry that putString wrote.
        return encryptKeys ? crypt(Cipher.ENCRYPT_MODE, name) : name;
    }

    private String crypt(int mode, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
            }
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
