package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import org.json.JSONObject

class UMFAClient : ZSMClientBase() {
    // ==================================================
    // MIGRATION HELPERS
    // ==================================================
    private fun authenticateAfterPasskeyAdded(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        userId: String,
        userVerification: String,
        credential: JSONObject?,
        metadata: Map<String, String>?,
        passkeyError: ZSMError?
    ) {
        if (passkeyError == null && credential != null) {
            ZSMLogger.log("[Migration] \u2713 Passkey added successfully", level = LogLevel.INFO)
            // A null metadata map starts as an empty mutable map, so the tags below are always
            // present.
            val enrichedMetadata = metadata?.toMutableMap() ?: mutableMapOf()
            // putIfAbsent keeps any value the chain round already set for these keys, whereas the
            // fallback branches below overwrite theirs with plain assignment.
            enrichedMetadata.putIfAbsent("passkeyUsed", "true")
            enrichedMetadata.putIfAbsent("mpcUsed", "true")
            enrichedMetadata.putIfAbsent("authenticationMethod", "passkeysplus_migration")
            enrichedMetadata.putIfAbsent("originalUserVerification", userVerification)
            ZSMLogger.log("[Migration] \u2713 Returning MPC credential from chain round", level = LogLevel.INFO)
            completion(credential, enrichedMetadata, null)
        } else if (passkeyError == null) {
            ZSMLogger.log(
                "[Migration] Passkey addition succeeded but no credential - falling back to MPC-only",
                level = LogLevel.WARN
            )
            // A passkey success without a credential is treated like a failure: authentication is
            // redone with MPC only.
            authenticateMpcOnly(userId) { mpcResult, mpcMetadata, mpcError ->
                if (mpcError != null) {
                    // The MPC error is passed on unchanged and the passkey-stage metadata is
                    // dropped.
                    completion(null, null, mpcError)
                    return@authenticateMpcOnly
                }
                // The fallback keys below overwrite any matching keys returned by MPC, so the
                // caller always sees passkeyUsed=false and authenticationMethod=zsm_only here.
                val fallbackMetadata = (mpcMetadata ?: emptyMap()).toMutableMap()
                fallbackMetadata["passkeyUsed"] = "false"
                fallbackMetadata["mpcUsed"] = "true"
                fallbackMetadata["passkeyFallback"] = "true"
                fallbackMetadata["passkeyFailureReason"] = "Migration returned no credential"
                fallbackMetadata["authenticationMethod"] = "zsm_only"
                fallbackMetadata["originalUserVerification"] = userVerification
                completion(mpcResult, fallbackMetadata, null)
            }
        } else {
            ZSMLogger.log(
                "[Migration] Passkey addition failed: ${passkeyError.message} - falling back to MPC-only",
                level = LogLevel.ERROR
            )
            ZSMLogger.log("[Migration] Step 2: Authenticating with MPC-only")
            authenticateMpcOnly(userId) { mpcResult, mpcMetadata, mpcError ->
                if (mpcError != null) {
                    ZSMLogger.log("[Migration] MPC authentication failed: ${mpcError.message}", level = LogLevel.ERROR)
                    completion(null, null, mpcError)
                    return@authenticateMpcOnly
                }
                ZSMLogger.log("[Migration] \u2713 MPC-only authentication successful (passkey fallback)", level = LogLevel.INFO)
                val fallbackMetadata = (mpcMetadata ?: emptyMap()).toMutableMap()
                fallbackMetadata["passkeyUsed"] = "false"
                fallbackMetadata["mpcUsed"] = "true"
                fallbackMetadata["passkeyFallback"] = "true"
                // A passkey error with a null message still yields a non-empty failure reason.
                fallbackMetadata["passkeyFailureReason"] = passkeyError.message ?: "Passkey migration failed"
                fallbackMetadata["authenticationMethod"] = "zsm_only"
                fallbackMetadata["originalUserVerification"] = userVerification
                completion(mpcResult, fallbackMetadata, null)
            }
        }
    }
    private fun forwardAuthenticateResult(
        callback: ZSMJSONCallback,
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) { callback.onComplete(result, metadata, error) }
    private fun forwardAuthenticateResultCopy(
        callback: ZSMJSONCallback,
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) { callback.onComplete(result, metadata, error) }
    private fun mpcOnlyErrorHandler(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, errorMessage: String) {
        // Failures here carry neither a result nor metadata, only the message wrapped in a
        // ZSMError.
        completion(null, null, ZSMError(errorMessage))
    }
    private fun addPasskeyResult(completion: ZSMJSONCallback, result: EnrollmentService.EnrollmentResult?, error: ZSMError?) {
        if (error != null) {
            // Passkey errors are rewritten by enhancePasskeyError before they reach the caller.
            val enhancedError = enhancePasskeyError(error)
            completion.onComplete(null, null, enhancedError)
        } else if (result != null) {
            val enrichedMetadata = result.metadata?.toMutableMap() ?: mutableMapOf()
            result.passkeyCredential?.let {
                enrichedMetadata["passkey_credential"] = it
                ZSMLogger.log("[PKP] Added passkey_credential to migration metadata")
            }
            val identityId = result.identityId
            // Only a non-empty identityId is added, and never over an identity_id the enrollment
            // metadata already carries.
            if (!identityId.isNullOrEmpty() && !enrichedMetadata.containsKey("identity_id")) {
                enrichedMetadata["identity_id"] = identityId
            }
            // The callback takes Map<String, String>, so every value is stringified here and
            // passkey_credential reaches the caller as JSON text rather than a JSONObject.
            completion.onComplete(result.credential, enrichedMetadata.mapValues { it.value.toString() }, null)
        } else {
            completion.onComplete(null, null, ZSMError("Passkey addition returned null"))
        }
    }
    private fun addMpcResult(completion: ZSMJSONCallback, result: EnrollmentService.EnrollmentResult?, error: ZSMError?) {
        // Unlike addPasskeyResult, errors here are forwarded without enhancePasskeyError.
        if (error != null) completion.onComplete(null, null, error)
        else if (result != null) completion.onComplete(result.credential, result.metadata?.mapValues { it.value.toString() }, null)
        else completion.onComplete(null, null, ZSMError("MPC addition returned null"))
    }
    // ==================================================
    // PKP (PASSKEYS PLUS) LOGIC
    // ==================================================

