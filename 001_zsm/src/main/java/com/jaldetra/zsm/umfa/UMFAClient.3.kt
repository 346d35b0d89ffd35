package com.jaldetra.zsm.umfa

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import com.jaldetra.zsm.umfa.CredentialManager.CredentialType
import com.jaldetra.zsm.utils.IdentityMapper
import org.json.JSONObject

/**
 * UMFAClient handles credential enrollment and authentication.
 */
@Suppress("unused")
class UMFAClient : ZSMClientBase() {
    private var fido2Client: FIDO2Client? = null
    /**
     * Shared across every call and user. The flows above reset its credential and identity IDs for
     * the current user before each request.
     */
    private val relyingParty: RelyingParty = RelyingParty()
    private val credentialManager: CredentialManager = CredentialManager()

    /**
     * Authenticates a consumer with their bound credential.
     */
    fun authenticate(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        // This overload always uses "prevented", so it never touches passkeys.
        val canonicalUserId = transformUserIdentifier(userId)
        authenticate(canonicalUserId, userVerification = "prevented", completion = completion)
    }

    /**
     * Authenticates a consumer with their bound credential.
     *
     * Uses the default userVerification value of "prevented".
     */
    fun authenticate(userId: String, callback: ZSMJSONCallback) {
        val canonicalUserId = transformUserIdentifier(userId)
        authenticate(canonicalUserId, userVerification = "prevented") { result, metadata, error ->
            authenticateViaCallback(callback, result, metadata, error)
        }
    }

