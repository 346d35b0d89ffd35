package com.jaldetra.zsm.core

import android.content.Context

/**
 * Base interface defining the top level of storage functionality.
 */
abstract class StorageBase {
    
    /**
     * These companion methods are placeholders. Real lookups go through SecureStorageFactory and
     * the concrete storage classes.
     */
    companion object {
        /**
         * Checks if cryptographic key material exists for the given parameters.
         * @param context Android context
         * @param consumerId Consumer ID
         * @return True if key material exists
         */
        @JvmStatic
        fun hasCryptographicKey(
            context: Context,
            consumerId: String = ""
        ): Boolean {
            // This always returns false, whatever the arguments.
            return false
        }
        
        /**
         * Factory method to get storage instance.
         * Not implemented here; use SecureStorageFactory.getStorage() instead.
         * @param zsm ZSM client instance
         * @param completion Callback with storage and optional error
         */
        @JvmStatic
        fun get(zsm: ZSMClientBase, completion: (StorageBase, ZSMError?) -> Unit) {
            // This always throws. Callers must use SecureStorageFactory.getStorage instead.
            throw NotImplementedError("Use SecureStorageFactory.getStorage() instead")
        }
    }
    
    // Cryptographic material
    abstract var keyset: ByteArray?
    abstract var webauthnState: ByteArray?
    abstract var webauthnCredential: ByteArray?
    
    // Credentials
    abstract val credentials: CredentialsInfo
    /**
     * Null means no identity has been stored yet.
     */
    abstract var identityId: String?
    
    /**
     * Resets the storage without losing identity-related cryptographic material.
     */
    abstract fun reset()
    
    /**
     * Completely wipes the storage instance completely.
     * Remove ALL key material from the system.
     */
    abstract fun factoryReset()
    
    /**
     * Clear all credentials while preserving cryptographic keys.
     * Removes only sensitive credential data, not the encryption keys themselves.
     */
    abstract fun clearCredentials()
}
