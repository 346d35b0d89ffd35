package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Build
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMCredentialStateCallback
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.DefaultMPCNetworkClient
import com.jaldetra.zsm.fido2.FIDO2Client
import com.jaldetra.zsm.fido2.MPCNetworkClient
import java.util.UUID
import kotlin.ReplaceWith
import org.json.JSONObject

class UMFAClient(
    context: Context,
    config: ZSMConfig,
    internal val relyingParty: RelyingParty,
    mpcNetworkClient: MPCNetworkClient? = null
) : ZSMClientBase(context, config) {
    
    companion object {
        @JvmField
        val versionString = "${UMFAClient::class.simpleName} 2.8.5"
        /**
         * Build.VERSION_CODES.P is 28.
         */
        private const val MIN_PASSKEY_API_LEVEL = Build.VERSION_CODES.P  // API 28 (Android 9)
    }

    private var fido2Client: FIDO2Client?
    private val mpcNetworkClient: MPCNetworkClient
    private val credentialManager: CredentialManager
    /**
     * Null when passkeyRpId is unset or passkey setup threw during init.
     */
    private val passkeyProvider: PasskeyProvider?
    private val passkeyService: PasskeyService?
    private val mpcService: MpcService
    private val enrollmentService: EnrollmentService

    // Convenience constructor that builds the RelyingParty from the config
    @JvmOverloads
    constructor(context: Context, config: ZSMConfig, mpcNetworkClient: MPCNetworkClient? = null) : this(
        context,
        config,
        RelyingParty(
            config.authenticationHost ?: error("Missing authenticationHost"),
            config.apiKey ?: config.applicationId,
            config.applicationId,
            config.applicationEnvironment,
            context,
            config.metadata
        ),
        mpcNetworkClient
    )

    init {
        // When no network client is injected, a default is built from hostUrl, apiKey and
        // requestTimeoutMS. getClient reuses this same instance for every later FIDO2Client.
        val client = mpcNetworkClient ?: DefaultMPCNetworkClient(
            config.hostUrl,
            config.apiKey,
            config.requestTimeoutMS
        )
        this.mpcNetworkClient = client
        this.fido2Client = FIDO2Client(context, config, client)
        this.credentialManager = CredentialManager(context)
        // Initialize passkey components only when passkeyRpId is configured
        val (provider, service) = if (config.passkeyRpId != null) {
            try {
                val tempProvider = PasskeyProvider(context, config.passkeyAllowCloudSync)
                val tempService = PasskeyService(context, tempProvider, credentialManager)
                val syncMode = if (config.passkeyAllowCloudSync) "cloud-synced" else "device-bound"
                ZSMLogger.log("[UMFAClient] Passkey support initialized ($syncMode)")
                tempProvider.getDeveloperFingerprintInfo()?.let { fingerprintInfo ->
                    ZSMLogger.log(fingerprintInfo)
                }
                Pair(tempProvider, tempService)
            } catch (e: Exception) {
                ZSMLogger.log("[UMFAClient] Passkeys not available: ${e.message}")
                Pair(null, null)
            }
        } else {
            ZSMLogger.log("[UMFAClient] Passkeys disabled (no passkeyRpId configured)")
            Pair(null, null)
        }
        this.passkeyProvider = provider
        this.passkeyService = service
        // Initialize MPC + Enrollment services with RelyingParty
        this.mpcService = MpcService(context, relyingParty, credentialManager, config, this::getClient)
        this.enrollmentService = EnrollmentService(context, relyingParty, mpcService, passkeyService, credentialManager, config)
    }
    
    /**
     * Reads and writes go straight to the shared RelyingParty, so services holding it see changes
     * immediately.
     */
    var metadata: JSONObject?
        get() = relyingParty.metadata
        set(value) { relyingParty.metadata = value }
    
    /**
     * Check if passkeys are fully supported on this device.
     * Requires Android 9+ (API 28) and a configured passkey relying party ID.
     */
    private fun checkPasskeySupport(): Boolean {
        // 1. Check API Level
        if (Build.VERSION.SDK_INT < MIN_PASSKEY_API_LEVEL) {
            return false
        }
        // 2. Check Developer Config
        val hasService = passkeyService != null
        return hasService
    }
    
    /**
     * After a user switch fido2Client may be null. The next getClient then builds it from the
     * current config.
     */
    override fun configure(config: ZSMConfig) {
        super.configure(config)
        fido2Client?.configure(config)
    }

    /**
     * Switching to a different user unbinds the RelyingParty and drops the cached FIDO2Client, so
     * the next client is built only after consumerId has been brought up to date for the new user.
     * The same user keeps the existing client.
     */
    private fun getClient(userIdentifier: String): FIDO2Client {
        // Check if userIdentifier has changed - if so, create new client and clear stale data
        val userChanged = userIdentifier != relyingParty.userIdentifier
        if (userChanged) {
            // Store credential ID before updating userIdentifier
            val storedCredentialId = relyingParty.credentialID
            val previousUserId = relyingParty.userIdentifier
            
            // Clear cached state when switching to a different user
            relyingParty.unbind()
            fido2Client = null
            
            // Set the new userIdentifier
            relyingParty.userIdentifier = userIdentifier
            
            // Restore credential ID if it matches the current user
            if (storedCredentialId != null && previousUserId == userIdentifier) {
                relyingParty.credentialID = storedCredentialId
                ZSMLogger.log("Restored credential ID for same user: $storedCredentialId")
            }
            
            ZSMLogger.log("Switched to user: $userIdentifier, identity_id will be loaded from storage")
        } else {
            // Same user - just set the userIdentifier
            relyingParty.userIdentifier = userIdentifier
        }
        
        // Keep consumerId in sync with the identity UUID used for MPC
        val mpcConsumerId = ensureCorrectConsumerIdForMPC(userIdentifier)
        // The config is written only when the value differs, so repeated calls for the same user
        // do not log or mutate config. Example: a stored mapping turns consumerId "" into that
        // UUID on the first call only.
        if (mpcConsumerId != config.consumerId) {
            config.consumerId = mpcConsumerId
            ZSMLogger.log("Updated consumer_id for MPC: $mpcConsumerId")
        }
        
        // Get or create FIDO2Client
        if (fido2Client == null) {
            fido2Client = FIDO2Client(context, config, mpcNetworkClient)
        }
        return fido2Client!!
    }
    
    /**
     * Returns the mpcConsumerId that should be used for the current userIdentifier.
     * 
     * Priority:
     * 1. Stored identity_id mapping for the userIdentifier
     * 2. Cached identity_id in RelyingParty
     * 3. Empty string as fallback
     */
    private fun ensureCorrectConsumerIdForMPC(userIdentifier: String): String {
        // First, try to get the stored identity_id mapping
        val storedIdentityId = EnrollmentMapper.getIdentityId(context, userIdentifier)
        if (storedIdentityId != null) {
            ZSMLogger.log("Found stored identity mapping: $userIdentifier -> $storedIdentityId")
            // Validate that it's a proper UUID
            if (isValidUUID(storedIdentityId)) {
                // Sync to RelyingParty
                relyingParty.identityID = storedIdentityId
                return storedIdentityId
            } else {
                ZSMLogger.log("CRITICAL: Invalid identity_id format (not a UUID): $storedIdentityId - falling back to empty consumerId", level = LogLevel.ERROR)
                // Don't use invalid UUID - set consumerId to empty
                config.consumerId = ""
                fido2Client?.configure(config)
                return ""
            }
        }
        
        // Fallback: check if RelyingParty has a cached identity_id from this session
        relyingParty.identityID?.let { identityId ->
            ZSMLogger.log("Using cached identity_id for MPC: $identityId")
            if (isValidUUID(identityId)) {
                return identityId
            } else {
                ZSMLogger.log("CRITICAL: Invalid identity_id format (not a UUID): $identityId - falling back to empty consumerId", level = LogLevel.ERROR)
                // Don't use invalid UUID - set consumerId to empty
                config.consumerId = ""
                fido2Client?.configure(config)
                return ""
            }
        }
        
        // No identity_id available yet - use an empty consumerId
        ZSMLogger.log("No identity_id found for user $userIdentifier - using empty consumerId until server responds")
        return ""
    }
    
    /**
     * Validates that a string is a valid UUID format
     */
    private fun isValidUUID(string: String): Boolean {
        // An empty string counts as valid, so an empty stored mapping is synced into RelyingParty
        // and returned as an empty consumerId.
        if (string.isEmpty()) {
            return true // Empty is treated as valid
        }
        return try {
            UUID.fromString(string)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
    
    // MARK: - Enrollment Operations
    
    private fun transformUserIdentifier(userIdentifier: String): String {
        // The raw value is used unchanged
        return userIdentifier
    }
    
    /**
     * Check if a user is already enrolled
     * @param userId User identifier
     * @param completion Callback with (result, metadata, error)
     */
    fun checkEnrollment(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        // Whitespace-only ids are rejected as missing, not just empty ones.
        if (transformedUserId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }
        
        // A fresh trace id per call ties the start and completion log lines together.
        val traceId = UUID.randomUUID().toString()
        ZSMLogger.log("checkEnrollment started TID: $traceId")
        
        // Check if user has local credentials cached
        val hasCachedMPC = credentialManager.hasCredential(transformedUserId, CredentialManager.CredentialType.MPC)
        val hasCachedPasskey = credentialManager.hasCredential(transformedUserId, CredentialManager.CredentialType.PASSKEY)
        val hasLocalCredentials = hasCachedMPC || hasCachedPasskey
        
        // With neither an MPC nor a passkey credential stored locally, completion gets (null,
        // null, null) and no network call or user switch happens.
        if (!hasLocalCredentials) {
            // No local credentials - user is definitely not enrolled
            ZSMLogger.log("checkEnrollment completed TID: $traceId - user has no stored credentials (not enrolled)")
            completion(null, null, null)
            return
        }
        
        // getClient runs only after the local check, so a user switch happens only for users with
        // stored credentials.
        val client = getClient(transformedUserId)
        client.webauthnRetrieve { result, metadata, error ->
            checkEnrollmentLambda2(traceId, this, transformedUserId, completion, result, metadata, error)
        }
    }
    
    /**
     * Checks credential storage and calls callback with result via ZSMJSONCallback
     */
    fun checkEnrollment(userId: String, callback: ZSMJSONCallback) {
        val transformedUserId = transformUserIdentifier(userId)
        // The id is already transformed. The transform returns its input unchanged, so
        // transforming it again inside checkEnrollment has no effect.
        checkEnrollment(transformedUserId) { result, metadata, error ->
            checkEnrollmentLambda3(callback, result, metadata, error)
        }
    }
    
    /**
     * Verifies storage without triggering biometrics.
     * Call this to see if credentials are actually saved.
     */
    fun verifyEnrollmentStorageForUser(
        userId: String,
        completion: (Boolean, ZSMError?) -> Unit
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        ZSMLogger.log("[Verification] Storage verification called for userId: $transformedUserId")
        
        // Force biometric check to be disabled for this verification
        val originalBiometricsState = config.requiresBiometrics
        ZSMLogger.log("[Verification] Original biometrics state: $originalBiometricsState")
        
        // Temporarily disable biometrics for verification
        config.requiresBiometrics = false
        ZSMLogger.log("[Verification] Disabled biometrics, calling checkEnrollment")
        
        checkEnrollment(transformedUserId) { result, metadata, error ->
            verifyEnrollmentStorageForUserLambda4(originalBiometricsState, this, completion, transformedUserId, result, metadata, error)
        }
    }
    
    /**
     * Simple synchronous check to see if a credential exists in local storage.
     * Does not verify against the server.
     */
    fun isUserEnrolled(userId: String): Boolean {
        val transformedUserId = transformUserIdentifier(userId)
        // Reads local storage only; any state other than NONE counts as enrolled.
        return credentialManager.getCredentialState(transformedUserId) != CredentialManager.CredentialState.NONE
    }
    
    /**
     * Get credential state for a user
     * @param userId User identifier
     * @return Credential state
     */
    fun getCredentialState(userId: String): CredentialManager.CredentialState {
        val transformedUserId = transformUserIdentifier(userId)
        return credentialManager.getCredentialState(transformedUserId)
    }
    
    /**
     * Get credential state from server
     * This queries the server to get the enrollment state
     * @param userId User identifier
     * @param completion Callback with (state, error)
     */
    fun getServerCredentialState(
        userId: String,
        completion: (CredentialManager.CredentialState?, ZSMError?) -> Unit
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        if (transformedUserId.isBlank()) {
            completion(null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }
        
        enrollmentService.getServerEnrollmentState(transformedUserId) { serverState, error ->
            getServerCredentialStateLambda5(completion, serverState, error)
        }
    }
    
    /**
     * Get credential state from server (callback version)
     * @param userId User identifier
     * @param callback Callback with ZSMCredentialStateCallback
     */
    fun getServerCredentialState(
        userId: String,
        callback: ZSMCredentialStateCallback
    ) {
        getServerCredentialState(userId) { state, error ->
            getServerCredentialStateLambda6(callback, state, error)
        }
    }
    
    /**
     * Get human-readable description of credential state
     * @param state Credential state
     * @return Description string
     */
    fun getStateDescription(state: CredentialManager.CredentialState): String {
        return credentialManager.getStateDescription(state)
    }
    
    // MARK: - Passkey Management
    
    /**
     * Check if passkeys are supported on the current device
     * Requires Android 9+ (API 28) and passkey service configured
     * @return true if passkeys are supported, false otherwise
     */
    fun isPasskeySupported(): Boolean {
        return checkPasskeySupport()
    }
    
    /**
     * @deprecated Use [isPasskeySupported] instead
     */
    @Deprecated("Use isPasskeySupported() instead", ReplaceWith("isPasskeySupported()"))
    fun isPasskeysSupported(): Boolean = isPasskeySupported()
    
    /**
     * Get detailed passkey support status
     * @return PasskeySupportStatus with details about why passkeys are/aren't supported
     */
    fun getPasskeySupportStatus(): PasskeySupportStatus {
        val apiLevel = Build.VERSION.SDK_INT
        val isPasskeyServiceAvailable = passkeyService != null
        val meetsApiRequirement = apiLevel >= MIN_PASSKEY_API_LEVEL
        
        // Support requires both API level 28 or higher and a passkey service. The reason is null
        // only when both hold.
        return PasskeySupportStatus(
            meetsApiRequirement && isPasskeyServiceAvailable,
            apiLevel,
            MIN_PASSKEY_API_LEVEL,
            isPasskeyServiceAvailable,
            when {
                !meetsApiRequirement && !isPasskeyServiceAvailable -> 
                    "Requires Android 9 (API ${MIN_PASSKEY_API_LEVEL})+. Current: API $apiLevel. Also, passkeyRpId not configured."
                !meetsApiRequirement -> 
                    "Requires Android 9 (API ${MIN_PASSKEY_API_LEVEL}) or higher. Current: Android API $apiLevel"
                !isPasskeyServiceAvailable -> 
                    "Passkey service not configured. Set passkeyRpId in ZSMConfig."
                else -> null
            }
        )
    }
    
    /**
     * Get the reason why passkeys are not supported (convenience method)
     * @return Reason string or null if passkeys are supported
     */
    fun passkeyNotSupportedReason(): String? = getPasskeySupportStatus().reason
    
    // MARK: - Enrollment
    
    /**
     * Enroll a new user
     * @param userId User identifier
     * @param completion Callback with (result, metadata, error)
     */
    fun enroll(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        if (transformedUserId.isBlank()) {
             completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
             return
        }
        
        // Enrollment first checks existing enrollment. The choice between reporting it and
        // enrolling is made in the handler, which receives the same checked id.
        checkEnrollment(transformedUserId) { result, metadata, error ->
            enrollLambda7(completion, this, transformedUserId, result, metadata, error)
        }
    }
    
    /**
     * Enroll a new user with callback
     * @param userId User identifier
     * @param callback Callback with ZSMJSONCallback
     */
    fun enroll(userId: String, callback: ZSMJSONCallback) {
        val transformedUserId = transformUserIdentifier(userId)
        enroll(transformedUserId) { result, metadata, error ->
            enrollLambda8(callback, result, metadata, error)
        }
    }
}
