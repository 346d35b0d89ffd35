package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMBooleanCallback
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import com.jaldetra.zsm.fido2.MPCNetworkClient
import com.jaldetra.zsm.utils.IdentityMapper
import org.json.JSONObject

/**
 * Main client for the iDeem UMFA Android SDK.
 */
class UMFAClient private constructor(
    context: Context,
    private val relyingParty: RelyingParty,
    private val credentialManager: CredentialManager,
    private val mpcNetworkClient: MPCNetworkClient
) : ZSMClientBase(context) {
    // Creates the required services from the given context
    constructor(context: Context) : this(
        context,
        // Create default implementations
        RelyingParty(
            socket = null,
            mpcLibraryVersion = "17.2.0",
            azLibraryVersion = "17.2.0"
        ).apply {
            // Context and enclave service are set after construction through apply, before the
            // instance reaches the primary constructor.
            this.context = context
            this.enclaveService = MpcService.getShared()
        },
        CredentialManager(context),
        MPCNetworkClient(context)
    )

    /**
     * Handle the result of enrollment and update enrollment info
     */
    private fun proceedWithEnrollmentResult(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        client: UMFAClient,
        userId: String,
        result: com.jaldetra.zsm.umfa.MpcService.MpcResult?,
        error: ZSMError?
    ) {
        // A null error with a null result counts as failure and falls through to the generic error
        // below.
        if (error == null && result != null) {
            ZSMLogger.log("[MPC-only] MPC credential creation successful")

            // Update enrollment mapping with identity information
            val identityId = client.relyingParty.getIdentityID() ?: ""
            // On success the caller always gets a non-null map. It holds identity_id only when one
            // is known.
            val metadata = if (identityId.isNotEmpty()) {
                mapOf(
                    "identity_id" to identityId
                )
            } else {
                emptyMap()
            }

            // Update enrollment mapping if we have identity_id
            if (identityId.isNotEmpty()) {
                // The enrollment mapping is updated only when an identity id exists. Otherwise the
                // credential is still returned, with empty metadata.
                EnrollmentMapper.updateEnrollment(client.context, userId) { enrollmentInfo ->
                    proceedWithEnrollmentUpdate(identityId, result, enrollmentInfo)
                }
                ZSMLogger.log("[MPC-only] Stored identity_id in EnrollmentMapper: $identityId")
            }

            ZSMLogger.log("[MPC-only] Returning with identity_id: $identityId")
            completion(result.credential, metadata, null)
        } else {
            ZSMLogger.log(
                "[MPC-only] MPC credential creation failed: ${error?.message}",
                level = LogLevel.ERROR
            )
            // A generic error is substituted so the caller never sees both a null result and a
            // null error.
            completion(
                null,
                null,
                error ?: ZSMError("MPC credential creation failed")
            )
        }
    }

    /**
     * Proceed with enrollment error - helper function
     */
    private fun proceedWithEnrollmentError(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        errorMessage: String
    ) {
        // Errors wrapped here carry only the message, with no specific error code.
        completion(
            null,
            null,
            ZSMError(errorMessage)
        )
    }
    /**
     * Helper function to handle webauthnRegistrationFinish result
     */
    private fun webauthnRegistrationFinishResult(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        userId: String,
        completeEnrollment: () -> Unit,
        registrationObject: JSONObject?,
        regFinishError: ZSMError?
    ) {
        if (regFinishError != null) {
            ZSMLogger.log(
                "registrationFinish failed: ${regFinishError.message}",
                level = LogLevel.ERROR
            )
            // The message embeds the userId and the underlying reason, and the result and metadata
            // are both null.
            completion(
                null,
                null,
                ZSMError("Failed to complete registration for user: $userId - ${regFinishError.message}")
            )
            return
        }

        // Runs only when registrationFinish reported no error. The returned registrationObject is
        // not used.
        completeEnrollment()
    }
    /**
     * Helper function to handle webauthnCreate result
     */
    private fun webauthnCreationResult(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        client: UMFAClient,
        fido2Client: FIDO2Client,
        creationResult: JSONObject?,
        map: Map<String, String>?,
        creationError: ZSMError?
    ) {
        // Both parts are required. A null error with a null result is still treated as a failure.
        if (creationError == null && creationResult != null) {
            // Successfully created MPC credential
            val credentialJson = creationResult
            ZSMLogger.log("DEBUG: MPC credential created for userId = $userId")
            ZSMLogger.log("DEBUG: config.consumerId = ${client.config.consumerId}")
            credentialJson.optString("id")?.let {
                ZSMLogger.log("DEBUG: credential.id: $it", level = LogLevel.DEBUG)
            }
            credentialJson.optString("rawId")?.let {
                ZSMLogger.log("DEBUG: credential rawId = $it")
            }

            // Extract and store credential ID from the creation result
            val completeEnrollment = {
                // Extract credential ID from the creation result
                val credentialId = credentialJson.optString("rawId") ?: ""
                if (credentialId.isNotEmpty()) {
                    // A missing or empty rawId leaves the credential unset and unstored, but
                    // enrollment still completes successfully.
                    client.relyingParty.setCredentialID(credentialId)
                    client.credentialManager.storeCredential(
                        userId,
                        credentialId,
                        CredentialManager.CredentialType.MPC
                    )
                    ZSMLogger.log("Credential ID set from enrollment: $credentialId")
                } else {
                    ZSMLogger.log("WARNING: No rawId found in creation result")
                }

                // Also store identity ID if available from the enrollment
                val enrollmentIdentityId = client.relyingParty.getIdentityID()
                if (!enrollmentIdentityId.isNullOrEmpty()) {
                    // Update config with the identity ID from enrollment
                    client.config.identityId = enrollmentIdentityId
                    // The identity id is written into the shared config and pushed to the FIDO2
                    // client before the temporary client below is built. That way the temporary
                    // client sees the same config.
                    fido2Client.configure(client.config)
                    ZSMLogger.log("Identity ID propagated to config after enrollment: $enrollmentIdentityId")

                    // Get all identity IDs that might have been created
                    val tempClient = FIDO2Client(
                        client.context,
                        client.config,
                        client.mpcNetworkClient
                    )
                    // Listing uses a separate client built from the updated config, so
                    // fido2Client's own state is not touched.
                    val actualIdentityIds = tempClient.listRegisteredConsumerIds()
                    ZSMLogger.log("Found ${actualIdentityIds.size} identity IDs after enrollment: $actualIdentityIds")

                    // Store identity ID mappings for newly discovered identity IDs
                    val prefs = client.context.getSharedPreferences(
                        "umfa_metadata",
                        Context.MODE_PRIVATE
                    )
                    val existingIdsString = prefs.getString("identity_id_list", "") ?: ""
                    // The guard is needed because splitting an empty string yields a single empty
                    // element. On first run the previous set must be empty, not {""}.
                    val previousIds =
                        if (existingIdsString.isNotEmpty()) existingIdsString.split(",")
                            .toSet() else emptySet()

                    // Ids are compared in string form against the stored comma-joined list, so
                    // only ids not seen in an earlier enrollment count as new. For example, stored
                    // "a,b" and current [a,b,c] leaves only c.
                    val newIdentityIds = actualIdentityIds.filter { it.toString() !in previousIds }
                    for (identityIdUuid in newIdentityIds) {
                        val identityIdStr = identityIdUuid.toString()
                        // The identity id from this enrollment is skipped. Only other newly
                        // appeared ids get a "storage_" mapping to this userId.
                        if (identityIdStr != enrollmentIdentityId) {
                            IdentityMapper.storeIdentityId(
                                client.context,
                                "storage_$identityIdStr",
                                userId
                            )
                            ZSMLogger.log("Stored NEW identity ID mapping: $identityIdStr -> $userId")
                        }
                    }

                    // Update stored list
                    val identityIdStrings = actualIdentityIds.map { it.toString() }
                    // The stored list is overwritten with the full current set, not merged, so the
                    // next enrollment treats only ids added after this point as new. The write is
                    // asynchronous.
                    prefs.edit()
                        .putString(
                            "identity_id_list",
                            identityIdStrings.joinToString(",")
                        )
                        .apply()
                } else {
                    ZSMLogger.log("WARNING: No identity_id available after enrollment")
                }

                // Check if token is available in the enrollment response
                val token = credentialJson.optString("token") ?: ""
                Handler(Looper.getMainLooper()).post {
                    // When a token is present, the caller receives only {"token": ...} and not the
                    // credential JSON.
                    if (token.isNotEmpty()) {
                        val tokenResult = JSONObject().apply {
                            put("token", token)
                        }
                        completion(tokenResult, emptyMap(), null)
                    } else {
                        // Return the credential result if no token
                        completion(credentialJson, emptyMap(), null)
                    }
                }
            }

            // Conditionally call registration finish based on configuration
            if (client.config.deferRegistrationFinish) {
                ZSMLogger.log("[webauthnCreate] Registration finish deferred to customer's server (deferRegistrationFinish=true)")
                // Skip registration finish and complete enrollment immediately
                completeEnrollment()
            } else {
                ZSMLogger.log("[webauthnCreate] Calling registration finish (legacy mode)")
                client.relyingParty.registrationFinish(
                    userId,
                    credentialJson,
                    callback = { registrationObject, regFinishError ->
                        webauthnRegistrationFinishResult(
                            completion,
                            userId,
                            completeEnrollment,
                            registrationObject,
                            regFinishError
                        )
                    }
                )
            }
        } else {
            ZSMLogger.log(
                "WebAuthn credential creation failed for user: $userId - ${creationError?.message}",
                level = LogLevel.ERROR
            )
            // Covers both a reported error and a null result. In the null-result case the appended
            // message reads "null".
            completion(
                null,
                null,
                ZSMError("WebAuthn credential creation failed for user: $userId - ${creationError?.message}")
            )
        }
    }

    /**
     * Helper function to handle checkIdentity result
     */
    private fun webauthnIdentityChecked(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        userId: String,
        client: UMFAClient,
        fido2Client: FIDO2Client,
        response: JSONObject?,
        error: ZSMError?
    ) {
        if (error == null && response != null) {
            // Ensure the correct consumer ID is set before MPC enrollment
            val correctConsumerId = client.ensureCorrectConsumerIdForMPC(userId)
            if (correctConsumerId != client.config.consumerId) {
                ZSMLogger.log("Reconfiguring FIDO2 client with correct consumer_id: $correctConsumerId")
                client.config.consumerId = correctConsumerId
                fido2Client.configure(client.config)
            }

            // Use the public key from the identity check response
            val publicKey = client.relyingParty.getPublicKey()
                ?: return completion(
                    null,
                    null,
                    ZSMError(
                        "Identity check did not return a Public Key",
                        code = ZSMErrorCode.MISSING_REQUIRED_FIELD
                    )
                )

            // Create MPC credential
            fido2Client.webauthnCreate(
                null,
                null,
                publicKey,
                null
            ) { creationResult, creationMetadata, creationError ->
                webauthnCreationResult(
                    userId,
                    completion,
                    client,
                    fido2Client,
                    creationResult,
                    creationMetadata,
                    creationError
                )
            }
        } else {
            ZSMLogger.log(
                "checkIdentity failed: ${error?.message}",
                level = LogLevel.ERROR
            )
            completion(
                null,
                null,
                ZSMError("Failed to verify identity for user: $userId - ${error?.message}")
            )
        }
    }

    /**
     * Helper function to handle unenroll result
     */
    private fun unenrollResult(
        completion: (Boolean, Map<String, String>?, ZSMError?) -> Unit,
        wasBound: Boolean,
        userId: String,
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) {
        // Success depends only on the error. The result and the incoming metadata are discarded.
        if (error == null) {
            // If user wasn't bound, include a flag in metadata
            val enhancedMetadata = if (!wasBound) {
                // Signals that the user was not bound before unenrolling, while the call still
                // reports success.
                mapOf("already_unbound" to "true")
            } else {
                emptyMap()
            }

            ZSMLogger.log("User $userId successfully unenrolled and local data cleaned up (wasBound=$wasBound)")
            completion(true, enhancedMetadata, null)
        } else {
            completion(false, null, error)
        }
    }

    /**
     * Helper function for callback result
     */
    private fun unenrollCallbackResult(
        callback: ZSMBooleanCallback,
        result: Boolean,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) {
        callback.onComplete(result, metadata, error)
    }
    /**
     * Helper function to handle JSON callback result
     */
    private fun authenticateJsonCallback(
        callback: ZSMJSONCallback,
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) {
        callback.onComplete(result, metadata, error)
    }
    /**
     * Helper function to handle authenticate fallback result
     */
    private fun authenticateFallbackResult(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        passkeyNotSupportedReason: String,
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) {
        if (error == null) {
            // The caller's metadata is copied first, so these fallback keys override any values
            // with the same names.
            val enhancedMetadata = metadata?.toMutableMap() ?: mutableMapOf()
            enhancedMetadata["passkeyUsed"] = "false"
            enhancedMetadata["mpcUsed"] = "true"
            enhancedMetadata["passkeyFallback"] = "true"
            enhancedMetadata["passkeyNotSupportedReason"] = passkeyNotSupportedReason
            enhancedMetadata["authenticationMethod"] = "zsm_only"

            completion(result, enhancedMetadata, null)
        } else {
            // On failure the result and the original metadata pass through without the fallback
            // keys.
            completion(result, metadata, error)
        }
    }

    /**
     * Helper function to handle MPC fallback result
     */
    private fun authenticateMpcFallbackResult(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        passkeyFailureReason: String,
        userVerification: String,
        result: JSONObject?,
        metadata: Map<String, String>?,
        error: ZSMError?
    ) {
        if (error == null) {
            // MPC succeeded
            val enhancedMetadata: MutableMap<String, String> = metadata?.toMutableMap() ?: mutableMapOf()
            enhancedMetadata["passkeyUsed"] = "false"
            enhancedMetadata["mpcUsed"] = "true"
            enhancedMetadata["passkeyFallback"] = "true"
            enhancedMetadata["passkeyFailureReason"] = passkeyFailureReason
            enhancedMetadata["authenticationMethod"] = "zsm_only"
            // Records which userVerification value was requested for the passkey attempt that
            // failed.
            enhancedMetadata["originalUserVerification"] = userVerification

            ZSMLogger.log("[FALLBACK] ✓ MPC-only authentication successful (passkey ceremony failed/cancelled)")

            completion(result, enhancedMetadata, null)
        } else {
            // Both passkey and MPC failed
            completion(result, metadata, error)
        }
    }

    /**
     * Helper function to handle authenticate passkey result
     */
    private fun authenticatePasskeyResult(
        client: UMFAClient,
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        userVerification: String,
        result: JSONObject?,
        metadata: Map<String, Any>?,
        error: ZSMError?
    ) {
        // Any passkey error, including cancellation, triggers an MPC-only attempt instead of being
        // reported directly.
        if (error != null) {
            // Passkey authentication failed
            val passkeyFailureReason = error.message ?: "Passkey authentication failed"

            ZSMLogger.log(
                "[FALLBACK] Passkey authentication failed with userVerification=preferred - falling back to MPC-only: $passkeyFailureReason",
                level = LogLevel.WARN
            )

            // Fallback to MPC-only authentication
            client.authenticateMpcOnly(userId) { mpcResult, mpcMetadata, mpcError ->
                authenticateMpcFallbackResult(
                    completion,
                    passkeyFailureReason,
                    userVerification,
                    mpcResult,
                    mpcMetadata,
                    mpcError
                )
            }
        } else {
            // Passkey authentication succeeded
            val stringMetadata = metadata?.mapValues { it.value.toString() }
            completion(result, stringMetadata, null)
        }
    }

    /**
     * Helper function to convert metadata to string and complete
     */
    private fun authenticateStringMetadataResult(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        result: JSONObject?,
        metadata: Map<String, Any>?,
        error: ZSMError?
    ) {
        // The error is passed through unchanged, and metadata values become strings even when an
        // error is present.
        val stringMetadata = metadata?.mapValues { it.value.toString() }
        completion(result, stringMetadata, error)
    }
}
