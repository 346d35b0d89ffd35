package com.jaldetra.zsm.core

/**
 * Factory for creating platform-specific storage instances.
 * Automatically selects the appropriate storage implementation based on API level and keystore availability:
 * - API 23+ (Android 6+) with a working Android Keystore: encrypted storage
 * - Otherwise: In-memory storage (credentials lost on app kill)
 */
object SecureStorageFactory {

    /**
     * Overrides the automatic encrypted storage detection when non-null.
     * When null, it is determined from device capabilities and API level.
     */
    var forceEncryptedStorage: Boolean? = null
        /**
         * The setter is static for Java callers. Null means auto-detect; any non-null value skips
         * the keystore probe entirely.
         */
        @JvmStatic set

    /**
     * Require hardware-backed keystore (Android Keystore Hardware support).
     * If true and the keystore is not available, falls back to memory storage.
     * Default is false.
     *
     * To set to true, call in your application initialization:
     * ```
     * SecureStorageFactory.setRequireHardwareBackedKeystore(true)
     * ```
     */
    var requireHardwareBackedKeystore: Boolean = false
        /**
         * The setter is static for Java callers. It is only read once the probe has already run.
         */
        @JvmStatic set

    /**
     * Determines whether to use encrypted or in-memory storage.
     * Automatically detects based on API level and device capabilities.
     */
    @JvmStatic
    val useEncryptedStorage: Boolean
        get() {
            // If explicitly forced, use that setting
            forceEncryptedStorage?.let { return it }
            
            // Otherwise, detect automatically based on API level and keystore availability
            val available = isEncryptedStorageAvailable()
            
            // If hardware-backed keystore is required but not available, fall back to memory
            if (requireHardwareBackedKeystore && !available) {
                ZSMLogger.log("Hardware-backed keystore required but not available, falling back to in-memory storage", level = LogLevel.WARN)
                return false
            }
            
            // Nothing is cached: unless a value is forced, every read reruns the probe, which
            // generates and deletes a test key.
            return available
        }
    
    /**
     * Check if encrypted storage (Keystore) is available.
     * This validates both API level and actual keystore functionality.
     */
    @JvmStatic
    private fun isEncryptedStorageAvailable(): Boolean {
        // Any exception from loading the keystore or from the probe yields false, which means
        // in-memory storage.
        return try {
            // Try to access AndroidKeyStore to verify it's available
            val keyStore = java.security.KeyStore.getInstance("AndroidKeyStore")
            // AndroidKeyStore must be loaded with a null parameter before entries can be deleted.
            keyStore.load(null)
            
            // Check minimum API level for Keystore (API 23)
            val apiLevel = android.os.Build.VERSION.SDK_INT
            // KeyGenParameterSpec needs API 23, so older devices return before
            // testKeystoreAvailability is called.
            if (apiLevel < android.os.Build.VERSION_CODES.M) {
                ZSMLogger.log("Android API level is below M (23), secure storage not available", level = LogLevel.WARN)
                return false
            }
            
            // Try to create a test key to verify keystore is functional
            testKeystoreAvailability(keyStore, apiLevel)
        } catch (e: Exception) {
            ZSMLogger.log("AndroidKeyStore unavailable: ${e.message}", level = LogLevel.WARN)
            false
        }
    }
    
