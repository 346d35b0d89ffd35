package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Build
import android.util.Base64

import androidx.biometric.BiometricManager

import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import com.jaldetra.zsm.utils.IdentityMapper
import org.json.JSONObject

class UMFAClient : ZSMClientBase() {

    private var fido2Client: FIDO2Client? = null
    private val relyingParty: RelyingParty
    private val passkeyProvider: PasskeyProvider?
    private val credentialManager: CredentialManager
    private val passkeyService: PasskeyService?
    private val mpcService: MpcService
    private val enrollmentService: EnrollmentService

    /**
     * Unbind/logout the current user.
     *
     * This clears the session token and the user's local enrollment mappings,
     * but does NOT delete server credentials or local credential metadata.
     *
     * @param user User whose enrollment mappings are cleared
     * @param completion Callback passed on to the FIDO2 client, if configured
     */
    override fun unbind(user: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // Clear session token in RelyingParty
        relyingParty.unbind()

        // Clear enrollment mappings for the user
        EnrollmentMapper.removeEnrollment(context, user)
        // Both local mappings are cleared before the FIDO2 unbind, whether or not fido2Client is
        // set.
        IdentityMapper.removeIdentityId(context, user)
        ZSMLogger.log("[UMFAClient] Cleared enrollment mappings for user: $user")

        // Also unbind from FIDO2 if configured
        fido2Client?.unbind(completion)
    }

    /**
     * Internal method for partial get with optional biometric support
     *
     * MPC-ONLY LOGIC with biometric support:
     * 1. If biometrics not requested -> Standard ZSM-only authentication
     * 2. If biometrics requested -> Check hardware availability, then ZSM-only authentication requiring biometrics
     */
    private fun webauthnPartialGetWithBiometrics(
        userId: String,
        requiresBiometrics: Boolean,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("Authenticating with MPC credential, biometric requirement: $requiresBiometrics")
        ZSMLogger.log("MPC-only authentication")

        // Check if biometrics are required but not available
        if (requiresBiometrics) {
            // The biometric check runs before the userId check, so a blank userId on a device
            // without usable biometrics reports the biometric error, not the missing ID.
            val biometricCheck = checkBiometricCapability(context)
            if (biometricCheck != BiometricManager.BIOMETRIC_SUCCESS) {
                // BIOMETRIC_STATUS_UNKNOWN and any other codes fall to the generic message, which
                // includes the numeric status.
                val errorMsg = when (biometricCheck) {
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "No biometric hardware available"
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Biometric hardware unavailable"
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "No biometric credentials enrolled"
                    BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "Security update required for biometrics"
                    BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "Biometric authentication unsupported"
                    else -> "Biometric authentication unavailable (status: $biometricCheck)"
                }
                ZSMLogger.log("BIOMETRIC ERROR: $errorMsg", level = LogLevel.ERROR)
                completion(null, null, ZSMError("Biometric authentication required but $errorMsg"))
                return
            }
        }

        /* MPC-only authentication */
        if (userId.isBlank()) {
            // isBlank rejects empty and whitespace-only IDs, and mpcService is not called in that
            // case.
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // Standard ZSM flow (MPC-only) - delegated to MpcService
        ZSMLogger.log("Standard ZSM-only authentication via MpcService")
        mpcService.authenticateWithMpc(userId, requiresBiometrics) { credential, error ->
            handleMpcAuthenticationResult(completion, requiresBiometrics, credential, error)
        }
    }

    /**
     * Enhance passkey error messages with developer fingerprint information
     */
    private fun enhancePasskeyError(originalError: ZSMError): ZSMError {
        // Without a passkey provider, every error is returned unchanged.
        val provider = passkeyProvider ?: return originalError

        // Check if error is a RelyingPartyResponseError with 403 status
        if (originalError is RelyingPartyResponseError && originalError.responseCode == 403) {
            val fingerprintInfo = provider.getDeveloperFingerprintInfo()
            if (fingerprintInfo != null) {
                // Only 403 responses from RelyingPartyResponseError are rewritten. The fingerprint
                // text is appended directly with no separator, the code becomes
                // PASSKEY_CONFIGURATION_ERROR, and the traceId is kept.
                return ZSMError(
                    originalError.message + fingerprintInfo,
                    code = ZSMErrorCode.PASSKEY_CONFIGURATION_ERROR,
                    traceId = originalError.traceId
                )
            }
        }

        return originalError
    }

    /**
     * Check if the device supports biometric authentication
     * @return BiometricManager status code
     */
    private fun checkBiometricCapability(context: Context): Int {
        val biometricManager = BiometricManager.from(context)
        // DEVICE_CREDENTIAL is included, so a screen lock (PIN, pattern or password) can be enough
        // for BIOMETRIC_SUCCESS even with no biometrics enrolled.
        val result = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)

        when (result) {
            BiometricManager.BIOMETRIC_SUCCESS -> ZSMLogger.log("BIOMETRIC DEBUG: Device supports biometric authentication")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> ZSMLogger.log("BIOMETRIC DEBUG: No biometric features available on this device")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> ZSMLogger.log("BIOMETRIC DEBUG: Biometric features are currently unavailable")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> ZSMLogger.log("BIOMETRIC DEBUG: The user hasn't associated any biometric credentials with their account")
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> ZSMLogger.log("BIOMETRIC DEBUG: Biometric authentication is unavailable because a security vulnerability has been discovered")
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> ZSMLogger.log("BIOMETRIC DEBUG: Biometric authentication is unavailable because the specified options are incompatible with the current Android version")
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> ZSMLogger.log("BIOMETRIC DEBUG: Unable to determine whether the user can authenticate using biometrics")
            else -> ZSMLogger.log("BIOMETRIC DEBUG: Unknown biometric status: $result")
        }
        return result
    }

