package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import org.json.JSONObject

/**
 * The constructor is private, so instances are created only from within this class.
 */
class UMFAClient private constructor(
    context: Context,
    private val relyingParty: RelyingParty,
    private val credentialManager: CredentialManager
) : ZSMClientBase(context) {

    companion object

    // MARK: - PKP Handlers (private)

    /**
     * Handles the result of pkpAuthenticationStart: requests the passkey credential for the
     * Platform Authority challenge, or falls back to MPC-only authentication on 401 errors.
     */
    private fun pkpAuthenticateStartHandler(
        userVerification: String?,
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        paChallenge: JSONObject?,
        pkpStartError: ZSMError?
    ) {
        // Both conditions must hold. A null challenge with no error falls through with
        // isUnauthorized false, so it always ends in the generic start error.
        if (pkpStartError == null && paChallenge != null) {
            val paChallengePublicKey = paChallenge.optJSONObject("rcr")
                ?.optJSONObject("publicKey")

            if (paChallengePublicKey == null) {
                ZSMLogger.log("[PKP] No publicKey found in Platform Authority Challenge")
                // Missing-field errors go straight to the caller and skip enhancePasskeyError,
                // unlike errors returned by the PKP calls.
                completion(null, null, ZSMError("No publicKey found in Platform Authority Challenge"))
                return
            }

            // Get passkey credential using the challenge
            pkpGetPasskeyCredential(userId, paChallengePublicKey) { paCredential, pkpCredError ->
                pkpAuthenticateCredentialHandler(completion, userId, paCredential, pkpCredError)
            }
            return
        }

        ZSMLogger.log("[PKP] pkpAuthenticationStart failed: ${pkpStartError?.message}", level = LogLevel.ERROR)

        // Check if this is a 401/unauthorized error and we can fallback to MPC
        val isUnauthorized = pkpStartError?.code == ZSMErrorCode.UNAUTHORIZED_USER ||
                pkpStartError?.message?.contains("Unauthorized") == true ||
                pkpStartError?.message?.contains("401") == true

        // A null userVerification is not "required", so it permits the MPC fallback. Only an
        // explicit required value blocks it.
        val canFallbackToMpc = userVerification != "required" &&
                userVerification != UserVerification.REQUIRED.value

        // Falling back needs all three conditions: an unauthorized start error, verification not
        // required, and a stored MPC credential for this user. Anything else ends in the error
        // path below.
        if (isUnauthorized && canFallbackToMpc && credentialManager.hasCredential(userId, CredentialManager.CredentialType.MPC)) {
            ZSMLogger.log("[PKP] Passkey authentication failed with 401 - passkey may belong to different app origin", level = LogLevel.WARN)
            ZSMLogger.log("[PKP] Falling back to MPC-only authentication (cross-app scenario, userVerification=$userVerification)")

            authenticateMpcOnly(userId, completion)
            return
        }
        if (isUnauthorized && !canFallbackToMpc) {
            ZSMLogger.log("[PKP] Passkey authentication failed and userVerification=required prevents fallback", level = LogLevel.ERROR)
        }
        // A failure with no error object still gets a message before enhancement.
        val finalError = pkpStartError ?: ZSMError("PKP authentication start failed")
        val enhancedError = enhancePasskeyError(finalError)
        completion(null, null, enhancedError)
    }

    /**
     * Handles the retrieved passkey credential by finishing PKP authentication with the relying party.
     */
    private fun pkpAuthenticateCredentialHandler(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        userId: String,
        paCredential: JSONObject?,
        pkpCredError: ZSMError?
    ) {
        if (pkpCredError == null && paCredential != null) {
            // The user-verified flag is read from the passkey credential now and carried through
            // the finish and MPC steps unchanged.
            val passkeyUserVerified = extractUserVerifiedFlag(paCredential)
            relyingParty.pkpAuthenticationFinish(userId, paCredential) { paAuthResult, pkpFinishError ->
                pkpAuthenticateFinishHandler(completion, userId, passkeyUserVerified, paAuthResult, pkpFinishError)
            }
            return
        }

        ZSMLogger.log("[PKP] pkpGetPasskeyCredential failed: ${pkpCredError?.message}", level = LogLevel.ERROR)
        val finalError = pkpCredError ?: ZSMError("PKP credential retrieval failed")
        val enhancedError = enhancePasskeyError(finalError)
        completion(null, null, enhancedError)
    }

    /**
     * Handles the result of pkpAuthenticationFinish: runs MPC authentication with the returned RCR and token.
     */
    private fun pkpAuthenticateFinishHandler(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        userId: String,
        passkeyUserVerified: Boolean,
        paAuthResult: JSONObject?,
        pkpFinishError: ZSMError?
    ) {
        if (pkpFinishError == null && paAuthResult != null) {
            val rcr = paAuthResult.optJSONObject("rcr")
            if (rcr == null) {
                ZSMLogger.log("[PKP] No RCR found in passkey authentication finish response")
                completion(null, null, ZSMError("No RCR found for MPC authentication"))
                return
            }
            val tokenString = paAuthResult.optString("token")
            // optString returns "" for a missing token, so the emptiness check also covers an
            // absent key.
            if (tokenString.isNullOrEmpty()) {
                ZSMLogger.log("[PKP] No token found in passkey authentication finish response")
                completion(null, null, ZSMError("No token found for MPC authentication"))
                return
            }
            val publicKey = rcr.optJSONObject("publicKey")
            if (publicKey == null) {
                ZSMLogger.log("[PKP] No publicKey found in RCR")
                completion(null, null, ZSMError("No publicKey found in RCR for MPC authentication"))
                return
            }
            // MPC authentication needs all three values checked above. Each missing one ends the
            // flow with its own error and no MPC call.
            val client = getClient(userId)
            client.webauthnGet(null, null, publicKey, tokenString) { mpcCredential, mpcMetadata, mpcError ->
                pkpAuthenticateMpcDone(completion, passkeyUserVerified, mpcCredential, mpcMetadata, mpcError)
            }
            return
        }

        ZSMLogger.log("[PKP] pkpAuthenticationFinish failed: ${pkpFinishError?.message}", level = LogLevel.ERROR)
        val finalError = pkpFinishError ?: ZSMError("PKP authentication finish failed")
        val enhancedError = enhancePasskeyError(finalError)
        completion(null, null, enhancedError)
    }

    /**
     * Passkey retrieval result handler
     */
    private fun pkpGetPasskeyResultHandler(
        result: JSONObject?,
        error: ZSMError?,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        // An error takes precedence even when a result is also present. A null result with no
        // error is itself reported as an error.
        if (error != null) {
            ZSMLogger.log("[PKP] Passkey authentication failed: ${error.message}", level = LogLevel.ERROR)
            completion(null, error)
        } else if (result != null) {
            ZSMLogger.log("[PKP] Passkey authentication successful")
            completion(result, null)
        } else {
            ZSMLogger.log("[PKP] Passkey authentication returned null")
            completion(null, ZSMError("Passkey authentication returned null"))
        }
    }

    /**
     * Passkey creation result handler for enrollment
     */
    private fun pkpCreatePasskeyResultHandler(
        result: PasskeyService.PasskeyResult?,
        error: ZSMError?,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        // Only the credential is forwarded. Any other data in PasskeyResult is not passed to the
        // caller.
        if (error != null) {
            completion(null, error)
        } else if (result != null) {
            completion(result.credential, null)
        } else {
            completion(null, ZSMError("Passkey creation returned null"))
        }
    }

    /**
     * MPC credential creation result handler for enrollment
     */
    private fun createZSMCredentialResultHandler(
        result: MpcService.MpcResult?,
        error: ZSMError?,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        // Same precedence as the passkey handlers: error first, then result, and a null result
        // with no error becomes an error.
        if (error != null) {
            completion(null, null, error)
        } else if (result != null) {
            completion(result.credential, result.metadata, null)
        } else {
            completion(null, null, ZSMError("MPC credential creation returned null"))
        }
    }

    // MARK: - Enrollment Details Handlers

    /**
     * Callback handler for checkAllEnrollments
     */
    private fun checkAllEnrollmentsCallbackHandler(
        callback: ZSMJSONCallback,
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) {
        // Forwards the merged or local result, metadata and error to the Java-style callback
        // unchanged.
        callback.onComplete(result, metadata, error)
    }

    /**
     * Handler for the server enrollment details response in checkAllEnrollments
     */
    private fun checkAllEnrollmentsResultHandler(
        localInfo: JSONObject,
        completion: (JSONObject?, Map<String, String>, ZSMError?) -> Unit,
        userId: String,
        response: JSONObject?,
        stateError: ZSMError?
    ) {
        if (stateError == null && response != null) {
            ZSMLogger.log("[UMFA] checkAllEnrollments server response=$response", level = LogLevel.INFO)
            // optString yields "" for a missing key. takeIf maps that to null, so an absent or
            // empty identity_id is handled the same way.
            val serverIdentityId = response.optString("identity_id").takeIf { it.isNotEmpty() }
            if (serverIdentityId == null) {
                ZSMLogger.log("[UMFA] /api/v1/enrollment-details returned identity_id=null - returning local state")
                ZSMLogger.log("[UMFA] checkAllEnrollments fallback localInfo=$localInfo", level = LogLevel.INFO)
                // A successful response without an identity leaves local state untouched and
                // reports no error.
                completion(localInfo, emptyMap(), null)
                return
            }
            // Store the server identity for this user locally and on the relying party
            EnrollmentMapper.updateEnrollment(context, userId) { current: UserEnrollmentInfo ->
                current.copy(identityId = serverIdentityId)
            }
            relyingParty.setIdentityID(serverIdentityId)

            val remoteRcr = response.optJSONObject("rcr")
            // A missing zsm_active is read as no remote MPC credential.
            val hasMpcRemote = response.optBoolean("zsm_active", false)
            // A returned rcr counts as an active passkey even when passkey_active is false or
            // missing.
            val hasPasskeyRemote = remoteRcr != null || response.optBoolean("passkey_active", false)
            val serverState = RelyingParty.ServerCredentialState(hasMpcRemote, hasPasskeyRemote, serverIdentityId, remoteRcr)

            ZSMLogger.log("[UMFA] checkAllEnrollments serverState={hasMpcCredential=${serverState.hasMpcCredential}, hasPasskeyCredential=${serverState.hasPasskeyCredential}, identityId=${serverState.identityId}, hasRcr=${serverState.bootstrapRcr != null}}", level = LogLevel.INFO)
            // Server state available - merge with local state
            val mergedInfo = mergeEnrollmentInfo(localInfo, serverState)
            ZSMLogger.log("[UMFA] checkAllEnrollments mergedInfo=$mergedInfo", level = LogLevel.INFO)
            completion(mergedInfo, emptyMap(), null)
        } else {
            ZSMLogger.log("[UMFA] Remote enrollment check unavailable, returning local state: ${stateError?.message}")
            ZSMLogger.log("[UMFA] checkAllEnrollments fallback localInfo=$localInfo", level = LogLevel.INFO)
            // Remote check not available or failed - return local state only
            completion(localInfo, emptyMap(), null)
        }
    }

    /**
     * Passkey capability information.
     */
    data class PasskeySupportStatus(
        val supported: Boolean,
        val apiLevel: Int,
        val requiredApiLevel: Int,
        val passkeyServiceConfigured: Boolean,
        val reason: String?
    )
}
