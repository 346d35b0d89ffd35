package com.jaldetra.zsm.core

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import com.jaldetra.zsm.utils.EnclaveDeviceIdentity
import com.jaldetra.zsm.utils.KeystoreHelper
import com.jaldetra.zsm.utils.toArray
import com.jaldetra.zsm.utils.toUUID
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Base class for ZSM client implementations, providing core functionality for secure storage
 * and native library initialization.
 *
 * @property context The application context for accessing secure storage.
 * @property config Configuration for the ZSM client, including consumer ID and other settings.
 */
open class ZSMClientBase(
    val context: Context,
    val config: ZSMConfig
) : ZSMConfigChangeListener {
    companion object {
        /**
         * JvmField exposes these as static fields to Java and native callers instead of through
         * getters. buildHostInfo logs its opening line at errorLogLevel.
         */
        @JvmField
        val errorLogLevel: LogLevel = LogLevel.DEBUG

        @JvmField
        val traceLogLevel: Int = LogLevel.TRACE.value
    }

    var initialized = false
        /**
         * Only the init block sets this flag.
         */
        private set

    init {
        // Create a trace ID for the initialization process
        val initTraceId = ZSMLogger.generateTraceId()

        try {
            ZSMLogger.log("Loading ZSM native library", level = LogLevel.INFO, traceId = initTraceId)
            // The library must be loaded before the external initialize() call, or that call
            // cannot be linked.
            System.loadLibrary("zsm")
            // Native setup runs before the change listener and configure below.
            initialize()
            ZSMLogger.log("Native library loaded successfully", level = LogLevel.INFO, traceId = initTraceId)

            // Set up config change listener
            config.changeListener = this

            // Apply initial configuration
            configure(config)

            // Migrate from old install-based storage if needed
            LegacyStorageMigration.migrateIfNeeded(context, config)

            // Set before registration, because registerWithRegistry logs its failures instead of
            // throwing. The client therefore counts as initialized even when it is not registered.
            initialized = true

            // Register this client with the instance registry
            registerWithRegistry()

            ZSMLogger.log("ZSMClientBase initialized successfully", level = LogLevel.INFO, traceId = initTraceId)
        } catch (e: Exception) {
            ZSMLogger.log("ZSMClientBase failed during init: ${e.message}", level = LogLevel.ERROR, traceId = initTraceId)
            // Any Exception during setup is rethrown as ZSMException. An Error such as
            // UnsatisfiedLinkError from loadLibrary is not caught here.
            throw ZSMException(e)
        }
    }

    private external fun initialize()

    /**
     * Read from EncryptedStorage on every access, not cached.
     */
    private val installationId: UUID
        get() = EncryptedStorage.getInstallationId(context)

    /**
     * Legacy storage identifiers required for migration from previous storage implementations.
     *
     * This function returns a list of legacy storage credential identifiers that may contain
     * passkeys stored under the old derivation scheme.
     *
     * The legacy identifiers are derived from:
     * - applicationId (oldest format)
     * - hostUrl
     * - hostUrl and consumerId (per-user format, only if consumerId is non-empty)
     *
     * @return List of legacy storage UUIDs that may contain passkeys to migrate
     */
    internal fun getLegacyStorageIdentifiers(): List<UUID> {
        // Order matters: hasCryptographicKey and signMessageEnclave try these in sequence and stop
        // at the first hit. A null environment contributes an empty string, and the parts are
        // joined with no separator.
        val identifiers = mutableListOf<UUID>()

        // Oldest format: package + env + applicationId + installationId
        identifiers.add(
            (
                context.packageName +
                    (config.applicationEnvironment ?: "") +
                    config.applicationId +
                    installationId
            ).toUUID()
        )

        // Host format: package + env + hostUrl + installationId
        identifiers.add(
            (
                context.packageName +
                    (config.applicationEnvironment ?: "") +
                    config.hostUrl +
                    installationId
            ).toUUID()
        )

        // Per-user format: package + env + hostUrl + installationId + consumerId
        // Only add if consumerId is non-empty
        if (config.consumerId.isNotEmpty()) {
            // With an empty consumerId the list holds just the two entries above.
            identifiers.add(
                (
                    context.packageName +
                        (config.applicationEnvironment ?: "") +
                        config.hostUrl +
                        installationId +
                        config.consumerId
                ).toUUID()
            )
        }

        return identifiers
    }

    /**
     * Derives a stable storage identifier for WebAuthn operations
     *
     * This helper is used to consistently derive storage identifiers
     * for consumer-scoped and application-scoped passkey storage.
     *
     * @param consumerId The consumer ID to derive identifier for
     * @return UUID derived from package+env+applicationId+consumerId
     */
    internal fun webauthnStorageIdentifier(consumerId: String): UUID {
        // No installationId goes into this input, so the result depends only on package,
        // environment, applicationId and consumerId.
        return (
            context.packageName +
                (config.applicationEnvironment ?: "") +
                config.applicationId +
                consumerId
        ).toUUID()
    }

    /**
     * Indicates whether a cryptographic key exists in secure storage.
     *
     * Checks both the current canonical storage location AND legacy locations
     * to ensure passkeys are found even during/after migration.
     *
     * @return True if a key is present; false otherwise.
     */
    val hasCryptographicKey: Boolean
        get() {
            // Check canonical location first
            if (SecureStorageFactory.hasCryptographicKey(context, config.consumerId)) {
                // The canonical location wins; legacy locations are only probed when it has no
                // key.
                return true
            }

            // Check legacy locations for migration support
            // This ensures we don't miss passkeys that haven't been migrated yet
            for (legacyId in getLegacyStorageIdentifiers()) {
                // Legacy lookups pass the consumerId as well as the legacy UUID.
                if (SecureStorageFactory.hasCryptographicKey(context, legacyId, config.consumerId)) {
                    return true
                }
            }

            return false
        }

    /**
     * Configures the client with the specified settings.
     *
     * @param config Configuration including consumer ID, user identities, and log level.
     */
    open fun configure(config: ZSMConfig) {
        // Create a trace ID for the configuration process
        val configTraceId = ZSMLogger.generateTraceId()

        // Store old values for comparison (using property access)
        val oldConsumerId = this.config.consumerId
        // The old values must be read before the copy below; after it they equal the new ones.
        val oldIdentityId = this.config.identityId

        // Detect changes
        val isNewConfigObject = this.config !== config
        // When configure receives this.config itself, as from init and from unbind(user), these
        // flags are all false. The INFO and DEBUG change logs are then skipped, even though
        // unbind(user) has just changed consumerId.
        val consumerIdChanged = oldConsumerId != config.consumerId
        val identityIdChanged = oldIdentityId != config.identityId

        // Log configuration event at INFO level only if there are meaningful changes
        if (isNewConfigObject || consumerIdChanged || identityIdChanged) {
            ZSMLogger.log(
                "Configuring ZSMClientBase",
                level = LogLevel.INFO,
                traceId = configTraceId
            )
        }

        // Copy all config properties from the new config to ensure complete updates
        this.config.consumerId = config.consumerId
        // Only these fields are copied. Headers, metadata, authenticationHost, passkeyRpId,
        // timeout and retry count keep this.config's values, while logging is read from the
        // argument below.
        this.config.hostUrl = config.hostUrl
        this.config.applicationId = config.applicationId
        this.config.applicationEnvironment = config.applicationEnvironment
        this.config.identityId = config.identityId
        this.config.apiKey = config.apiKey
        this.config.logLevel = config.logLevel
        this.config.mpcAlgorithm = config.mpcAlgorithm

        // Log consumer/identity ID changes at DEBUG level for visibility
        if (consumerIdChanged) {
            ZSMLogger.log(
                "Updated consumer_id: '${oldConsumerId}' -> '${this.config.consumerId}'",
                level = LogLevel.DEBUG,
                traceId = configTraceId
            )
        }
        if (identityIdChanged) {
            ZSMLogger.log(
                "Updated identity_id: '${oldIdentityId}' -> '${this.config.identityId}'",
                level = LogLevel.DEBUG,
                traceId = configTraceId
            )
        }

        // Configure logger with the specified log level
        ZSMLogger.setLogLevel(config.logLevel)
        ZSMLogger.log(
            "Log level set to ${config.logLevel}",
            level = LogLevel.DEBUG,
            traceId = configTraceId
        )

        // Configure custom logging function if provided and it takes two arguments
        config.logging?.let { loggingFunction ->
            if (loggingFunction is Function2<*, *, *>) {
                // Only a two-argument function is installed; any other logging value is ignored
                // without a log line. Argument types are not checked by the cast.
                @Suppress("UNCHECKED_CAST")
                ZSMLogger.setLogFunction(loggingFunction as (Any?, Any?) -> Unit)
                ZSMLogger.log(
                    "Custom logging function configured",
                    level = LogLevel.DEBUG,
                    traceId = configTraceId
                )
            }
        }

        // Log configuration received (sanitize sensitive data like api_key)
        // Create a copy of the config for logging
        val sanitizedConfig = this.config.toJson().apply {
            // Redact api_key if present
            optString("api_key").takeIf { it.isNotEmpty() }?.let { apiKey ->
                val redactedKey = if (apiKey.length > 8) {
                    "${apiKey.take(8)}..."
                } else {
                    "***"
                }
                // Keeps the first 8 characters when the key is longer than 8, e.g. "abcdefghijkl"
                // becomes "abcdefgh...". Any key of 1 to 8 characters becomes "***", and an empty
                // key is left untouched.
                put("api_key", redactedKey)
            }
        }
        ZSMLogger.log(
            "Configuration updated: ${sanitizedConfig}",
            level = LogLevel.TRACE,
            traceId = configTraceId
        )
    }

    /**
     * Unbinds the current user from the client, removing their credentials.
     *
     * @param completion Callback with the result, or error if the operation fails.
     */
    open fun unbind(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // Create a trace ID for this unbind operation
        val unbindTraceId = ZSMLogger.generateTraceId()

        ZSMLogger.log("Unbinding user ${config.consumerId}", level = LogLevel.INFO, traceId = unbindTraceId)

        try {
            // Delete device identity key from Keystore
            ZSMLogger.log("Deleting device identity key", level = LogLevel.DEBUG, traceId = unbindTraceId)
            // The identity key is deleted before storage is opened, so it is gone whatever the
            // storage callback reports.
            EnclaveDeviceIdentity.deleteIdentityKey()

            ZSMLogger.log("Accessing secure storage to unbind user", level = LogLevel.DEBUG, traceId = unbindTraceId)
            SecureStorageFactory.getStorage(this) { storage, error ->
                if (error != null) {
                    ZSMLogger.log(
                        "Failed to access secure storage: ${error.message}",
                        level = LogLevel.ERROR,
                        traceId = unbindTraceId
                    )
                    // The stored credentials were not reset, so the caller gets the error. The
                    // identity key deleted above stays deleted.
                    completion(null, emptyMap(), error)
                } else {
                    ZSMLogger.log("Resetting storage for user", level = LogLevel.DEBUG, traceId = unbindTraceId)
                    storage.reset()

                    ZSMLogger.log("User successfully unbound", level = LogLevel.INFO, traceId = unbindTraceId)
                    completion(JSONObject("{\"status\":\"unbound\"}"), emptyMap(), null)
                }
            }
        } catch (err: Error) {
            ZSMLogger.log(
                "Error during unbind: ${err.message}",
                level = LogLevel.ERROR,
                traceId = unbindTraceId
            )
            completion(null, null, ZSMError(err))
        }
    }

    /**
     * Unbinds a specific user from the client, removing their credentials.
     *
     * @param user The consumer ID of the user to unbind.
     * @param completion Callback with the result, or error if the operation fails.
     */
    open fun unbind(
        user: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        // Create a trace ID for this user-specific unbind operation
        val unbindUserTraceId = ZSMLogger.generateTraceId()

        ZSMLogger.log("Changing consumer ID to $user for unbinding", level = LogLevel.INFO, traceId = unbindUserTraceId)
        // The new consumer ID stays in config after the unbind finishes; it is not restored.
        config.consumerId = user

        ZSMLogger.log("Reconfiguring client with new consumer ID", level = LogLevel.DEBUG, traceId = unbindUserTraceId)
        configure(config)

        ZSMLogger.log("Delegating to main unbind method", level = LogLevel.DEBUG, traceId = unbindUserTraceId)
        unbind(completion)
    }

    /**
     * Performs a factory reset for the current user, removing their credentials.
     *
     * @param completion Callback with the result, or error if the operation fails.
     */
    open fun factoryReset(completion: (Boolean, Map<String, String>?, ZSMError?) -> Unit) {
        // Create a trace ID for this factory reset operation
        val resetTraceId = ZSMLogger.generateTraceId()

        ZSMLogger.log("Performing factory reset for user ${config.consumerId}", level = LogLevel.INFO, traceId = resetTraceId)
        try {
            ZSMLogger.log("Accessing secure storage factory for reset", level = LogLevel.DEBUG, traceId = resetTraceId)
            // A false success with no error is passed through as false with a null error; only a
            // non-null error is forwarded.
            SecureStorageFactory.factoryReset(this) { success, error ->
                if (error != null) {
                    ZSMLogger.log("Factory reset failed: ${error.message}", level = LogLevel.ERROR, traceId = resetTraceId)
                    completion(false, emptyMap(), error)
                } else {
                    ZSMLogger.log(
                        "Factory reset ${if (success) "completed successfully" else "completed but returned false"}",
                        level = if (success) LogLevel.INFO else LogLevel.WARN,
                        traceId = resetTraceId
                    )
                    completion(success, emptyMap(), null)
                }
            }
        } catch (err: Error) {
            ZSMLogger.log(
                "Error during factory reset: ${err.message}",
                level = LogLevel.ERROR,
                traceId = resetTraceId
            )
            // As in unbind, only an Error is converted to a ZSMError here.
            completion(false, emptyMap(), ZSMError(err))
        }
    }

    /**
     * Computes the Android app origin from the app's signing certificate.
     *
     * Returns null when no authentication host is configured, when no signing
     * certificate can be found, or when the computation fails.
     *
     * Format: android:apk-key-hash:SHA256_BASE64URL
     */
    private fun getAndroidOrigin(traceId: String): String? {
        val authHost = config.authenticationHost
        // No authentication host means no apk-key-hash origin, even when signing certificates
        // exist.
        if (authHost.isNullOrEmpty()) {
            return null
        }

        return try {
            val sig: Signature
            // Use appropriate API based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28+: Use GET_SIGNING_CERTIFICATES
                val packageManager = context.packageManager
                val info = packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = info.signingInfo
                if (signingInfo == null) {
                    ZSMLogger.log("SigningInfo is null", level = LogLevel.WARN, traceId = traceId)
                    return null
                }

                val signers = signingInfo.apkContentsSigners
                if (signers.isEmpty()) {
                    ZSMLogger.log("No APK signers found", level = LogLevel.WARN, traceId = traceId)
                    return null
                }
                // Only the first signer is hashed; any further signers are ignored.
                sig = signers[0]
            } else {
                // Before API 28: Use legacy GET_SIGNATURES (deprecated but required for compatibility)
                @Suppress("DEPRECATION")
                val info = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                val signatures = info.signatures
                if (signatures.isNullOrEmpty()) {
                    ZSMLogger.log("No signatures found (legacy API)", level = LogLevel.WARN, traceId = traceId)
                    return null
                }
                sig = signatures[0]
            }

            // Format: android:apk-key-hash:<base64-url-encoded SHA256>
            // URL-safe base64 without padding or line breaks
            val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
            // A SHA-256 digest is 32 bytes, which gives 43 characters with padding dropped.
            // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP prevents a trailing
            // newline.
            val base64url = Base64.encodeToString(digest, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
            val origin = "android:apk-key-hash:$base64url"
            ZSMLogger.log(
                "Computed Android origin for JNI/Rust: $origin (API ${Build.VERSION.SDK_INT})",
                level = LogLevel.DEBUG,
                traceId = traceId
            )
            ZSMLogger.log(
                "Package: ${context.packageName}, AuthHost: ${config.authenticationHost}",
                level = LogLevel.DEBUG,
                traceId = traceId
            )
            origin
        } catch (e: Exception) {
            ZSMLogger.log(
                "Failed to compute Android origin: ${e.message}",
                level = LogLevel.WARN,
                traceId = traceId
            )
            null
        }
    }

    /**
     * Builds the [HostInfo] object from the current configuration and operation-specific parameters.
     *
     * @param headers Optional key-value headers for the operation, unique to the operation.
     * @param metadata Optional metadata for the operation, unique to the operation.
     * @param traceId Trace ID for correlating operations across SDK boundaries.
     * @param logLevel Log level passed on to the native layer.
     * @return A fully populated [HostInfo] object.
     */
    protected fun buildHostInfo(
        headers: Map<String, String>? = null,
        metadata: Map<String, String>? = null,
        traceId: String,
        logLevel: Int
    ): HostInfo {
        // Log host configuration and build process
        ZSMLogger.log("Building host info for operation", level = errorLogLevel, traceId = traceId)
        ZSMLogger.log("Host config: URL=${config.hostUrl}, authHost=${config.authenticationHost ?: "none"}, timeout=${config.requestTimeoutMS}ms, retries=${config.retryCount}", level = LogLevel.TRACE, traceId = traceId)

        // Merge and organize all headers
        val finalHeaders = run {
            val configHeaders = config.headers?.toArray() ?: emptyArray()
            val customHeaders = headers?.toArray() ?: emptyArray()

            // Config headers come first and per-call headers are appended. Duplicate names are
            // kept, not merged.
            configHeaders + customHeaders
        }

        // Log final headers configuration (redact sensitive values)
        if (finalHeaders.isNotEmpty()) {
            val safeHeaders = finalHeaders.joinToString(", ") { header ->
                val parts = header.split(":", limit = 2)
                if (parts.size == 2) {
                    val headerName = parts[0]
                    // Redact sensitive header values
                    val isSensitive = headerName.lowercase().let {
                        // The name is matched case-insensitively, so "X-Api-Key" and
                        // "Authorization" both have their values redacted. Entries without a ':'
                        // are logged verbatim.
                        it.contains("key") || it.contains("token") || it.contains("auth")
                    }
                    if (isSensitive) {
                        "$headerName=<REDACTED>"
                    } else {
                        "$headerName=${parts[1]}"
                    }
                } else header
            }
            ZSMLogger.log("Headers: $safeHeaders", level = LogLevel.TRACE, traceId = traceId)
        }

        // Merge and normalize all metadata
        val finalMetadata = run {
            val configMetadata = config.metadata?.toArray() ?: emptyArray()
            val customMetadata = metadata?.toArray() ?: emptyArray()
            configMetadata + customMetadata
        }

        // Log final metadata
        if (finalMetadata.isNotEmpty()) {
            val metadataLog = finalMetadata.joinToString(", ") { meta ->
                val parts = meta.split(":", limit = 2)
                // Metadata values are logged without redaction.
                if (parts.size == 2) "${parts[0]}=${parts[1]}" else meta
            }
            ZSMLogger.log("Metadata: $metadataLog", level = LogLevel.TRACE, traceId = traceId)
        }

        // Construct WebAuthn origin for Android
        // Prioritize passkeyRpId (same value used for RP ID) over signing certificate hash
        // Add https:// prefix when passkeyRpId contains only the hostname
        // Falls back to android:apk-key-hash format if passkeyRpId not set
        val rpIdOrigin = config.passkeyRpId?.let { rpId ->
            if (rpId.startsWith("http://") || rpId.startsWith("https://")) rpId else "https://$rpId"
        }
        // May be null when neither passkeyRpId nor a signing-certificate origin is available.
        val origin = rpIdOrigin ?: getAndroidOrigin(traceId)
        ZSMLogger.log("WebAuthn origin for JNI/Rust: $origin", level = LogLevel.DEBUG, traceId = traceId)


        return HostInfo(
            baseUrl = config.hostUrl,
            authHost = config.authenticationHost,
            origin = origin,
            headers = finalHeaders,
            metadata = finalMetadata,
            timeoutMs = config.requestTimeoutMS,
            retryCount = config.retryCount,
            traceId = traceId,
            logLevel = logLevel
        )
    }

    /**
     * Signs a message using the device enclave's private key.
     *
     * Looks up the key by the config's consumer ID to ensure each consumer
     * has their own account-specific signing key in the Android Keystore.
     *
     * @param data The message data to sign.
     * @return The signed data, or null if signing fails.
     */
    fun signMessageEnclave(data: ByteArray): ByteArray? {
        // Create a trace ID for this signing operation
        val signTraceId = ZSMLogger.generateTraceId()

        ZSMLogger.log("Signing message with enclave key", level = LogLevel.DEBUG, traceId = signTraceId)
        try {
            // Use account-specific key alias based on consumer ID
            val keyAlias = EncryptedStorage.enclaveSigningKeyAlias(config.consumerId)
            ZSMLogger.log("Using key alias: $keyAlias", level = LogLevel.TRACE, traceId = signTraceId)
            var signature = KeystoreHelper.signMessage(keyAlias, data)

            // Try legacy aliases if key not found
            if (signature == null) {
                // Holds the alias that produced the signature when the loop breaks, which is the
                // one logged below.
                var legacyAlias: String? = null
                // Tried in getLegacyStorageIdentifiers order; the first alias that signs wins.
                for (legacyId in getLegacyStorageIdentifiers()) {
                    legacyAlias = EncryptedStorage.legacyEnclaveSigningKeyAlias(legacyId, config.consumerId)
                    signature = KeystoreHelper.signMessage(legacyAlias, data)
                    if (signature != null) {
                        break
                    }
                }

                if (signature != null) {
                    ZSMLogger.log("[Migration] Signed with legacy key alias: $legacyAlias", level = LogLevel.INFO, traceId = signTraceId)
                }
            }

            if (signature == null) {
                ZSMLogger.log("Failed to sign message - null result", level = LogLevel.ERROR, traceId = signTraceId)
            } else {
                ZSMLogger.log("Message signed successfully", level = LogLevel.TRACE, traceId = signTraceId)
            }

            return signature
        } catch (e: Exception) {
            ZSMLogger.log("Error signing message: ${e.message}", level = LogLevel.ERROR, traceId = signTraceId)
            // A thrown failure and a missing key both reach the caller as null.
            return null
        }
    }

    /**
     * Invokes a native ping method and returns its result.
     *
     * @return The result of the ping operation.
     */
    external fun invokeNativePing(): String

    /**
     * Registers this client instance with the ZSMInstanceRegistry.
     * Called during initialization.
     */
    private fun registerWithRegistry() {
        try {
            SecureStorageFactory.getStorage(this) { storage, error ->
                if (error == null) {
                    // Use installationId for registry key
                    // Only use credentials.installationId as fallback if storage doesn't have installationId exposed
                    val installId = (storage as? EncryptedStorage)?.getInstallationId()?.toString()
                        ?: storage.credentials.installationId
                    ZSMLogger.log("Registering ZSMClient with installationId: $installId", level = LogLevel.DEBUG)
                    // The registry is keyed by installation ID, not consumer ID.
                    ZSMInstanceRegistry.registerClient(this, installId)
                } else {
                    ZSMLogger.log("Failed to register client: ${error.message}", level = LogLevel.ERROR)
                }
            }
        } catch (e: Exception) {
            // Registration failures are logged only, so a failure here never aborts client
            // construction.
            ZSMLogger.log("Exception during client registration: ${e.message}", level = LogLevel.ERROR)
        }
    }

    /**
     * Unregisters this client instance from the ZSMInstanceRegistry.
     */
    private fun unregisterFromRegistry() {
        try {
            SecureStorageFactory.getStorage(this) { storage, error ->
                if (error == null) {
                    // Use installationId for registry key
                    // Only use credentials.installationId as fallback if storage doesn't have installationId exposed
                    val installId = (storage as? EncryptedStorage)?.getInstallationId()?.toString()
                        ?: storage.credentials.installationId
                    ZSMLogger.log("Unregistering ZSMClient with installationId: $installId", level = LogLevel.DEBUG)
                    // Uses the same key as registration, so the same storage must be resolved for
                    // the entry to be found.
                    ZSMInstanceRegistry.unregisterClient(installId)
                }
            }
        } catch (e: Exception) {
            ZSMLogger.log("Exception during client unregistration: ${e.message}", level = LogLevel.ERROR)
        }
    }

    /**
     * Called when the consumerId changes in config.
     *
     * Only logs the change. No migration needed because storage is device-level,
     * not consumer-scoped. All consumers share the same storage slot.
     */
    override fun onConsumerIdChanged(oldValue: String, newValue: String) {
        // Only logs; nothing is moved or re-keyed when the consumer ID changes.
        ZSMLogger.log(
            "ConsumerId changed: '$oldValue' -> '$newValue' (no migration needed - storage is device-level)",
            level = LogLevel.DEBUG
        )
    }
}