    /**
     * Set WebAuthn userVerification requirement
     * @param options Original WebAuthn options
     * @param userVerification "required", "preferred", or "discouraged"
     * @return Modified options with updated userVerification
     */
    private fun setWebAuthnUserVerification(options: JSONObject, userVerification: String): JSONObject {
        // This throws IllegalArgumentException before any copy is made. "prevented" is not
        // accepted here, although addPasskeyToExistingIdentity accepts it.
        require(userVerification in listOf("required", "preferred", "discouraged")) {
            "userVerification must be 'required', 'preferred', or 'discouraged', got: $userVerification"
        }

        // Create a copy of the options to avoid modifying the original
        val modifiedOptions = JSONObject(options.toString())

        // Ensure userVerification is at the top level
        modifiedOptions.put("userVerification", userVerification)

        // Also ensure it's in authenticatorSelection if that exists
        if (modifiedOptions.has("authenticatorSelection")) {
            // getJSONObject throws JSONException if authenticatorSelection is present but not a
            // JSON object.
            val authenticatorSelection = modifiedOptions.getJSONObject("authenticatorSelection")
            authenticatorSelection.put("userVerification", userVerification)
        }

        return modifiedOptions
    }

    // ===== PASSKEYS+ METHODS =====

    /**
     * Internal implementation of Passkeys+ create method using EnrollmentService
     */
    private fun pkpCreate(
        userId: String,
        userVerification: String = "required",
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Starting PasskeysPlus enrollment via EnrollmentService (userVerification=$userVerification)")
        // userVerification is passed through unchanged and defaults to "required".
        enrollmentService.enrollPasskeysPlus(userId, userVerification) { result, error ->
            handlePasskeysPlusEnrollmentResult(this, completion, result, error)
        }
    }

    /**
     * Add passkey to user who already has MPC credentials
     *
     * This method is for users who have MPC keys but don't have passkeys yet.
     *
     * @param userVerification Passkey addition is skipped for "prevented" or "discouraged"
     */
    fun addPasskeyToExistingIdentity(
        userId: String,
        userVerification: String = "required",
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        // The callback overload does the work; this adapter only forwards result, metadata and
        // error unchanged.
        addPasskeyToExistingIdentity(transformedUserId, userVerification, object : ZSMJSONCallback {
            override fun onComplete(result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) {
                completion(result, metadata, error)
            }
        })
    }