    /**
     * Authenticates a consumer with their bound credential.
     *
     * userVerification selects the flow:
     *   - "prevented" (default) and "discouraged": MPC-only authentication
     *   - "required": fails if passkeys are not supported on this device
     *   - other values: PasskeysPlus if the user has both credentials, otherwise migrates
     *     an MPC-only user to a passkey (when a passkey RP ID is configured) or uses MPC only
     */
    fun authenticate(
        userId: String,
        userVerification: String = "prevented",
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val canonicalUserId = transformUserIdentifier(userId)
        ZSMLogger.log("Authenticate called with userId: $canonicalUserId, userVerification: $userVerification")

        // Checked after transformUserIdentifier, so an ID that maps to blank is also rejected.
        if (canonicalUserId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // Check passkey support for all modes
        val passkeysSupported = checkPasskeySupport()
        // Without passkey support, only "required" fails. Every other mode falls back to MPC, and
        // the reason is passed along so the fallback handler can report why passkeys were skipped.
        if (!passkeysSupported) {
            ZSMLogger.log("[Compatibility] Passkeys not supported on this device (Android ${Build.VERSION.SDK_INT}, requires API 28+)")
            if (userVerification == "required") {
                completion(null, null, ZSMError("Passkeys not supported on this device. Requires Android 9 (API 28) or higher. Current: Android API ${Build.VERSION.SDK_INT}"))
                return
            }
            val passkeyNotSupportedReason = "Passkeys not supported on this device. Requires Android 9 (API 28) or higher. Current: Android API ${Build.VERSION.SDK_INT}"
            ZSMLogger.log("[Compatibility] Falling back to MPC-only authentication (userVerification=$userVerification)")
            authenticateMpcOnly(canonicalUserId) { result, metadata, error ->
                authenticateMpcFallbackResult(
                    completion = completion,
                    passkeyNotSupportedReason = passkeyNotSupportedReason,
                    result = result,
                    metadata = metadata,
                    error = error
                )
            }
            return
        }

        // Handle userVerification logic: decide between passkey, MPC, or passkeys plus.
        if (userVerification != "prevented" && userVerification != "discouraged") {
            val hasPasskey = credentialManager.hasCredential(canonicalUserId, CredentialType.PASSKEY)
            val hasMpc = credentialManager.hasCredential(canonicalUserId, CredentialType.MPC)
            // PasskeysPlus needs both credentials stored for this user. "preferred" uses its own
            // result handler, which also gets the client and userId. Other modes only get the
            // result.
            if (hasPasskey && hasMpc) {
                ZSMLogger.log("[PKP] User has both credentials - using PasskeysPlus authentication (userVerification=$userVerification)")
                if (userVerification == "preferred") {
                    pkpAuthenticate(canonicalUserId, userVerification) { result, metadata, error ->
                        authenticatePreferredPkpResult(
                            client = this,
                            userId = canonicalUserId,
                            completion = completion,
                            userVerification = userVerification,
                            result = result,
                            metadata = metadata,
                            error = error
                        )
                    }
                } else {
                    pkpAuthenticate(canonicalUserId, userVerification) { result, metadata, error ->
                        authenticatePkpResult(completion, result, metadata, error)
                    }
                }
            } else if (hasMpc && !hasPasskey && config.passkeyRpId != null) {
                // Migration path: MPC \u2192 passkeys plus. Try to add passkey, then authenticate.
                ZSMLogger.log("[Migration] MPC \u2192 PasskeysPlus during authentication")
                ZSMLogger.log("[Migration] Step 1: Attempting passkey addition")
                addPasskeyToExistingIdentity(canonicalUserId, userVerification) { result, metadata, error ->
                    authenticateMigrationResult(
                        completion = completion,
                        client = this,
                        userId = canonicalUserId,
                        userVerification = userVerification,
                        credential = result,
                        metadata = metadata,
                        passkeyError = error
                    )
                }
            } else if (hasMpc && !hasPasskey) {
                ZSMLogger.log("[MPC] Using MPC-only authentication (no passkey available)")
                authenticateMpcOnly(canonicalUserId, completion)
            } else {
                ZSMLogger.log("User $canonicalUserId is not enrolled")
                completion(null, null, ZSMError("User is not enrolled"))
            }
            return
        }

        // MPC only
        ZSMLogger.log("[MPC] userVerification=$userVerification - using MPC-only authentication (passkey bypassed)")
        authenticateMpcOnly(canonicalUserId, completion)
    }

    /**
     * Authenticates a consumer with configurable user verification requirements.
     */
    fun authenticate(
        userId: String,
        userVerification: String,
        callback: ZSMJSONCallback
    ) {
        val canonicalUserId = transformUserIdentifier(userId)
        authenticate(canonicalUserId, userVerification) { result, metadata, error ->
            authenticateCallbackWithVerification(callback, result, metadata, error)
        }
    }

    /**
     * Authenticates a consumer using a UserVerification value.
     */
    fun authenticate(
        userId: String,
        userVerification: UserVerification,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val canonicalUserId = transformUserIdentifier(userId)
        // The enum is reduced to its string value and follows the same rules as the string
        // overload.
        authenticate(canonicalUserId, userVerification.value, completion)
    }

    fun authenticate(
        userId: String,
        userVerification: UserVerification,
        callback: ZSMJSONCallback
    ) {
        val canonicalUserId = transformUserIdentifier(userId)
        authenticate(canonicalUserId, userVerification.value) { result, metadata, error ->
            authenticateCallbackWithEnum(callback, result, metadata, error)
        }
    }

    /**
     * Authenticates with MPC only (no passkey).
     */
    private fun authenticateMpcOnly(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[MPC] Authenticating with MPC-only flow")

        // Get per-user MPC credential (userId already normalized)
        val correctCredentialId = credentialManager.getCredential(userId, CredentialType.MPC)
        val currentCredentialId = relyingParty.credentialID

        ZSMLogger.log("Current credential ID in RelyingParty: $currentCredentialId")
        ZSMLogger.log("Stored MPC credential ID for user $userId: $correctCredentialId")

        // Ensure we have a valid MPC credential
        if (correctCredentialId == null) {
            ZSMLogger.log("No stored MPC credential ID found for user: $userId")
            ZSMLogger.log("This usually means:")
            ZSMLogger.log("  1. User was enrolled with passkey-only mode (userVerification='preferred' without MPC)")
            ZSMLogger.log("  2. App data was cleared after enrollment")
            ZSMLogger.log("  3. User needs to re-enroll with MPC mode (userVerification='discouraged')")
            completion(null, null, ZSMError("No MPC credential found. Please re-enroll with MPC mode enabled."))
            return
        }

        // Set the correct credential ID in RelyingParty (using per-user map as source of truth)
        relyingParty.credentialID = correctCredentialId
        if (currentCredentialId != null && currentCredentialId != correctCredentialId) {
            ZSMLogger.log("Corrected credential ID: was $currentCredentialId, now $correctCredentialId (from per-user MPC storage)")
        }

        // Get identity ID from RelyingParty
        val currentIdentityId = relyingParty.identityID
        ZSMLogger.log("Current identity ID in RelyingParty: $currentIdentityId")

        // Ensure identity ID is set
        if (currentIdentityId.isNullOrBlank()) {
            val storedIdentityId = EnrollmentMapper.getIdentityId(context, userId)
            if (storedIdentityId != null) {
                relyingParty.identityID = storedIdentityId
                ZSMLogger.log("Retrieved stored identity ID for authentication: $storedIdentityId")
            } else {
                ZSMLogger.log("WARNING: No stored identity ID found for authentication")
            }
        } else {
            ZSMLogger.log("Using existing identity ID: $currentIdentityId")
        }

        // Show biometric prompt if required, then proceed with authentication
        BiometricAuthHelper.authenticateAndProceed(
            context,
            "Authenticate with Biometric",
            "Use fingerprint, face, or PIN",
            config.requiresBiometrics,
            {
                ZSMLogger.log("About to call webauthnPartialGetWithBiometrics with userId: $userId")
                webauthnPartialGetWithBiometrics(userId, config.requiresBiometrics, completion)
            },
            { errorMessage ->
                reportBiometricFailure(completion, errorMessage)
            }
        )
    }

    /**
     * Waits for passkey to be indexed and available.
     */
    private fun waitForPasskeyIndexed(userId: String, retriesLeft: Int = 10, onReady: () -> Unit) {
        if (credentialManager.hasCredential(userId, CredentialType.PASSKEY)) {
            ZSMLogger.log("[Migration] Passkey indexed and ready")
            onReady()
        } else if (retriesLeft > 0) {
            ZSMLogger.log("[Migration] Waiting for passkey to be indexed... ($retriesLeft retries left)")
            // Polls every 100 ms, so ten retries wait about one second. On timeout onReady still
            // runs, so the caller always continues exactly once, whether or not the passkey
            // appeared.
            Handler(Looper.getMainLooper()).postDelayed({
                waitForPasskeyIndexed(userId, retriesLeft - 1, onReady)
            }, 100)
        } else {
            ZSMLogger.log("[Migration] Passkey indexing timeout, proceeding anyway", level = LogLevel.WARN)
            onReady()
        }
    }

    /**
     * Ensures an MPC-only user gets a passkey when passkeys are enabled and
     * userVerification is not "discouraged".
     */
    private fun ensurePasskeyIfPreferred(
        userId: String,
        userVerification: String,
        onReady: (Boolean) -> Unit,
        onError: (ZSMError) -> Unit
    ) {
        val hasPasskey = credentialManager.hasCredential(userId, CredentialType.PASSKEY)
        val hasMpc = credentialManager.hasCredential(userId, CredentialType.MPC)

        // An existing passkey reports true at once, with no MPC authentication and no prompt.
        if (hasPasskey) {
            ZSMLogger.log("[Migration] User already has passkey")
            onReady(true)
            return
        }

        val passkeysEnabled = config.passkeyRpId != null
        // MPC authentication must succeed before a passkey is added. "discouraged", a missing MPC
        // credential, or no configured RP ID all report false, meaning no passkey.
        if (hasMpc && userVerification != "discouraged" && passkeysEnabled) {
            ZSMLogger.log("[Migration] User has MPC-only, userVerification=$userVerification - authenticating with MPC first, then adding passkey")
            authenticateMpcOnly(userId) { result, metadata, error ->
                ensurePasskeyMpcResult(
                    onError = onError,
                    client = this,
                    userId = userId,
                    userVerification = userVerification,
                    onReady = onReady,
                    result = result,
                    metadata = metadata,
                    error = error
                )
            }
        } else {
            ZSMLogger.log("[Migration] No passkey needed - userVerification=$userVerification, hasMpc=$hasMpc, passkeysEnabled=$passkeysEnabled")
            onReady(false)
        }
    }

    /**
     * Internal authentication flow after ensuring migration.
     */
    private fun authenticateInternal(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        // Unlike authenticateMpcOnly, this path shows no biometric prompt. A missing credential is
        // reported with USER_NOT_ENROLLED instead of a re-enroll message.
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }

        // Get per-user MPC credential using userId as source of truth
        val correctCredentialId = credentialManager.getCredential(userId, CredentialType.MPC)
        val currentCredentialId = relyingParty.credentialID

        ZSMLogger.log("Current credential ID in RelyingParty: $currentCredentialId")
        ZSMLogger.log("Stored MPC credential ID for user $userId: $correctCredentialId")

        // The per-user MPC credential is the only gate. If it is absent, nothing in RelyingParty
        // is changed and the user is reported as not enrolled.
        if (correctCredentialId != null) {
            // Use per-user MPC map as source of truth and set it in RelyingParty
            relyingParty.credentialID = correctCredentialId
            if (currentCredentialId != null && currentCredentialId != correctCredentialId) {
                ZSMLogger.log("Corrected credential ID: was $currentCredentialId, now $correctCredentialId (from per-user MPC storage)")
            }

            // Get identity ID from RelyingParty
            val currentIdentityId = relyingParty.identityID
            ZSMLogger.log("Current identity ID in RelyingParty: $currentIdentityId")

            // Ensure identity ID is set
            if (currentIdentityId.isNullOrBlank()) {
                val storedIdentityId = EnrollmentMapper.getIdentityId(context, userId)
                if (storedIdentityId != null) {
                    relyingParty.identityID = storedIdentityId
                    ZSMLogger.log("Retrieved stored identity ID for authentication: $storedIdentityId")
                } else {
                    ZSMLogger.log("WARNING: No stored identity ID found for authentication")
                }
            } else {
                ZSMLogger.log("Using existing identity ID: $currentIdentityId")
            }

            ZSMLogger.log("About to call webauthnPartialGet with userId: $userId")
            webauthnPartialGet(userId, completion)
        } else {
            ZSMLogger.log("No stored credential ID found for user: $userId")
            completion(null, null, ZSMError("User is not enrolled", ZSMErrorCode.USER_NOT_ENROLLED))
        }
    }

