package com.jaldetra.zsm.utils

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMLogger
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Handles secure storage of cryptographic keys using Android KeyStore.
 * Keys are encrypted with a master key stored in the KeyStore and then stored
 * in SharedPreferences.
 */
open class KeystoreSecretStorage @JvmOverloads constructor(
    protected val context: Context,
    private val forTesting: Boolean = false
) {
    /**
     * Every instance shares this one preferences file, so aliases share a single namespace.
     */
    protected val securePrefs: SharedPreferences = context.getSharedPreferences(
        "ZSM_SECURE_STORAGE",
        Context.MODE_PRIVATE
    )

    /**
     * Stores a key in secure storage under the provided alias.
     * Data is encrypted with the master key from Android KeyStore.
     *
     * @param alias The alias under which the key is stored
     * @param keyData The key material to store (must not exceed [MAX_ENCRYPTED_DATA_SIZE] less the
     *   32 bytes of length, IV and tag that the stored record adds)
     * @return true if storage was successful, false otherwise
     */
    open fun storeKey(alias: String, keyData: ByteArray): Boolean {
        return try {
            // retrieveKey refuses a record over the limit, so the record's 4 + 12 + 16 bytes count.
            if (keyData.size > MAX_ENCRYPTED_DATA_SIZE - (4 + 12 + 16)) {
                ZSMLogger.log("Error storing key: Key data too large (${keyData.size} bytes)")
                return false
            }
            val secretKey = getMasterKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the provider generates a fresh one. It is read back on the next
            // line and stored with the ciphertext, because decryption needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            val encryptedKey = cipher.doFinal(keyData)
            // Layout is a 4-byte big-endian IV length, then the IV, then the ciphertext with the
            // GCM tag appended. A 32-byte key with a 12-byte IV gives 4 + 12 + 48 = 64 bytes,
            // which is 88 Base64 characters.
            val combined = ByteBuffer.allocate(4 + iv.size + encryptedKey.size)
                .putInt(iv.size)
                .put(iv)
                .put(encryptedKey)
                .array()
            val encodedData = Base64.encodeToString(combined, Base64.NO_WRAP)
            // apply() updates the in-memory map at once and writes to disk asynchronously, so true
            // does not confirm the write reached disk.
            securePrefs.edit().putString(alias, encodedData).apply()
            true
        } catch (e: OutOfMemoryError) {
            ZSMLogger.log("OutOfMemoryError storing key for alias $alias: ${e.message}")
            false
        } catch (e: Exception) {
            ZSMLogger.log("Error storing key: ${e.message}")
            false
        }
    }

    /**
     * Retrieves a key from secure storage.
     *
     * @param alias The alias associated with the stored key
     * @return The decrypted key material, or null if not found or decryption failed
     */
    open fun retrieveKey(alias: String): ByteArray? {
            return try {
                val encodedData = securePrefs.getString(alias, null)
                if (encodedData == null) {
                    // This is normal on first launch - no key has been stored yet
                    ZSMLogger.log("retrieveKey: No data found for alias '$alias' (first launch or cleared)", level = LogLevel.INFO)
                    return null
                }
                // Base64 is about 4/3 of the raw size, so a record at the byte limit still fits
                // under twice the limit. This check rejects oversized strings before decoding
                // allocates for them.
                if (encodedData.length > MAX_ENCRYPTED_DATA_SIZE * 2) {
                    ZSMLogger.log("Error retrieving key: Stored data exceeds maximum allowed size")
                    // Structurally corrupt entries are removed so later calls do not hit the same
                    // failure again.
                    deleteKey(alias)
                    return null
                }
                val combined = Base64.decode(encodedData, Base64.NO_WRAP)
                if (combined.size > MAX_ENCRYPTED_DATA_SIZE) {
                    ZSMLogger.log("Error retrieving key: Decoded data exceeds maximum allowed size (${combined.size} bytes)")
                    deleteKey(alias)
                    return null
                }
                // The smallest valid record is a 4-byte length, a 12-byte IV and a 16-byte tag
                // with empty plaintext, 32 bytes in all.
                if (combined.size < 4 + 12 + 16) {
                    ZSMLogger.log("Error retrieving key: Data too small to be valid")
                    deleteKey(alias)
                    return null
                }
                val buffer = ByteBuffer.wrap(combined)
                val ivSize = buffer.int
                // The length is read from stored data, so it is bounded before it sizes an
                // allocation.
                if (ivSize < 0 || ivSize > 256) {
                    ZSMLogger.log("Error retrieving key: Invalid IV size ($ivSize)")
                    deleteKey(alias)
                    return null
                }
                if (buffer.remaining() < ivSize) {
                    ZSMLogger.log("Error retrieving key: Not enough data for IV")
                    deleteKey(alias)
                    return null
                }
                val iv = ByteArray(ivSize)
                buffer.get(iv)
                if (buffer.remaining() <= 0 || buffer.remaining() > MAX_ENCRYPTED_DATA_SIZE) {
                    ZSMLogger.log("Error retrieving key: Invalid encrypted data size (${buffer.remaining()} bytes)")
                    deleteKey(alias)
                    return null
                }
                val encryptedKey = ByteArray(buffer.remaining())
                buffer.get(encryptedKey)
                val secretKey = getMasterKey()
                val cipher = Cipher.getInstance(TRANSFORMATION)
                val spec = GCMParameterSpec(TAG_LENGTH_BITS, iv)
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                // GCM checks the 128-bit tag here. Tampered data, a wrong IV or a different master
                // key throws instead of returning bytes.
                cipher.doFinal(encryptedKey)
            } catch (e: OutOfMemoryError) {
                ZSMLogger.log("OutOfMemoryError retrieving key for alias $alias: ${e.message}")
                try {
                    deleteKey(alias)
                } catch (deleteError: Exception) {
                    ZSMLogger.log("Error cleaning up corrupted key: ${deleteError.message}")
                }
                null
            } catch (e: Exception) {
                // This often happens after backup/restore or device migration
                // The encrypted data still exists but Android KeyStore master key is unavailable or invalid
                ZSMLogger.log("DECRYPTION FAILED for alias '$alias': ${e.javaClass.simpleName} - ${e.message}", level = LogLevel.ERROR)
                ZSMLogger.log("This usually indicates backup/restore or device migration - data exists but master key changed", level = LogLevel.WARN)
                // Unlike the structural checks above, a decryption failure leaves the stored entry
                // in place.
                null
            }
    }

    /**
     * Deletes a key from secure storage.
     *
     * @param alias The alias identifying the key to delete
     * @return true if deletion was successful, false otherwise
     */
    open fun deleteKey(alias: String): Boolean {
        return try {
            securePrefs.edit().remove(alias).apply()
            true
        } catch (e: Exception) {
            ZSMLogger.log("Error deleting key: ${e.message}")
            false
        }
    }

    /**
     * Checks if a key exists in secure storage for the given alias.
     *
     * @param alias The alias to check
     * @return true if the key exists, false otherwise
     */
    open fun keyExists(alias: String): Boolean {
        // This only checks that an entry is present. It does not show that the entry can still be
        // decrypted.
        return securePrefs.contains(alias)
    }

    /**
     * Checks if a key exists in secure storage.
     *
     * @param alias The alias to check
     * @return true if the key exists, false otherwise
     * @deprecated Use [keyExists] instead
     */
    @Deprecated("Use keyExists instead", ReplaceWith("keyExists(alias)"))
    open fun containsKey(alias: String): Boolean {
        return keyExists(alias)
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val MASTER_KEY_ALIAS = "ZSM_MASTER_KEY"
        private const val TAG_LENGTH_BITS = 128

        /**
         * Maximum size in bytes allowed for encrypted key data (10MB).
         */
        private const val MAX_ENCRYPTED_DATA_SIZE = 10 * 1024 * 1024

        /** Retrieves or creates the master [SecretKey] stored in Android KeyStore. */
        @JvmStatic
        protected fun getMasterKey(): SecretKey {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // The master key is created on first use. Its GCM mode, no padding and 256-bit size
            // must match TRANSFORMATION.
            if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
                )
                val spec = KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
                keyGenerator.init(spec)
                keyGenerator.generateKey()
            }
            // No protection parameter is passed, so a Keystore secret key entry is returned
            // without a password.
            val secretKeyEntry = keyStore.getEntry(MASTER_KEY_ALIAS, null) as KeyStore.SecretKeyEntry
            return secretKeyEntry.secretKey
        }

        /**
         * Static factory for Java consumers.
         * Creates a new [KeystoreSecretStorage] instance with the given context.
         *
         * @param context The application context
         * @return A new KeystoreSecretStorage instance
         */
        @JvmStatic
        fun create(context: Context): KeystoreSecretStorage {
            return KeystoreSecretStorage(context)
        }

        @Suppress("unused")
        @JvmStatic
        fun isTestEnvironment(): Boolean {
            return System.getProperty("zsm.testing.mode") == "true" ||
                    System.getProperty("robolectric.offline") == "true"
        }
    }
}