    /**
     * Internal implementation using ZSMJSONCallback
     *
     * **COMPATIBILITY POLICY:**
     * - Passkey operations are OPTIONAL
     * - If passkeys are not supported, we EXIT GRACEFULLY with success
     */
    fun addPasskeyToExistingIdentity(
        userId: String,
        userVerification: String = "required",
        completion: ZSMJSONCallback
    ) {
        val transformedUserId = transformUserIdentifier(userId)

        // "prevented" and "discouraged" exit before the device check and report success with a
        // null error. Callers must read passkeyAdded, which is the string "false" rather than a
        // boolean, to know that nothing was added.
        if (userVerification == "prevented" || userVerification == "discouraged") {
            // Passkey creation not wanted for this userVerification
            ZSMLogger.log("[UMFA] addPasskeyToExistingIdentity skipped - userVerification=$userVerification")
            val jsonResponse = JSONObject()
            jsonResponse.put("success", "true")
            jsonResponse.put("message", "Passkey addition skipped - userVerification is prevented/discouraged")
            jsonResponse.put("passkeyAdded", "false")
            val successMetadata = mapOf(
                "passkeyUsed" to "false",
                "mpcUsed" to "true",
                "passkeyFallback" to "true",
                "authenticationMethod" to "zsm_only"
            )
            completion.onComplete(jsonResponse, successMetadata, null)
            return
        }

        // COMPATIBILITY: Check if passkeys are supported (Android 9+)
        // If not supported, exit gracefully instead of failing
        if (!checkPasskeySupport()) {
            // An unsupported device also completes with success and a null error, not a ZSMError.
            // The reason string embeds the running API level, e.g. "Current: Android API 26".
            ZSMLogger.log("[Compatibility] Skipping passkey addition (not supported on this device)")
            val jsonResponse = JSONObject()
            jsonResponse.put("success", "true")
            jsonResponse.put("message", "Passkey addition skipped - device not supported")
            jsonResponse.put("passkeyAdded", "false")
            val skipMetadata = mapOf(
                "passkeyUsed" to "false",
                "mpcUsed" to "true",
                "passkeyFallback" to "true",
                "passkeyNotSupportedReason" to "Requires Android 9 (API 28) or higher. Current: Android API ${Build.VERSION.SDK_INT}",
                "authenticationMethod" to "zsm_only"
            )
            completion.onComplete(jsonResponse, skipMetadata, null)
            return
        }

        // Device supports passkeys - proceed with addition
        ZSMLogger.log("[PKP] Adding passkey to existing MPC user via EnrollmentService: $transformedUserId")
        enrollmentService.addPasskeyToMpcUser(transformedUserId) { result, error ->
            handleAddPasskeyResult(this, completion, result, error)
        }
    }

    /**
     * Add MPC credentials to an existing passkey-only identity.
     *
     * This method allows users who have passkey-only accounts to add MPC as a backup option.
     *
     * @param userId User identifier
     */
    fun addMpcToPasskeyUser(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        // This only adapts the lambda to ZSMJSONCallback; all results come from
        // enrollmentService.addMpcToPasskeyUser.
        addMpcToPasskeyUser(transformedUserId, object : ZSMJSONCallback {
            override fun onComplete(result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) {
                completion(result, metadata, error)
            }
        })
    }

    /**
     * Internal implementation using ZSMJSONCallback
     */
    fun addMpcToPasskeyUser(
        userId: String,
        completion: ZSMJSONCallback
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        ZSMLogger.log("[PKP] Adding MPC to existing passkey user via EnrollmentService: $transformedUserId")
        enrollmentService.addMpcToPasskeyUser(transformedUserId) { result, error ->
            handleAddMpcResult(completion, result, error)
        }
    }

    /**
     * Remove all locally stored credentials for a user
     *
     * @param userId The user ID
     */
    fun removeAllCredentials(userId: String) {
        val transformedUserId = transformUserIdentifier(userId)
        ZSMLogger.log("[UMFA] Removing all credentials for userId: $transformedUserId")

        // The blank check runs on the transformed ID. A blank result only logs a warning and
        // returns, and the caller receives no error.
        if (transformedUserId.isBlank()) {
            ZSMLogger.log("[UMFA] Cannot remove credentials: User ID is empty", level = LogLevel.WARN)
            return
        }

        credentialManager.removeAllCredentials(transformedUserId)
        ZSMLogger.log("[UMFA] Removed all credentials for userId: $transformedUserId")
    }

    /**
     * Extract the User Verified (UV) flag from a passkey assertion response.
     *
     * According to WebAuthn Level 2:
     * - The authenticatorData contains a flags byte at index 32
     * - The UV flag is bit 2 (0x04) of that byte
     * - If UV=1, biometric or PIN verification was completed during the ceremony
     * - If UV=0, only user presence (UP) was verified
     *
     * @param passkeyResponse The WebAuthn assertion response containing authenticatorData
     * @return true if the UV flag (0x04) is set, false otherwise
     */
    private fun extractUserVerifiedFlag(passkeyResponse: JSONObject?): Boolean {
        try {
            // Every failure path returns false rather than throwing, so a missing or malformed
            // response is treated the same as UV=0.
            val response = passkeyResponse?.optJSONObject("response") ?: return false
            val authenticatorDataB64 = response.optString("authenticatorData")

            if (authenticatorDataB64.isBlank()) {
                return false
            }

            // Input must be URL-safe base64. Invalid input throws IllegalArgumentException, which
            // the catch below turns into false.
            val authenticatorData = Base64.decode(authenticatorDataB64, Base64.URL_SAFE or Base64.NO_WRAP)

            // Flags byte is at index 32 (after rpIdHash which is 32 bytes)
            // UV flag is bit 2 (0x04)
            if (authenticatorData.size <= 32) {
                // A buffer of 32 bytes or fewer holds at most the rpIdHash and has no flags byte,
                // so UV cannot be read and is treated as not verified.
                return false
            }

            // Kotlin's Byte is signed, so the mask maps it to 0..255 before testing bits. For
            // example, byte 0x85 (-123) becomes 133; its 0x04 bit is set, so UV is true. A flags
            // byte of 0x01 (UP only) gives false.
            val flags = authenticatorData[32].toInt() and 0xFF
            val isUserVerified = (flags and 0x04) != 0

            ZSMLogger.log("[PKP] AuthenticatorData flags: 0x${flags.toString(16)}, UV=$isUserVerified")
            return isUserVerified

        } catch (e: Exception) {
            ZSMLogger.log("[PKP] Failed to extract UV flag: ${e.message}", level = LogLevel.ERROR)
            return false
        }
    }