    private fun pkpCreateResult(
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit,
        result: EnrollmentService.EnrollmentResult?,
        error: ZSMError?
    ) {
        if (error != null) {
            val enhancedError = enhancePasskeyError(error)
            completion(null, null, enhancedError)
        } else if (result != null) {
            // Log what MPC credential we got from enrollment service
            val mpcCredentialRawId = result.credential.optString("rawId", "unknown")
            ZSMLogger.log("[PKP] MPC credential (result.credential) rawId: $mpcCredentialRawId")
            
            val enrichedMetadata = result.metadata?.toMutableMap() ?: mutableMapOf()
            // Add passkey credential to metadata (if available)
            val passkeyCred = result.passkeyCredential
            if (passkeyCred != null) {
                val passkeyRawId = passkeyCred.optString("rawId", "unknown")
                enrichedMetadata["passkey_credential"] = passkeyCred
                ZSMLogger.log("[PKP] Added passkey_credential to metadata, rawId: $passkeyRawId")
            }
            // This path keeps Map<String, Any>, so passkey_credential stays a JSONObject, unlike
            // addPasskeyResult.
            completion(result.credential, enrichedMetadata, null)
        } else {
            completion(null, null, ZSMError("Enrollment returned null"))
        }
    }

    private fun pkpDualAuthResult(completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit, passkeyUserVerified: Boolean, mpcCredential: JSONObject?, mpcMetadata: Map<String, String>?, mpcError: ZSMError?) {
        // A missing credential counts as a failure even when no error was reported, and then a
        // generic error is produced.
        if (mpcError != null || mpcCredential == null) {
            ZSMLogger.log("[PKP] MPC authentication failed: ${mpcError?.message}", level = com.jaldetra.zsm.core.LogLevel.ERROR)
            completion(null, null, mpcError ?: ZSMError("MPC authentication failed"))
            return
        }
        // Combine metadata from both operations
        val combinedMetadata = mutableMapOf<String, Any>(
            "credential_type" to "passkeysplus",
            "user_verified" to passkeyUserVerified
        )
        // Add all MPC metadata
        mpcMetadata?.let {
            // MPC entries are copied after the two defaults, so an MPC key named credential_type
            // or user_verified replaces them, and user_verified then becomes a String instead of a
            // Boolean.
            it.forEach { (k, v) ->
                combinedMetadata[k] = v
            }
        }
        ZSMLogger.log("[PKP] Dual credential authentication complete (user_verified=$passkeyUserVerified)")
        completion(mpcCredential, combinedMetadata, null)
    }