    /**
     * Test if we can create and use keys in the Android Keystore.
     * Tries a StrongBox-backed key first where supported.
     * @param keyStore The AndroidKeyStore instance
     * @param apiLevel The device API level
     */
    @androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.M)
    private fun testKeystoreAvailability(keyStore: java.security.KeyStore, apiLevel: Int): Boolean {
        return try {
            // This only records that the API level allows StrongBox. The device may still lack the
            // hardware, which the retry below handles.
            val strongBoxAllowed = apiLevel >= android.os.Build.VERSION_CODES.P // StrongBox requires API 28+
            
            // Check if KeyGenerator is available
            val keyGenerator = javax.crypto.KeyGenerator.getInstance(
                android.security.keystore.KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            
            // Create a KeyGenParameterSpec to test key generation
            val keySpecBuilder = android.security.keystore.KeyGenParameterSpec.Builder(
                "com.jaldetra.zsm.test.key",
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                android.security.keystore.KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setKeySize(256)
            
            // Try to enable StrongBox if hardware is available (API 28+)
            // The direct SDK_INT comparison lets lint accept the API 28 call. A check on the
            // apiLevel parameter alone is not recognized.
            if (strongBoxAllowed && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // This mutates the same builder, so the retry below must switch the flag off again
                // before rebuilding.
                keySpecBuilder.setIsStrongBoxBacked(true)
            }
            
            // Try to generate a test key
            try {
                // Without StrongBox hardware, init or generateKey throws, which routes to the
                // non-StrongBox retry.
                keyGenerator.init(keySpecBuilder.build())
                keyGenerator.generateKey()
                
                // Clean up test key
                keyStore.deleteEntry("com.jaldetra.zsm.test.key")
                
                // The test key uses a fixed alias, so each probe overwrites and then removes the
                // same entry and leaves nothing behind.
                ZSMLogger.log("KeyStore encryption is available", level = LogLevel.INFO)
                ZSMLogger.log("Hardware-backed encryption appears to be available", level = LogLevel.INFO)
                
                true
            } catch (e: Exception) {
                // If StrongBox fails, try without it (fall back to software-backed)
                if (strongBoxAllowed && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // The retry happens only when StrongBox was requested. Below API 28 a failure
                    // is final.
                    ZSMLogger.log("StrongBox unavailable, falling back to standard KeyStore: ${e.message}", level = LogLevel.DEBUG)
                    try {
                        keySpecBuilder.setIsStrongBoxBacked(false)
                        // A new spec is built from the builder with StrongBox off. The old spec
                        // still has the flag set.
                        keyGenerator.init(keySpecBuilder.build())
                        keyGenerator.generateKey()
                        keyStore.deleteEntry("com.jaldetra.zsm.test.key")
                        ZSMLogger.log("KeyStore encryption available (without StrongBox - this is normal for emulators and most devices)", level = LogLevel.INFO)
                        true
                    } catch (e2: Exception) {
                        ZSMLogger.log("Failed to create hardware-backed key (fallback also failed): ${e2.message}", level = LogLevel.WARN)
                        false
                    }
                } else {
                    // On API 23–27 no StrongBox flag was set, so there is nothing to fall back
                    // from.
                    ZSMLogger.log("Failed to create hardware-backed key: ${e.message}", level = LogLevel.WARN)
                    false
                }
            }
        } catch (e: Exception) {
            // This covers failures before key generation, such as a missing KeyGenerator provider
            // or spec building.
            ZSMLogger.log("KeyGenerator unavailable: ${e.message}", level = LogLevel.WARN)
            false
        }
    }
    
    /**
     * Get the appropriate storage instance based on device capabilities.
     * Automatically selects EncryptedStorage (API 23+) or fallback to in-memory storage.
     *
     * **Security Implications:**
     * - Encrypted storage: Uses EncryptedStorage with Android Keystore (persistent)
     * - Otherwise: Uses in-memory storage (credentials don't persist across app restarts)
     *
     * @param zsm ZSM client instance
     * @param completion Callback with storage and optional error
     */
    @JvmStatic
    fun getStorage(
        zsm: ZSMClientBase,
        completion: (StorageBase, ZSMError?) -> Unit
    ) {
        // The backend is chosen per call, so changing the override between calls can return a
        // different backend.
        if (useEncryptedStorage) {
            EncryptedStorage.getAsBase(zsm, completion)
        } else {
            // Fall back to in-memory storage
            MemoryStorage.getAsBase(zsm, completion)
        }
    }
    
    /**
     * Get storage for a specific identifier (backward compatible).
     * @deprecated Use getStorage(zsm, completion) without identifier
     */
    @JvmStatic
    @Deprecated(
        message = "storageIdentifier is no longer used",
        replaceWith = ReplaceWith("getStorage(zsm, completion)")
    )
    /**
     * The identifier is ignored; this simply forwards to the two-argument overload.
     */
    fun getStorage(
        zsm: ZSMClientBase,
        identifier: java.util.UUID,
        completion: (StorageBase, ZSMError?) -> Unit
    ) {
        getStorage(zsm, completion)
    }
    
    /**
     * Check if storage has cryptographic key material.
     * @param context Android context
     * @return True if cryptographic key exists
     */
    @JvmStatic
    fun hasCryptographicKey(context: android.content.Context, consumerId: String = ""): Boolean {
        // This asks the backend that getStorage would currently pick. Keys held by the other
        // backend are not seen.
        return if (useEncryptedStorage) {
            EncryptedStorage.hasCryptographicKey(context, consumerId)
        } else {
            // Fall back to checking in-memory storage
            MemoryStorage.hasCryptographicKey(context, consumerId)
        }
    }
    
    /**
     * Check if storage has cryptographic key (backward compatible).
     * @deprecated Use hasCryptographicKey(context, consumerId) instead
     */
    @JvmStatic
    @Deprecated("Use hasCryptographicKey(context, consumerId) instead")
    fun hasCryptographicKey(context: android.content.Context, identifier: java.util.UUID, consumerId: String = ""): Boolean {
        // This follows the same backend selection as the non-deprecated overload and passes the
        // identifier through.
        return if (useEncryptedStorage) {
            EncryptedStorage.hasCryptographicKey(context, identifier, consumerId)
        } else {
            MemoryStorage.hasCryptographicKey(context, identifier, consumerId)
        }
    }
    
    /**
     * Perform a factory reset - clears all storage and cryptographic keys.
     * @param zsm ZSM client instance
     * @param completion Callback with success status and error
     */
    @JvmStatic
    fun factoryReset(
        zsm: ZSMClientBase,
        completion: (Boolean, ZSMError?) -> Unit
    ) {
        // Only the backend selected at call time is wiped. Data held by the other backend stays.
        getStorage(zsm) { storage, error ->
            if (error != null) {
                // If storage could not be obtained, no reset is attempted and the error is passed
                // through unchanged.
                completion(false, error)
                return@getStorage
            }
            
            try {
                storage.factoryReset()
            } catch (e: Exception) {
                // Exceptions from the reset are reported through the callback instead of
                // propagating to the caller.
                completion(false, ZSMError("Failed to perform factory reset: ${e.message}"))
                return@getStorage
            }
            // Outside the try, so an exception thrown by the caller's completion is not taken
            // for a failed reset.
            completion(true, null)
        }
    }
    
    /**
     * Factory reset for a specific identifier (backward compatible).
     * @deprecated Use factoryReset(zsm, completion) without identifier
     */
    @JvmStatic
    @Deprecated(
        message = "storageIdentifier is no longer used",
        replaceWith = ReplaceWith("factoryReset(zsm, completion)")
    )
    fun factoryReset(
        zsm: ZSMClientBase,
        identifier: java.util.UUID,
        completion: (Boolean, ZSMError?) -> Unit
    ) {
        factoryReset(zsm, completion)
    }
}
