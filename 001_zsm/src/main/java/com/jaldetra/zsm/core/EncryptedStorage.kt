package com.jaldetra.zsm.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.jaldetra.zsm.utils.EnclaveDeviceIdentity
import com.jaldetra.zsm.utils.KeystoreHelper
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import com.jaldetra.zsm.utils.toHex
import java.security.PublicKey
import java.util.UUID

/**
 * Manages the storage of sensitive and non-sensitive data.
 * This class is designed to be instantiated asynchronously using the companion object's factory methods.
 *
 * ## Device-Bound Identity
 *
 * Reset methods:
 *
 * ### Hierarchy
 *
 * ```
 * factoryReset()
 *   └── reset()
 *         └── clearCredentials()
 * ```
 *
 *
 * ### What's Deleted Per Method
 *
 * | Data | clearCredentials | reset() | factoryReset() |
 * |------|------------------|-----------------|-----------------|
 * | Keyset | ❌ | ✅ | ✅ |
 * | WebAuthn State | ✅ | ✅ | ✅ |
 * | WebAuthn Credential | ✅ | ✅ | ✅ |
 * | Signing Key | ❌ | ✅ | ✅ |
 * | hasKeyset flag | ❌ | ✅ | ✅ |
 * | InstallationId | ❌ | ❌ | ✅ |
 *
 * ### Use Cases
 *
 * - **clearCredentials**: Clears WebAuthn state and credential only
 * - **reset()**: Clean state without device unbind (keeps installationId)
 * - **factoryReset()**: Full reset for device rebinding (new installationId)
 */
class EncryptedStorage(val zsm: ZSMClientBase) : StorageBase() {
    /**
     * The as cast throws ClassCastException if applicationContext is not an Application.
     */
    private val _application = zsm.context.applicationContext as Application
    private val _keystore = KeystoreSecretStorage(_application)

    /**
     * Gets the consumerId from config.
     */
    private val consumerId: String
        get() = zsm.config.consumerId

    /**
     * Gets keyPrefix for keyChain aliases.
     */
    private val keyPrefix: String
        get() = "zsm.${consumerId.ifEmpty { "anonymous" }}"

    /**
     * Generates a consumerId-scoped alias for user key storage.
     * Format: "zsm.{consumerId}.{suffix}"
     * Examples: "zsm.user123.keyset", "zsm.user123.webauthnCredential"
     */
    private fun userKeyAlias(suffix: String): String = "$keyPrefix.$suffix"

    /**
     * Generates a legacy UUID-scoped alias for backward compatibility during migration.
     * Format: "{storageId}.{consumerId}.{suffix}"
     */
    private fun legacyKeyAlias(storageId: UUID, suffix: String): String =
        "$storageId.${consumerId.ifEmpty { "anonymous" }}.${suffix}"

    // New consumerId-scoped key aliases
    private val keysetAlias: String get() = userKeyAlias("keyset")
    /**
     * These aliases are getters, not stored values. Each access re-reads zsm.config.consumerId, so
     * changing consumerId points every alias at a different scope. For example, consumerId
     * "user123" gives "zsm.user123.webauthnState".
     */
    private val webauthnStateAlias: String get() = userKeyAlias("webauthnState")
    private val webauthnCredentialAlias: String get() = userKeyAlias("webauthnCredential")
    private val identityIdAlias: String get() = userKeyAlias("identityId")

    // Accessor for signing key alias
    internal val enclaveSigningKeyAlias: String
        get() = EncryptedStatic.enclaveSigningKeyAlias(consumerId)


    /**
     * This builds the same string as the static helper, so instance writes and static
     * hasCryptographicKey checks see one flag.
     */
    private val hasKeysetAlias: String get() = EncryptedStatic.hasKeysetAlias(consumerId)