    /**
     * Internal implementation of Passkeys+ authenticate method
     *
     * @param userId User identifier
     * @param userVerification User verification requirement
     * @param completion Callback with credential JSON
     */
    private fun pkpAuthenticate(
        userId: String,
        userVerification: String,
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Starting PasskeysPlus authentication for user: $userId")

        // Retrieve the passkey credential ID from storage
        val savedPasskeyCredentialId = passkeyService?.getPasskeyCredentialId(userId)
        ZSMLogger.log("[PKP] Passkey credential ID from storage: ${savedPasskeyCredentialId ?: "none"}")

        // Set RelyingParty's credential ID from storage if it has none yet
        val currentZsmCredId = relyingParty.credentialID
        // A credential ID already set on relyingParty is kept. Storage only fills an empty one,
        // and if nothing is stored it stays blank so the server can resolve it.
        if (currentZsmCredId.isNullOrBlank()) {
            val zsmCredId = credentialManager.getCredential(userId, CredentialManager.CredentialType.MPC)
            if (zsmCredId != null) {
                relyingParty.credentialID = zsmCredId
                ZSMLogger.log("[PKP] Retrieved stored ZSM credential ID: $zsmCredId")
            } else {
                ZSMLogger.log("[PKP] No local ZSM credential - will check server (cross-device scenario)")
            }
        }

        // Use authentication start (WebAuthn) flow - returns WebAuthn challenge options
        val passkeyCredIdForBackend = savedPasskeyCredentialId ?: ""

        // An empty string is sent when no passkey credential ID is stored or when passkeyService
        // is null.
        relyingParty.pkpAuthenticationStart(
            userId,
            passkeyCredIdForBackend
        ) { paChallenge, pkpStartError ->
            handlePkpAuthenticationStart(userVerification, this, userId, completion, paChallenge, pkpStartError)
        }
    }

    /**
     * Retrieve passkey credential via PasskeyService
     *
     * @param userId User identifier
     * @param webAuthnOptions WebAuthn challenge options
     * @param completion Callback with credential response
     */
    private fun pkpGetPasskeyCredential(
        userId: String,
        webAuthnOptions: JSONObject,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Retrieving passkey credential via PasskeyService")

        val service = passkeyService
        // A missing passkeyService is reported through completion instead of throwing, so callers
        // always get a callback.
        if (service == null) {
            ZSMLogger.log("[PKP] ERROR: Passkey service not available")
            completion(null, ZSMError("Passkey support not available. Configure passkeyRpId in ZSMConfig to enable passkeys."))
            return
        }

        // Use PasskeyService's authenticateWithPasskey method
        service.authenticateWithPasskey(userId, webAuthnOptions) { result, error ->
            handlePasskeyCredentialResult(completion, result, error)
        }
    }

    /**
     * Create new passkey via PasskeyService
     *
     * @param userId User identifier
     * @param webAuthnOptions WebAuthn challenge options from server
     * @param completion Callback with credential response
     */
    private fun pkpCreatePasskeyCredential(
        userId: String,
        webAuthnOptions: JSONObject,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Creating passkey via PasskeyService")

        val service = passkeyService
        // As in pkpGetPasskeyCredential, a missing service completes with an error rather than
        // throwing.
        if (service == null) {
            ZSMLogger.log("[PKP] ERROR: Passkey service not available")
            completion(null, ZSMError("Passkey support not available. Configure passkeyRpId in ZSMConfig to enable passkeys."))
            return
        }

        // Use PasskeyService's createPasskey method
        service.createPasskey(userId, webAuthnOptions) { result, error ->
            handlePasskeyCreationResult(completion, result, error)
        }
    }

}
