package com.garrobex.privacydashboard.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This provides access to the SharedPreferences. Some values are stored after being encrypted.
 */

public class ProtectedStorage {
    private final SharedPreferences prefs;
    /**
     * The AES key comes from this id and the app guid. Stored values decrypt correctly only while
     * both stay the same.
     */
    private final String androidId;

    public ProtectedStorage(Context context) {
        prefs = DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    /**
     * Both entries are removed together, so a stored sql_key never outlives the guid its key came
     * from. The next getSqlKey then generates a fresh key.
     */
    public static void reset(Context context) {
        SharedPreferences prefs = DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS);
        prefs.edit()
                .remove("sql_key")
                .remove("app_guid")
                .commit();
    }

    /**
     * @return previously stored app guid or new app guid.
     */
    private String getOrCreateAppGuid() {
        String appGuid = prefs.getString("app_guid", null);
        if (appGuid == null) {
            // Generate a new guid
            appGuid = UUID.randomUUID().toString();

            // Save it synchronously
            saveAppGuid(appGuid);

        }
        // Get it, either already available or just generated
        return prefs.getString("app_guid", null);
    }

    private void saveAppGuid(String guid) {
        // commit() writes synchronously, so the guid is persisted before anything is encrypted
        // with a key derived from it.
        prefs.edit()
                .putString("app_guid", guid)
                .commit();
    }

    /**
     * Encrypt provided plain text. Retrieve the guid needed for key generation.
     * If there isn't one, it will get generated and stored.
     *
     * @param plainText to encrypt
     * @return cipher text
     */
    private String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            // A new cipher is built per call, and its key is derived again from the current guid
            // and androidId.
            AesCipher aesCipher = new AesCipher(getOrCreateAppGuid(), androidId);
            return aesCipher.encrypt(plainText);
        } catch (CryptoException e) {
            // Encryption failure surfaces as unchecked here, while decrypt swallows failures and
            // returns null.
            throw new RuntimeException("Unexpected CryptoException in encrypt", e);
        }
    }

    /**
     * This will return null if anything goes wrong.
     *
     * @param cipherText to decrypt
     * @return plain text, or null if something goes wrong
     */
    private String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            AesCipher aesCipher = new AesCipher(getOrCreateAppGuid(), androidId);
            return aesCipher.decrypt(cipherText);
        } catch (CryptoException e) {
            DtekUtils.logError("ProtectedStorage", "Unexpected CryptoException in decrypt, returning null", e);
            return null;
        }
    }

    /**
     * @return the SQL cipher key, generated if this is the first pass.
     */
    public String getSqlKey() {
        /**
         * Create a SQL key if there isn't one
         */
        if (!prefs.contains("sql_key") || prefs.getString("sql_key", null) == null) {
            // Generate a key
            SecureRandom random = new SecureRandom();
            // 48 random bytes encode to exactly 64 unpadded base64 characters, and that string is
            // the key stored and returned.
            byte[] bytes = new byte[48];
            random.nextBytes(bytes);
            setSqlKey(Codec.base64Encode(bytes));
        }
        // Returns null when the stored value cannot be decrypted. An existing non-null entry is
        // never regenerated in that case.
        return decrypt(prefs.getString("sql_key", null));
    }

    /**
     * This routine will store an encrypted value. A fresh encryption IV will be used each pass.
     *
     * @param value the sqlCipherKey
     */
    public void setSqlKey(String value) {
        DtekUtils.logDebug("ProtectedStorage", "Setting SQL Cipher Key", Log.DEBUG);
        // A null value makes encrypt return null, and putString with null removes the entry, so
        // the next getSqlKey generates a new key.
        prefs.edit()
                .putString("sql_key", encrypt(value))
                .commit();
    }

    /**
     * AES/CBC cipher whose key is derived from the app guid and the Android id.
     * The random IV is stored in front of the cipher text.
     */
    private static class AesCipher {
        /**
         * Shared by all instances and used only for IVs.
         */
        private static final SecureRandom random = new SecureRandom();
        private final String appGuid;
        private final String androidId;

        AesCipher(String appGuid, String androidId) {
            this.appGuid = appGuid;
            this.androidId = androidId;
        }

        private Key buildKey() throws CryptoException {
            // 32 bytes give an AES-256 key. The guid is the HMAC secret and androidId is the seed.
            byte[] keyBytes = KeyDerivation.pSha256(Codec.toUtf8Bytes(appGuid), Codec.toUtf8Bytes(androidId), 32);
            return new SecretKeySpec(keyBytes, "AES");
        }

        String encrypt(String plainText) throws CryptoException {
            byte[] input = Codec.toUtf8Bytes(plainText);
            Key key = buildKey();
            Cipher cipher;
            byte[] cipherText;

            // Randomise the initialising vector
            byte[] iv = new byte[16];
            random.nextBytes(iv);

            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                cipherText = cipher.doFinal(input);
            } catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
            // Add the iv to the start of the ciphertext
            byte[] allBytes = new byte[iv.length + cipherText.length];
            // The stored layout is the 16-byte IV followed by the ciphertext. A 64-character plain
            // text gains a full padding block: 16 + 80 = 96 bytes, or 128 base64 characters.
            System.arraycopy(iv, 0, allBytes, 0, iv.length);
            System.arraycopy(cipherText, 0, allBytes, iv.length, cipherText.length);

            return Codec.base64Encode(allBytes);
        }

        String decrypt(String cipherText) throws CryptoException {
            byte[] allBytes;
            try {
                allBytes = Codec.base64Decode(cipherText);
            } catch (IllegalArgumentException e) {
                throw new CryptoException("base64 failed to decode.", e);
            }
            // A shorter value cannot even hold the IV.
            if (allBytes.length < 16) {
                throw new CryptoException("Value to decrypt is too short.");
            }
            Key key = buildKey();
            Cipher cipher;

            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(allBytes, 0, 16));
                // Padding and other doFinal failures surface as CryptoException, which
                // ProtectedStorage turns into a null result.
                return Codec.toUtf8String(cipher.doFinal(allBytes, 16, allBytes.length - 16));
            } catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
        }
    }
}