    /**
     * Provides a singleton factory to asynchronously create and retrieve an EncryptedStorage instance.
     */
    companion object EncryptedStatic {

        private const val LEGACY_INSTALLATION_ID_KEY = "installationID"

        private fun getSharePreferences(context: Context): SharedPreferences {
            // MODE_PRIVATE keeps this preferences file readable only by this app.
            return context.getSharedPreferences("ZSM", Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun getInstallationId(context: Context): UUID {
            // Check for legacy installationId from keychain (pre-enclave design)
            val keychain = KeystoreSecretStorage(context)
            // This entry is not consumer-scoped, and only factoryReset deletes it; whenever it
            // parses, it takes precedence over the enclave device ID.
            val legacyData = keychain.retrieveKey(LEGACY_INSTALLATION_ID_KEY)

            if (legacyData != null) {
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text, which the
                    // catch below turns into a fallback to the enclave ID.
                    val legacyId = UUID.fromString(String(legacyData))
                    ZSMLogger.log("[EncryptedStorage] Using legacy installationId: $legacyId", level = LogLevel.DEBUG)
                    return legacyId
                } catch (e: Exception) {
                    ZSMLogger.log(
                        "[EncryptedStorage] Failed to parse legacy installationId, using enclave: ${e.message}",
                        level = LogLevel.WARN
                    )
                }
            }
            return EnclaveDeviceIdentity.getDeviceId(context)
        }

        /**
         * Returns the consumerId-scoped alias for the hasKeyset flag.
         */
        private fun hasKeysetAlias(consumerId: String = ""): String {
            // An empty consumerId maps to "anonymous", so "" gives "zsm.anonymous.hasKeyset". It
            // therefore shares its scope with a consumerId that is literally "anonymous".
            val effectiveConsumerId = consumerId.ifEmpty { "anonymous" }
            return "zsm.$effectiveConsumerId.hasKeyset"
        }

        /**
         * Returns the legacy UUID-scoped alias for migration compatibility.
         */
        private fun legacyHasKeysetAlias(identifier: UUID, consumerId: String = ""): String {
            val effectiveConsumerId = consumerId.ifEmpty { "anonymous" }
            return "$identifier.$effectiveConsumerId.hasKeyset"
        }

        /**
         * Returns the consumerId-scoped alias for the enclave signing key.
         */
        internal fun enclaveSigningKeyAlias(consumerId: String = ""): String {
            val effectiveConsumerId = consumerId.ifEmpty { "anonymous" }
            return "zsm.$effectiveConsumerId.signingKey"
        }

        /**
         * Returns the legacy UUID-scoped alias for migration compatibility.
         */
        internal fun legacyEnclaveSigningKeyAlias(identifier: UUID, consumerId: String = ""): String {
            val effectiveConsumerId = consumerId.ifEmpty { "anonymous" }
            return "$identifier.$effectiveConsumerId.signingKey"
        }

        /**
         * Asynchronously creates an EncryptedStorage instance.
         */
        @JvmStatic
        fun get(zsm: ZSMClientBase, completion: (EncryptedStorage, ZSMError?) -> Unit) {
            // The completion runs synchronously on the calling thread before get returns, and the
            // error argument is always null.
            completion(EncryptedStorage(zsm), null)
        }

        /**
         * Asynchronously creates an EncryptedStorage instance.
         * @deprecated storageIdentifier is no longer used. Use get(zsm, completion) instead.
         */
        @Deprecated("storageIdentifier is no longer used", ReplaceWith("get(zsm, completion)"))
        @JvmStatic
        fun get(zsm: ZSMClientBase, identifier: UUID, completion: (EncryptedStorage, ZSMError?) -> Unit) {
            get(zsm, completion)
        }

        /**
         * Asynchronously creates an EncryptedStorage instance and casts it to the base type.
         */
        @JvmStatic
        fun getAsBase(zsm: ZSMClientBase, completion: (StorageBase, ZSMError?) -> Unit) {
            get(zsm) { storage, error ->
                completion(storage, error)
            }
        }

        /**
         * Asynchronously creates an EncryptedStorage instance and casts it to the base type.
         * @deprecated storageIdentifier is no longer used. Use getAsBase(zsm, completion) instead.
         */
        @Deprecated("storageIdentifier is no longer used", ReplaceWith("getAsBase(zsm, completion)"))
        @JvmStatic
        fun getAsBase(zsm: ZSMClientBase, identifier: UUID, completion: (StorageBase, ZSMError?) -> Unit) {
            getAsBase(zsm, completion)
        }

        /**
         * Checks if a cryptographic key (keyset) exists for the current consumerId.
         * Uses the new consumerId-based hasKeyset flag.
         */
        @JvmStatic
        fun hasCryptographicKey(context: Context, consumerId: String = ""): Boolean {
            // Only the flag is checked, not the keyset itself, so a keyset that sits only in a
            // legacy location reports false until the keyset getter has migrated it.
            val keychain = KeystoreSecretStorage(context)
            // Check the consumerId-based hasKeyset flag
            return keychain.keyExists(hasKeysetAlias(consumerId))
        }

        /**
         * Checks if a cryptographic key (keyset) exists for the current consumerId.
         * @deprecated Use hasCryptographicKey(context, consumerId) instead
         */
        @Deprecated("Use hasCryptographicKey(context, consumerId) instead")
        @JvmStatic
        fun hasCryptographicKey(context: Context, identifier: UUID, consumerId: String = ""): Boolean {
            val keychain = KeystoreSecretStorage(context)
            // Check the new style hasKeyset flag first
            if (keychain.keyExists(hasKeysetAlias(consumerId))) return true

            // Fall back to legacy check for backward compatibility
            return keychain.keyExists(legacyHasKeysetAlias(identifier, consumerId))
        }

        /**
         * Sets the cryptographic key existence flag for the consumerId.
         */
        fun setHasCryptographicKey(context: Context, consumerId: String = "", value: Boolean) {
            val keychain = KeystoreSecretStorage(context)
            if (value) {
                // Only the presence of this entry matters, since readers use keyExists; the stored
                // byte is never read.
                keychain.storeKey(hasKeysetAlias(consumerId), byteArrayOf(1))
            } else {
                keychain.deleteKey(hasKeysetAlias(consumerId))
            }
        }

        /**
         * Sets the cryptographic key existence flag.
         * @deprecated storageIdentifier is no longer used. Use setHasCryptographicKey(context, consumerId, value) instead.
         */
        @Deprecated("storageIdentifier is no longer used")
        fun setHasCryptographicKey(context: Context, identifier: UUID, consumerId: String = "", value: Boolean) {
            // The identifier is ignored, so the legacy UUID-scoped flag is neither set nor
            // removed.
            setHasCryptographicKey(context, consumerId, value)
        }

        // ============================================================================
        // WebAuthn Credentials Storage - identity-scoped keystore entries
        // ============================================================================

        /**
         * Returns the alias for storing WebAuthn credentials.
         */
        private fun webauthnCredentialAlias(identifier: UUID): String {
            // This alias is keyed only by the UUID and has no consumer scope, for example
            // "<uuid>.webauthnCredential".
            return identifier.toString() + ".webauthnCredential"
        }

        /**
         * Retrieves WebAuthn credentials from keystore-backed storage.
         * @param context Android application context
         * @param identifier Identifier used to build the storage alias
         * @return Stored credentials string, or null if not found
         */
        @JvmStatic
        fun retrieveWebAuthnCredentials(context: Context, identifier: UUID): String? {
            val keyChain = KeystoreSecretStorage(context)
            val data = keyChain.retrieveKey(webauthnCredentialAlias(identifier))
            // The stored bytes are decoded as text, so only payloads that are valid text in the
            // default charset round-trip unchanged.
            return data?.let { String(it) }
        }

        /**
         * Stores WebAuthn credentials in keystore-backed storage.
         * @param context Android application context
         * @param identifier Identifier used to build the storage alias
         * @param credentials Credentials string to store
         */
        @JvmStatic
        fun storeWebAuthnCredentials(context: Context, identifier: UUID, credentials: String) {
            val keyChain = KeystoreSecretStorage(context)
            keyChain.storeKey(webauthnCredentialAlias(identifier), credentials.toByteArray())
        }

        /**
         * Clears WebAuthn credentials from keystore-backed storage.
         * @param context Android application context
         * @param identifier Identifier used to build the storage alias
         */
        @JvmStatic
        fun clearWebAuthnCredentials(context: Context, identifier: UUID) {
            val keyChain = KeystoreSecretStorage(context)
            keyChain.deleteKey(webauthnCredentialAlias(identifier))
        }

        // ============================================================================
        // Migration helpers for finding legacy credentials
        // ============================================================================

        /**
         * Attempts to find the legacy keyset from old UUID-scoped storage locations.
         * Called during migration to preserve existing user data.
         *
         * @param context The Android context
         * @param consumerId The consumerId to look for
         * @param legacyIdentifiers List of old storageIdentifiers to try
         * @return Pair of (alias, keysetData) if found, null otherwise
         */
        internal fun findLegacyKeyset(
            context: Context,
            consumerId: String,
            legacyIdentifiers: List<UUID>
        ): Pair<String, ByteArray>? {
            val keychain = KeystoreSecretStorage(context)

            // Try each legacy identifier until we find a keyset
            for (legacyId in legacyIdentifiers) {
                // This format must match legacyKeyAlias, for example "<uuid>.anonymous.keyset".
                val legacyKeysetAlias = "$legacyId.${consumerId.ifEmpty { "anonymous" }}.keyset"
                val keysetData = keychain.retrieveKey(legacyKeysetAlias)
                if (keysetData != null) {
                    ZSMLogger.log("[Migration] Found keyset in legacy location: $legacyKeysetAlias", level = LogLevel.INFO)
                    // The first match wins, so the order of legacyIdentifiers sets the migration
                    // priority.
                    return Pair(legacyKeysetAlias, keysetData)
                }
            }

            return null
        }

        /**
         * Cleans up all legacy UUID-scoped storage locations.
         * Called during migration to clean up old data.
         *
         * @param context The Android context
         * @param consumerId The consumerId to clean up
         * @param legacyIdentifiers List of old storageIdentifiers to clean up
         */
        internal fun cleanupLegacyStorage(
            context: Context,
            consumerId: String,
            legacyIdentifiers: List<UUID>
        ) {
            val keychain = KeystoreSecretStorage(context)
            val effectiveConsumerId = consumerId.ifEmpty { "anonymous" }

            for (legacyId in legacyIdentifiers) {
                val oldScope = "$legacyId.$effectiveConsumerId"
                // Clean up keychain entries
                keychain.deleteKey("$oldScope.keyset")
                keychain.deleteKey("$oldScope.hasKeyset")
                keychain.deleteKey("$oldScope.webauthnState")
                keychain.deleteKey("$oldScope.webauthnCredential")
                // Clean up SharedPreferences entries
                val sharedPrefs = context.getSharedPreferences("ZSM_SECURE_STORAGE", Context.MODE_PRIVATE)
                // This entry is keyed by the legacy identifier alone, and apply() writes it
                // asynchronously.
                sharedPrefs.edit().remove("$legacyId.identityId").apply()
            }

            // The count is the number of identifiers visited, whether or not any entries existed
            // under them.
            ZSMLogger.log("[Migration] Cleaned up ${legacyIdentifiers.size} legacy storage locations", level = LogLevel.INFO)
        }
    }

    /**
     * Returns the deviceId for this installation.
     *
     * NEW INSTALL: Uses enclave-generated device ID
     * EXISTING USERS: Falls back to installationId from keychain
     *
     * This ensures backward compatibility with devices that existed
     * before the enclave design was introduced.
     */
    fun getInstallationId(): UUID {
        // The legacy keystore entry takes precedence over the enclave ID, as in the static
        // overload.
        return getInstallationId(_application)
    }

    /**
     * The user's identity ID from the backend.
     * PRIORITY: config.identityId > SharedPreferences
     *
     * If config.identityId is set and different from stored value,
     * it is persisted to SharedPreferences.
     */
    override var identityId: String?
        get() {
            // If explicitly set in config, persist to SharedPreferences if changed
            val configIdentityId = zsm.config.identityId
            // A blank config value counts as unset. A non-blank one always wins and is copied to
            // preferences, so later reads made without it still return it.
            if (!configIdentityId.isNullOrBlank()) {
                val prefs = getSharePreferences(_application)
                val storedValue = prefs.getString(identityIdAlias, null)
                if (storedValue != configIdentityId) {
                    // This is written only when the value differs, which avoids a preferences
                    // write on every read; apply() is asynchronous.
                    prefs.edit().putString(identityIdAlias, configIdentityId).apply()
                }
                return configIdentityId
            }

            // Retrieve from SharedPreferences
            val prefs = getSharePreferences(_application)
            // Returns null when nothing was ever stored.
            return prefs.getString(identityIdAlias, null)
        }
        set(value) {
            val prefs = getSharePreferences(_application)
            // Null removes the key rather than storing null, so the getter then returns null
            // unless config supplies a value.
            if (value == null) {
                // Clear stored value when setting to null
                prefs.edit().remove(identityIdAlias).apply()
            } else {
                prefs.edit().putString(identityIdAlias, value).apply()
            }
        }

    /**
     * The private key (keyset) for the user, encrypted by a key in the Android Keystore.
     * Uses the consumer-specific alias for user credential storage.
     * Supports migration from legacy UUID-scoped storage.
     */
    override var keyset: ByteArray?
        get() {
            // Try new location first
            val newKeyset = _keystore.retrieveKey(keysetAlias)
            // Reading the keyset can write: a keyset found only in a legacy location is copied to
            // the new alias before it is returned.
            if (newKeyset != null) {
                return newKeyset
            }

            // Check legacy UUID-scoped locations for migration
            val legacyResult = EncryptedStatic.findLegacyKeyset(_application, consumerId, zsm.getLegacyStorageIdentifiers())
            if (legacyResult != null) {
                val (_, keysetData) = legacyResult

                // Migrate to new location
                _keystore.storeKey(keysetAlias, keysetData)
                // The copy and flag are written before the legacy cleanup, so every legacy
                // location is deleted only after the data exists under the new alias.
                EncryptedStatic.setHasCryptographicKey(_application, consumerId, true)

                // Clean up legacy storage
                EncryptedStatic.cleanupLegacyStorage(_application, consumerId, zsm.getLegacyStorageIdentifiers())

                ZSMLogger.log("[Migration] Migrated keyset to new location: $keysetAlias", level = LogLevel.INFO)
                return keysetData
            }

            return null
        }
        set(value) {
            if (value == null) {
                _keystore.deleteKey(keysetAlias)
            } else {
                _keystore.storeKey(keysetAlias, value)
            }
            // Update the hasKeyset flag
            EncryptedStatic.setHasCryptographicKey(_application, consumerId, value != null)
        }

    /**
     * The WebAuthn challenge state as a byte array, encrypted by a key in the Android Keystore.
     * Uses the consumer-specific alias for user credential storage.
     */
    override var webauthnState: ByteArray?
        get() = _keystore.retrieveKey(webauthnStateAlias)
        set(value) {
            if (value == null) {
                _keystore.deleteKey(webauthnStateAlias)
            } else {
                _keystore.storeKey(webauthnStateAlias, value)
            }
        }

    /**
     * The WebAuthn credential (public+private key from a successful ceremony)
     * as a byte array, encrypted by a key in the Android Keystore.
     * Uses the consumer-specific alias for user credential storage.
     *
     * Storage strategy:
     * - Keychain: Used for initial storage (available before identityId is known from login)
     * - Identity-scoped storage: Also written once an identityId is available, and preferred on read
     */
    override var webauthnCredential: ByteArray?
        get() {
            // Prefer the identity-scoped credentials, then fall back to the consumer alias
            val identityId = identityId
            // Reading identityId here can itself write to preferences when config supplies one. A
            // null or blank identityId skips the identity-scoped lookup.
            if (!identityId.isNullOrBlank()) {
                val webauthnIdentifier = zsm.webauthnStorageIdentifier(identityId)
                val separateCredentials = EncryptedStatic.retrieveWebAuthnCredentials(zsm.context, webauthnIdentifier)
                if (separateCredentials != null) {
                    return separateCredentials.toByteArray()
                }
            }
            // This fallback covers credentials written before any identityId was known.
            return _keystore.retrieveKey(webauthnCredentialAlias)
        }
        set(value) {
            if (value == null) {
                _keystore.deleteKey(webauthnCredentialAlias)
                // Also clear separate WebAuthn credentials storage
                val identityId = identityId
                // Only the copy under the current identityId is cleared; copies under other
                // identity IDs remain.
                if (!identityId.isNullOrBlank()) {
                    val webauthnIdentifier = zsm.webauthnStorageIdentifier(identityId)
                    EncryptedStatic.clearWebAuthnCredentials(zsm.context, webauthnIdentifier)
                }
            } else {
                _keystore.storeKey(webauthnCredentialAlias, value)
                // Also store WebAuthn credentials in the identity-scoped location
                val identityId = identityId
                // With no identityId yet, only the consumer-scoped alias is written, and the
                // getter later falls back to it.
                if (!identityId.isNullOrBlank()) {
                    val webauthnIdentifier = zsm.webauthnStorageIdentifier(identityId)
                    val credentialsString = String(value)
                    EncryptedStatic.storeWebAuthnCredentials(zsm.context, webauthnIdentifier, credentialsString)
                    ZSMLogger.log("Stored WebAuthn credentials separately for identityId: $identityId")
                }
            }
        }

    /**
     * Human-readable device description: "{manufacturer} {device} ({model})".
     */
    private fun getDeviceName(): String {
        return "${Build.MANUFACTURER} ${Build.DEVICE} (${Build.MODEL})"
    }

    /**
     * Get the public key, generating a key pair if needed.
     *
     * TEMPORARY PHASE: Returns null if consumerId is empty.
     *
     * @return The public key, or null if in temporary phase without consumerId
     */
    private fun getPublicKey(): PublicKey? {
        // TEMPORARY PHASE: Skip key generation if consumerId is empty
        if (consumerId.isEmpty()) {
            ZSMLogger.log("Skipping enclave key generation - temporary phase (empty consumerId)")
            return null
        }

        var publicKey = KeystoreHelper.getPublicKey(enclaveSigningKeyAlias)

        if (publicKey == null) {
            ZSMLogger.log("Public key not found. Generating a new key pair for alias: $enclaveSigningKeyAlias")
            KeystoreHelper.generateKeyPair(alias = enclaveSigningKeyAlias)
            // This blocks the calling thread for 200 ms, but only on the path where no key pair
            // existed yet.
            Thread.sleep(200)
            publicKey = KeystoreHelper.getPublicKey(enclaveSigningKeyAlias)
            ZSMLogger.log("Public key bytes: " + publicKey?.encoded?.toHex())

            // A null here becomes a ZSMError in getPublicKeyBytes, because consumerId is known to
            // be non-empty.
            if (publicKey == null) {
                ZSMLogger.log("Failed to generate or retrieve public key after regeneration.")
                return null
            }
        }

        return publicKey
    }

    /**
     * Get public key bytes for API calls.
     *
     * TEMPORARY PHASE: Returns empty array if consumerId is empty.
     *
     * @return Public key bytes, or empty array if in temporary phase without consumerId
     * @throws ZSMError if consumerId is non-empty but public key cannot be retrieved/generated
     */
    private fun getPublicKeyBytes(): ByteArray {
        val publicKey = getPublicKey()

        if (publicKey == null) {
            // Check if we're in temporary phase (empty consumerId)
            if (consumerId.isEmpty()) {
                // TEMPORARY PHASE: Return empty public key
                ZSMLogger.log("Returning empty public key - temporary phase")
                // Callers receive an empty array rather than an exception only when consumerId is
                // empty.
                return byteArrayOf()
            }

            throw ZSMError("Unable to generate or retrieve public key", null)
        }

        return publicKey.encoded
    }


    /**
     * Current credentials.
     *
     * TEMPORARY PHASE: Works with empty consumerId, uses empty public key.
     */
    override val credentials: CredentialsInfo
        get() {
            // Reading credentials may create a key pair and sleep, and it throws ZSMError when a
            // non-empty consumerId yields no public key.
            val publicKey = getPublicKeyBytes()

            return CredentialsInfo(
                installationId = getInstallationId().toString(),
                deviceName = getDeviceName(),
                consumerId = zsm.config.consumerId,
                applicationId = zsm.config.applicationId,
                applicationEnvironment = zsm.config.applicationEnvironment,
                publicKey = publicKey,
                identityId = this.identityId
            )
        }

    /**
     * Resets user credentials while preserving the installationId.
     *
     * Authentication Hierarchy:
     *   factoryReset()  ← Full reset (includes installationId)
     *     └── reset()   ← User credential reset (keeps installationId)
     *           └── clearCredentials()  ← Chosen to verification only
     *
     * Use this method when:
     * - Creating a new user account on the same device
     * - Clearing user-specific credentials while keeping device identity
     * - Debugging without changing device identity
     *
     * Cleared:
     * - identityId mapping in the ZSM preferences
     * - keyset (PIN credentials)
     * - WebAuthn state and credential
     * - Signing key (regenerated on next use)
     * - hasKeyset flag
     *
     * Preserved:
     * - installationId (device identity stays the same)
     *
     */
    override fun reset() {
        // clearCredentials runs first, so WebAuthn entries are removed even if a later step
        // throws.
        clearCredentials()
        // The key pair is recreated lazily by getPublicKey on the next credentials read.
        KeystoreHelper.deleteKeyPair(enclaveSigningKeyAlias)
        _keystore.deleteKey(keysetAlias)
        // The flag entry is deleted directly, matching the deleted keyset, instead of going
        // through setHasCryptographicKey.
        _keystore.deleteKey(hasKeysetAlias)

        // Clean up any legacy UUID-scoped storage locations
        EncryptedStatic.cleanupLegacyStorage(_application, consumerId, zsm.getLegacyStorageIdentifiers())

        // Clear identityId mapping from the ZSM SharedPreferences, where the identityId setter
        // keeps it
        val prefs = getSharePreferences(_application)
        prefs.edit().remove(identityIdAlias).apply()
        ZSMLogger.log("Cleared identityId mapping from ZSM preferences: $identityIdAlias", level = LogLevel.INFO)

        ZSMLogger.log("User credentials reset (installationId preserved)", level = LogLevel.INFO)
    }

    /**
     * Performs a factory reset of the user credentials.
     *
     * Authentication Hierarchy:
     *   factoryReset()  ← Full reset (THIS)
     *     └── reset()   ← User credential reset
     *           └── clearCredentials()  ← Chosen to verification only
     *
     * Use this method when:
     * - Completely resetting the device for a new user
     * - Clearing all data while still allowing re-binding with new credentials
     *
     * Cleared:
     * - All user credentials (keyset, WebAuthn)
     * - Signing key (regenerated on next use)
     * - Device ID from enclave (regenerated on next use), and the legacy installation ID
     * - hasKeyset flag
     *
     */
    override fun factoryReset() {
        // First clear all user credentials
        reset()

        // DELETE the device identity key (not just clear cache)
        // This allows generating a NEW device ID for rebinding
        EnclaveDeviceIdentity.deleteIdentityKey()
        // The legacy installation ID would otherwise take precedence over the new device ID.
        _keystore.deleteKey(LEGACY_INSTALLATION_ID_KEY)
        // This runs after reset(), so every consumer-scoped credential is already gone by this
        // point. The setter removes identityId from the preferences that hold it.
        identityId = null

        ZSMLogger.log("Factory reset complete - device identity key DELETED (will regenerate on next use)", level = LogLevel.WARN)
    }

    /**
     * Lightweight credentials-only reset - clears only WebAuthn Challenge and Credential.
     *
     * Authentication Hierarchy:
     *   factoryReset()  ← Full reset (includes installationId)
     *     └── reset()   ← User credential reset (keeps installationId)
     *           └── clearCredentials()  ← Chosen to verification only (most basic clearance)
     *
     * Use this method when:
     * - Invalidating a WebAuthn credential (e.g., failed assertion verification)
     * - Light clearance without clearing signing key or keyset
     *
     * Cleared:
     * - WebAuthn state and credential ONLY
     *
     * Preserved:
     * - identityId
     * - keyset (PIN credentials)
     * - Signing key
     * - hasKeyset flag
     * - installationId
     *
     */
    override fun clearCredentials() {
        // Assigning null deletes the consumer-scoped alias and the identity-scoped copy that the
        // getter prefers.
        _keystore.deleteKey(webauthnStateAlias)
        webauthnCredential = null
    }
}