    private fun webauthnStartResult(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, client: FIDO2Client, authStart: JSONObject?, authStartError: ZSMError?) {
        if (authStartError != null || authStart == null) {
            val errorMsg = authStartError?.message ?: "Unknown error during authentication start"
            ZSMLogger.log("authenticationStart failed: $errorMsg", level = com.jaldetra.zsm.core.LogLevel.ERROR)
            completion(null, null, ZSMError(errorMsg))
            return
        }
        ZSMLogger.log("Authentication start response: $authStart")
        val rcrObj = authStart.optJSONObject("rcr")
        // The request options must sit under rcr.publicKey; without them webauthnGet is never
        // called and MISSING_REQUIRED_FIELD is returned.
        val publicKey = rcrObj?.optJSONObject("publicKey") ?: run {
            completion(null, null, ZSMError("Authentication failed: Missing `publicKey` inside `rcr`", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }
        client.webauthnGet(null, null, publicKey, null) { c, m, e -> webauthnGetResult(completion, c, m, e) }
    }

    private fun webauthnGetResult(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, credential: JSONObject?, map: Map<String, String>?, authError: ZSMError?) {
        if (authError != null || credential == null) {
            ZSMLogger.log("webauthnGet failed: ${authError?.message}", level = com.jaldetra.zsm.core.LogLevel.ERROR)
            // Only the message of the platform error is kept; its code is not carried into the new
            // ZSMError.
            completion(null, null, ZSMError("Authentication failed: ${authError?.message}"))
            return
        }
        // On success the metadata is an empty map, never null.
        completion(credential, emptyMap(), null)
    }

    private fun webauthnBiometricsResult(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, requiresBiometrics: Boolean, credential: JSONObject?, error: ZSMError?) {
        if (error != null) {
            completion(null, null, error)
        } else if (credential != null) {
            val metadata = mapOf(
                "credential_type" to "mpc",
                "user_verified" to requiresBiometrics.toString()
            )
            completion(credential, metadata, null)
        } else {
            completion(null, null, ZSMError("MPC authentication returned null"))
        }
    }

    private fun ensurePasskeyAfterMpc(onError: (ZSMError) -> Unit, userId: String, userVerification: String, onReady: (Boolean) -> Unit, mpcResult: JSONObject?, mpcMetadata: Map<String, String>?, mpcError: ZSMError?) {
        // Only an MPC failure reaches onError; every later outcome goes through onReady.
        if (mpcError != null) {
            ZSMLogger.log("[Migration] MPC authentication failed: ${mpcError.message}", level = com.jaldetra.zsm.core.LogLevel.ERROR)
            onError(mpcError)
            return
        }
        
        ZSMLogger.log("[Migration] MPC authentication succeeded - identity verified, now adding passkey")
        
        // MPC authentication succeeded - now add a passkey to the existing identity
        addPasskeyToExistingIdentity(userId, userVerification) { passkeyCred, passkeyMeta, passkeyError ->
            if (passkeyError != null) {
                // Passkey addition failed after successful MPC authentication
                ZSMLogger.log("[Migration] Failed to add passkey: ${passkeyError.message}", level = com.jaldetra.zsm.core.LogLevel.ERROR)
                ZSMLogger.log("[Migration] Returning MPC auth result since passkey addition failed", level = com.jaldetra.zsm.core.LogLevel.ERROR)
                // A passkey failure after MPC success is not passed to onError; the caller gets
                // false and can continue with the MPC result.
                onReady(false)
            } else {
                ZSMLogger.log("[Migration] Successfully added passkey to existing MPC credential")
                // Wait for the server to index the passkey credential before reporting readiness
                waitForPasskeyIndexed(userId) {
                    onReady(true)
                }
            }
        }
    }

}
