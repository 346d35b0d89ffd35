/*
 * Keeps StorageBase data as byte arrays in memory for the life of the process, with one shared
 * instance per consumerId held in a companion map. Callers get an instance through get or
 * getAsBase, which create it on first request and pass it to the completion with no error. Each
 * property reads and writes through store, retrieve and remove, which prefix the key with the
 * consumerId and copy the arrays going in and out. factoryReset empties the data and drops the
 * instance, so the next get builds one with a new installation id and key pair.
 */
package com.jaldetra.zsm.core

import android.content.Context
import android.os.Build
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * MemoryStorage - In-memory storage (non-persistent)
 * Keeps all data in volatile memory only
 */
class MemoryStorage private constructor(
    val zsm: ZSMClientBase
) : StorageBase() {

    /**
     * Keys are already namespaced by consumer, and values are copies, so a caller cannot change
     * stored bytes through its own array.
     */
    private val storage = ConcurrentHashMap<String, ByteArray>()
    /**
     * Random for each instance, so it changes whenever a new instance is created, for example
     * after factoryReset.
     */
    private val installationId = UUID.randomUUID()

    // Public key of a freshly generated EC key pair
    private val publicKey: ByteArray

    init {
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        // Only the encoded public half is kept; the private key is not stored once init ends.
        keyPairGenerator.initialize(256, SecureRandom())
        val keyPair = keyPairGenerator.generateKeyPair()
        publicKey = keyPair.public.encoded
    }

    companion object {
        private val instances = ConcurrentHashMap<String, MemoryStorage>()

        private fun getInstanceKey(consumerId: String): String {
            // An empty consumerId maps to "anonymous", the same rule getStorageKey applies, so
            // instance keys and data prefixes agree.
            return consumerId.ifEmpty { "anonymous" }
        }

        @JvmStatic
        fun get(
            zsm: ZSMClientBase,
            completion: (MemoryStorage, ZSMError?) -> Unit
        ) {
            val key = getInstanceKey(zsm.config.consumerId)
            // computeIfAbsent makes concurrent first calls for the same consumer share a single
            // instance.
            val storage = instances.computeIfAbsent(key) {
                MemoryStorage(zsm)
            }
            // The completion runs on the caller's thread before get returns, and the error passed
            // is always null.
            completion(storage, null)
        }

        @JvmStatic
        @Deprecated("storageIdentifier is no longer used", ReplaceWith("get(zsm, completion)"))
        fun get(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (MemoryStorage, ZSMError?) -> Unit
        ) {
            get(zsm, completion)
        }

        @JvmStatic
        fun getAsBase(
            zsm: ZSMClientBase,
            completion: (StorageBase, ZSMError?) -> Unit
        ) {
            get(zsm) { storage, error ->
                completion(storage, error)
            }
        }

        @JvmStatic
        @Deprecated("storageIdentifier is no longer used", ReplaceWith("getAsBase(zsm, completion)"))
        fun getAsBase(
            zsm: ZSMClientBase,
            identifier: UUID,
            completion: (StorageBase, ZSMError?) -> Unit
        ) {
            // The identifier is not consulted, so every overload resolves to the same per-consumer
            // instance.
            getAsBase(zsm, completion)
        }

        @JvmStatic
        fun hasCryptographicKey(context: Context, consumerId: String = ""): Boolean {
            val key = getInstanceKey(consumerId)
            // Looks only at instances that get has already created and never creates one; context
            // is not used.
            val storage = instances[key] ?: return false
            // True only while a keyset is stored, since the getter reads it from storage.
            return storage.keyset != null
        }

        @JvmStatic
        @Deprecated("storageIdentifier is no longer used")
        fun hasCryptographicKey(context: Context, identifier: UUID, consumerId: String = ""): Boolean {
            return hasCryptographicKey(context, consumerId)
        }
    }

    // Storage keys
    private val KEYSET_KEY = "keyset"
    private val WEBAUTHN_STATE_KEY = "webauthnState"
    private val WEBAUTHN_CREDENTIAL_KEY = "webauthnCredential"
    private val IDENTITY_ID_KEY = "identityId"
    
    // MARK: - Namespace Helper
    
    private fun getConsumerId(): String {
        return zsm.config.consumerId
    }
    
    /**
     * Generate a namespaced storage key to isolate data by consumerId
     * Format: {consumerId}_{key}
     */
    private fun getStorageKey(key: String): String {
        val consumerId = getConsumerId()
        val effectiveId = if (consumerId.isEmpty()) "anonymous" else consumerId
        // For example, consumerId "" with key "keyset" gives "anonymous_keyset", and consumerId
        // "acme" gives "acme_keyset".
        return "${effectiveId}_$key"
    }
    
    // MARK: - Core Storage Operations
    
    private fun store(key: String, data: ByteArray): Boolean {
        val storageKey = getStorageKey(key)
        // Copies the array so later edits to the caller's array leave the stored value alone; the
        // method always returns true.
        storage[storageKey] = data.copyOf()
        ZSMLogger.log("MemoryStorage: Stored data for key $key", level = LogLevel.DEBUG)
        return true
    }
    
    private fun retrieve(key: String): ByteArray? {
        val storageKey = getStorageKey(key)
        // Returns null when the key is absent, otherwise a fresh copy on every call.
        val data = storage[storageKey]?.copyOf()
        ZSMLogger.log("MemoryStorage: Retrieved data for key $key", level = LogLevel.DEBUG)
        return data
    }
    
    private fun remove(key: String): Boolean {
        val storageKey = getStorageKey(key)
        // True only if an entry existed; the property setters ignore this result.
        val removed = storage.remove(storageKey) != null
        ZSMLogger.log("MemoryStorage: Removed data for key $key", level = LogLevel.DEBUG)
        return removed
    }
    
    // MARK: - StorageBase Implementation
    
    override var keyset: ByteArray?
        get() {
            return retrieve(KEYSET_KEY)
        }
        set(value) {
            // Assigning null deletes the entry instead of storing an empty array.
            if (value == null) {
                remove(KEYSET_KEY)
            } else {
                store(KEYSET_KEY, value)
            }
        }
    
    override var webauthnState: ByteArray?
        get() {
            return retrieve(WEBAUTHN_STATE_KEY)
        }
        set(value) {
            if (value == null) {
                remove(WEBAUTHN_STATE_KEY)
            } else {
                store(WEBAUTHN_STATE_KEY, value)
            }
        }
    
    override var webauthnCredential: ByteArray?
        get() {
            return retrieve(WEBAUTHN_CREDENTIAL_KEY)
        }
        set(value) {
            if (value == null) {
                remove(WEBAUTHN_CREDENTIAL_KEY)
            } else {
                store(WEBAUTHN_CREDENTIAL_KEY, value)
            }
        }
    
    override var identityId: String?
        get() {
            // Priority 1: In-memory config (source of truth)
            val configIdentityId = zsm.config.identityId
            // A non-blank identityId in the config wins over the stored one.
            if (!configIdentityId.isNullOrBlank()) {
                // Sync config to storage
                val storedIdentityId = retrieve(IDENTITY_ID_KEY)?.let { String(it) }
                if (storedIdentityId != configIdentityId) {
                    // Writes through the setter so storage matches the config; if the config value
                    // later becomes blank, the stored copy is returned.
                    identityId = configIdentityId
                }
                return configIdentityId
            }
            
            // Priority 2: Stored identityId (fallback)
            return retrieve(IDENTITY_ID_KEY)?.let { String(it) }
        }
        set(value) {
            if (value == null) {
                remove(IDENTITY_ID_KEY)
            } else {
                store(IDENTITY_ID_KEY, value.toByteArray())
            }
        }
    
    /**
     * Built anew on each read, so identityId reflects the current config and may write to storage
     * through its getter.
     */
    override val credentials: CredentialsInfo
        get() = CredentialsInfo(
            installationId = installationId.toString(),
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL} (Memory)",
            consumerId = zsm.config.consumerId,
            applicationId = zsm.config.applicationId,
            applicationEnvironment = zsm.config.applicationEnvironment,
            publicKey = publicKey,
            identityId = identityId,
        )
    
    /**
     * Removes only the WebAuthn entries; the keyset and identityId remain.
     */
    override fun clearCredentials() {
        remove(WEBAUTHN_STATE_KEY)
        remove(WEBAUTHN_CREDENTIAL_KEY)
        ZSMLogger.log("MemoryStorage: Cleared credentials", level = LogLevel.INFO)
    }
    
    override fun reset() {
        // Empties every entry of this instance whatever its prefix, but the instance stays in the
        // map, so installationId and publicKey are unchanged.
        storage.clear()
        ZSMLogger.log("MemoryStorage: Reset storage", level = LogLevel.INFO)
    }
    
    /**
     * Factory reset - clears storage and removes instance from storage map.
     * This ensures the next MemoryStorage.get() call creates a fresh instance
     * with a new installationId and new key pair.
     * Safe to call even when already reset or empty.
     */
    override fun factoryReset() {
        reset()
        // Remove instance from map so next access creates fresh instance with new key pair
        val key = getInstanceKey(getConsumerId())
        // The map key comes from the current consumerId; existing references to this instance keep
        // working with empty storage.
        instances.remove(key)
        ZSMLogger.log("MemoryStorage: Factory reset completed, removed from instances map", level = LogLevel.INFO)
    }
}