    /**
     * Performs partial WebAuthn GET assertion against the server.
     */
    private fun webauthnPartialGet(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }

        // Create client for operations that might need it
        val localClient = getClient(userId)

        // Step 1: Authentication Start
        ZSMLogger.log("Calling authenticationStart with credentialID: ${relyingParty.credentialID}")
        // Uses relyingParty.credentialID, which the callers above have already set from the
        // per-user MPC store.
        relyingParty.authenticationStart(userId, relyingParty.credentialID) { authStart, authStartErr ->
            webauthnPartialGetResult(completion, localClient, authStart, authStartErr)
        }
    }

    /**
     * Unbinds the client and clears the enrollment mappings of the configured consumer.
     */
    override fun unbind(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // The user to clear comes from config.consumerId, not from an argument. A null or blank
        // consumer ID clears no mappings, but RelyingParty is still unbound.
        val userId = config.consumerId
        relyingParty.unbind()
        // Clear enrollment mappings to prevent confusion when server deletes all user data
        if (!userId.isNullOrBlank()) {
            // Both the enrollment and identity mappings are removed. Otherwise a later
            // authenticate would load an identity ID that the server no longer has.
            EnrollmentMapper.removeEnrollment(context, userId)
            IdentityMapper.removeIdentityId(context, userId)
            ZSMLogger.log("[UMFAClient] Cleared enrollment mappings for user: $userId")
        }
        // The completion is handed only to fido2Client's unbind, so the result the caller sees is
        // the one fido2Client reports.
        fido2Client?.unbind(completion)
    }

}
