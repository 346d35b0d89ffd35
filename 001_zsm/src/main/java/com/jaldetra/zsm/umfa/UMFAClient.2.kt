package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Build
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMBooleanCallback
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.utils.CredentialMapper
import com.jaldetra.zsm.utils.IdentityMapper
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import org.json.JSONObject

class UMFAClient(context: Context, config: ZSMConfig) : ZSMClientBase(context, config) {
    
    // Services
    private val relyingParty = RelyingParty(context, config)
    private val mpcService = MpcService(context, config)
    private val enrollmentService = EnrollmentService(context, config)
    
    /**
     * Initiates the enrollment process for a user.
     *
     * @param userId The user identifier.
     * @param userVerification Policy for UserVerification.
     * @param completion Callback with result.
     */
    fun enroll(userId: String, userVerification: String = "prevented", completion: (result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit) {
        val effectiveUserId = transformUserIdentifier(userId)
        ZSMLogger.log("Enroll called with userId: $effectiveUserId, userVerification: $userVerification, config.requiresBiometrics: ${config.requiresBiometrics}")

        // Checked after transformUserIdentifier, so an id that transforms to empty or whitespace
        // completes at once, without a server call.
        if (effectiveUserId.isBlank()) {
            return completion(null, null, ZSMError("User ID is missing"))
        }
        
        // Handle re-enrollment requests
        if (userVerification == "re-enroll" || userVerification == "reenroll") {
            ZSMLogger.log("[Re-enroll] Re-enrollment requested for user: $effectiveUserId")
            // Map re-enroll to required
            return addPasskeyToExistingIdentity(effectiveUserId, "required") { result, metadata, error ->
                completion(result, metadata, error)
            }
        }

        // [Compatibility] Check passkey support - early return
        val passkeyPlusSupported = checkPasskeySupport()
        
        if (!passkeyPlusSupported) {
            ZSMLogger.log("[Compatibility] Passkeys not supported on this device (Android ${Build.VERSION.SDK_INT}, requires API 28+)")
            // Only "required" fails on an unsupported device. Every other value, even one that is
            // not recognised, continues as MPC-only.
            if (userVerification == "required") {
                return completion(null, null, ZSMError("Passkeys not supported on this device. Requires Android 9 (API 28) or higher. Current: Android API ${Build.VERSION.SDK_INT}"))
            }
            // If preferred or discouraged, proceed with MPC-only enrollment
            ZSMLogger.log("[Compatibility] Falling back to MPC-only enrollment (userVerification=$userVerification)")
        }
        
        // Determine if we should use PasskeysPlus based on userVerification setting AND passkey support
        val passkeySupportedAndRequired = listOf("required", "preferred", "discouraged").contains(userVerification) && passkeyPlusSupported
        
        // Check enrollment state and server details
        enrollmentService.getServerEnrollmentStateWithDetails(effectiveUserId) { serverState, serverDetails, _ ->
            // If userVerification is "preferred", failure to use passkeys (older devices) should be treated as false (MPC only).
            // If "discouraged", treating as false (MPC-only).
            // If "required", we treat as true, but since we checked support early, we won't get here if unsupported.
            
            // If passkey is NOT supported on this device (e.g. Android < 9), fall back to MPC
            if (!passkeySupportedAndRequired) {
                ZSMLogger.log("Device does not support PasskeysPlus or userVerification not 'required'. Using MPC enrollment.")
                // The default "prevented", any unrecognised value and unsupported devices all land
                // here. The error argument of the state lookup is ignored, so a failed lookup
                // still enrols MPC-only.
                proceedWithEnrollment(effectiveUserId, userVerification, false, completion)
                return@getServerEnrollmentStateWithDetails
            }
            
            // Read local enrollment state
            val localEnrollment = EnrollmentMapper.getEnrollment(context, effectiveUserId)

            // [AUTO-ADD MPC] Check if user is PASSKEY-ONLY and add MPC automatically
            // This enables SMS recovery for cross-device enrollment
            if (EnrollmentMapper.isPasskeyOnly(serverState)) {
                ZSMLogger.log("[AUTO-ADD MPC] User is PASSKEY-ONLY (server: $serverState)")
                ZSMLogger.log("[AUTO-ADD MPC] Automatically adding MPC to enable SMS recovery")

                // The MPC bind runs only after this prompt succeeds. A prompt failure completes
                // with an error and nothing is bound.
                BiometricAuthHelper.authenticateAndProceed(
                    context,
                    "Authenticate to secure your account",
                    "Use fingerprint, face, or PIN",
                    config.requiresBiometrics,
                    {
                        // Use bindInProgress=true to skip checkSecurity
                        mpcService.bindMpcToPasskeyUserIfNeeded(effectiveUserId, bindInProgress = true) { addedMPC, bindError ->
                            if (addedMPC) {
                                ZSMLogger.log("[AUTO-ADD MPC] MPC added successfully - SMS recovery now available")
                                // Mark user as enrolled after adding MPC
                                EnrollmentMapper.setEnrollment(context, effectiveUserId, EnrollmentType.MIXED)
                                completion(null, mapOf("success" to "true", "message" to "MPC added to enable SMS recovery"), null)
                            } else {
                                val errMsg = bindError?.message ?: ""
                                // This relies on the wording of the bind error message. A
                                // concurrent bind is reported as skipped, with no error.
                                if (errMsg.contains("already in progress")) {
                                    // Another bind is already running — not a real error
                                    ZSMLogger.log("[AUTO-ADD MPC] Bind already in progress, skipping")
                                    completion(null, mapOf("skipped" to "true"), null)
                                } else {
                                    // A failed MPC add still completes with success "true" and a
                                    // null error. Only the message tells the caller that SMS
                                    // recovery is unavailable.
                                    ZSMLogger.log("[AUTO-ADD MPC] Failed to add MPC: ${bindError?.message ?: "Unknown error"}")
                                    // Still proceed with enrollment even if MPC addition fails
                                    completion(null, mapOf("success" to "true", "message" to "Warning: MPC addition failed, SMS recovery unavailable"), null)
                                }
                            }
                        }
                    }
                ) { errorMsg ->
                    ZSMLogger.log("[AUTO-ADD MPC] Biometric authentication failed: $errorMsg")
                    completion(null, null, ZSMError("Biometric authentication failed: $errorMsg"))
                }
                // Ends this callback, so normal PasskeysPlus enrollment never runs for a
                // passkey-only user, whatever the MPC add did.
                return@getServerEnrollmentStateWithDetails
            }

            // Proceed with normal enrollment
            ZSMLogger.log("[State API] Server state: $serverState, Local state: $localEnrollment")
            // localEnrollment is only logged; the choice of path depends on serverState alone.
            proceedWithEnrollment(effectiveUserId, userVerification, true, completion) // PasskeysPlus enrollment for device-bound passkeys
        }
    }
    
    /**
     * Add MPC credential to a passkey-only user's identity.
     * This handles cross-device scenarios where the user has a passkey but no MPC.
     *
     * @param userId User identifier
     * @param completion Callback with result or error
     */
    private fun addMpcWithRemotePasskeyAuth(
        userId: String,
        serverDetails: RelyingParty.ServerCredentialState,
        completion: (result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[Enrollment] Passkey-only detected - cross-device migration flow")

        // Fetch server-side identity_id instead of using local UUID
        ZSMLogger.log("[Enrollment] Fetching identity_id for cross-device migration")
        // Order matters: the server identity is fetched first, then the remote passkey login gives
        // the token, and only then is MPC bound with it.
        relyingParty.checkServerSideIdentity(userId, bindInProgress = false) { identityResponse, identityError ->
            if (identityError != null) {
                ZSMLogger.log("[Enrollment] Failed to get server identity_id: ${identityError.message}")
                return@checkServerSideIdentity completion(null, null, identityError)
            }

            // optString returns "" for a missing key, and a null response also gives "", so both
            // end up in the same error.
            val consumerId = identityResponse?.optString("consumerId") ?: ""
            if (consumerId.isEmpty()) {
                ZSMLogger.log("[Enrollment] Server response missing identity_id")
                return@checkServerSideIdentity completion(null, null, ZSMError("Server response missing identity_id"))
            }

            ZSMLogger.log("[Enrollment] Server identity_id (consumerId): $consumerId")

            // Step 1: Get WebAuthn authorization via remote passkey login
            relyingParty.webauthnLogin(userId) { webauthnResponse, webauthnError ->
                if (webauthnError != null) {
                    ZSMLogger.log("[Enrollment] Remote passkey login failed: ${webauthnError.message}")
                    // Check if it's a credential not recognized error
                    if (ZSMError.isCredentialNotRecognized(webauthnError)) {
                        return@webauthnLogin completion(null, null, ZSMError(
                            code = webauthnError.code,
                            message = "Passkey was deleted or is no longer valid. Please re-enroll to add a new passkey."
                        ))
                    }
                    return@webauthnLogin completion(null, null, webauthnError)
                }

                val authorization = webauthnResponse?.optString("token") ?: ""
                if (authorization.isEmpty()) {
                    ZSMLogger.log("[Enrollment] No authorization from remote passkey login")
                    return@webauthnLogin completion(null, null, ZSMError("Failed to get passkey authorization"))
                }

                ZSMLogger.log("[Enrollment] Got WebAuthn authorization for cross-device migration")

                // Step 2: Bind MPC with authorization
                ZSMLogger.log("[Enrollment] Binding MPC credential with authorization")
                mpcService.bindMpcToPasskeyUserIfNeeded(userId, authorization, bindInProgress = false) { success, bindError ->
                    if (success) {
                        ZSMLogger.log("[Enrollment] MPC credential added successfully")

                        // Update EnrollmentMapper with consumerId mapping
                        EnrollmentMapper.setEnrollment(context, userId, EnrollmentType.MIXED, authorization)

                        completion(null, mapOf("success" to "true", "message" to "MPC enrolled successfully"), null)
                    } else {
                        ZSMLogger.log("[Enrollment] Failed to bind MPC: ${bindError?.message}")
                        completion(null, null, bindError)
                    }
                }
            }
        }
    }

    /**
     * Initiates the enrollment process for a user with type-safe UserVerification.
     *
     * @param userId The user identifier.
     * @param userVerification Type-safe UserVerification constant.
     * @param completion Callback with result.
     */
    fun enroll(userId: String, userVerification: UserVerification, completion: (result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit) {
        // The string overload transforms the id again, so transformUserIdentifier runs twice on
        // this path.
        enroll(transformUserIdentifier(userId), userVerification.value, completion)
    }

    /**
     * Java-friendly enroll with type-safe UserVerification.
     */
    fun enroll(userId: String, userVerification: UserVerification, callback: ZSMJSONCallback) {
        // onSuccess fires only for a non-null result. Any completion with a null result goes to
        // onFailure, including the passkey-only MPC add, which reports through metadata alone; a
        // null error becomes "Enrollment failed".
        enroll(transformUserIdentifier(userId), userVerification.value) { result: JSONObject?, metadata, error: ZSMError? ->
            if (result != null) callback.onSuccess(result) else callback.onFailure(error ?: ZSMError("Enrollment failed"))
        }
    }

    /**
     * Proceed with enrollment: PasskeysPlus (passkey + MPC) or MPC-only.
     * MPC-only enrollment uses MpcService for MPC credential creation.
     */
    private fun proceedWithEnrollment(userId: String, userVerification: String, usePasskeysPlus: Boolean, completion: (result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit) {
        ZSMLogger.log("[TRACE-PK] >>> proceedWithEnrollment CALLED (usePasskeysPlus=$usePasskeysPlus)", level = LogLevel.INFO)
        if (usePasskeysPlus) {
            // PasskeysPlus mode
            ZSMLogger.log("[PKP] PasskeysPlus mode - creating dual credentials (passkey + MPC)")
            pkpCreate(userId, userVerification) { zsmCredential, zsmMetadata, pkpError ->
                if (zsmCredential != null && zsmMetadata != null) {
                    // Metadata values are stringified; for example, a numeric 1 becomes "1". Both
                    // credential and metadata must be non-null for success.
                    completion(zsmCredential, zsmMetadata.mapValues { it.value.toString() }, null)
                } else {
                    completion(null, null, pkpError ?: ZSMError("PasskeysPlus creation failed"))
                }
            }
        } else {
            // MPC-only enrollment
            BiometricAuthHelper.authenticateAndProceed(
                context,
                "Enroll with Biometric",
                "Use fingerprint, face, or PIN",
                config.requiresBiometrics,
                {
                    // MPC-only mode: Use MpcService for enrollment
                    ZSMLogger.log("[MPC-only] Starting MPC credential creation via MpcService")
                    // Runs only after biometric success; an auth failure completes with an error,
                    // and no MPC credential is created.
                    mpcService.createMpcCredential(userId) { result, error ->
                        if (result != null) {
                            completion(result.toZsmCredential(), result.toZsmMetadata(), null)
                        } else {
                            completion(null, null, error ?: ZSMError("MPC enrollment failed"))
                        }
                    }
                }
            ) { errorMsg ->
                completion(null, null, ZSMError("Biometric authentication failed: $errorMsg"))
            }
        }
    }
    
    /**
     * Handle passkey credential registration/creation.
     */
    private fun webauthnCreate(userId: String, completion: (result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit) {
        ZSMLogger.log("Calling checkIdentity with userId: $userId and applicationId: ${config.applicationId}")
        
        // Checked after the log line, so a blank id is still logged before the missing-field
        // error.
        if (userId.isBlank()) {
            return completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
        }
        
        // Ensure FIDO2 client is set up
        val fido2Client = getClient(userId)
        
        // 2-step flow: createIdentity then startRegistration
        relyingParty.createIdentityThenRegistrationStart(userId) { registrationOptions, error ->
            if (registrationOptions != null) {
                // Now use the registration options to get the attestation
                fido2Client.attestation(registrationOptions)
                    .onSuccess { clientResponse ->
                        ZSMLogger.log("FIDO2 attestation success: ${clientResponse.toString()}")
                        // Now pass this to our server to get the credential
                        relyingParty.getCredential(clientResponse, userId) { serverResult, serverError ->
                            if (serverResult != null) {
                                // getJSONObject throws if the server result has no "fidCredential"
                                // object, and nothing here catches it. setRoot stores the
                                // credential before completion is called.
                                val fidCredential = serverResult.getJSONObject("fidCredential")
                                setRoot(userId, fidCredential.toString())
                                // Pass the correct metadata from the server response
                                val metadata = serverResult.optJSONObject("fidMetadata")?.let { meta ->
                                    mapOf(
                                        "keyid" to meta.optString("keyId", ""),
                                        "parameters" to (meta.optString("params", "")),
                                        "attestationMetadata" to serverResult.toString()
                                    )
                                } ?: mapOf("attestationMetadata" to serverResult.toString())
                                completion(fidCredential, metadata, null)
                            } else {
                                ZSMLogger.log("WebAuthn create error: ${serverError?.message}")
                                completion(null, null, serverError ?: ZSMError("WebAuthn create failed"))
                            }
                        }
                    }
                    .onFailure { exception ->
                        ZSMLogger.log("FIDO2 attestation error: ${exception.message}")
                        completion(null, null, ZSMError("FIDO2 attestation failed: ${exception.message}"))
                    }
            } else {
                ZSMLogger.log("Failed to create identity: ${error?.message}")
                completion(null, null, error ?: ZSMError("Identity creation failed"))
            }
        }
    }
    
    // =============================================================================
    // UNENROLL IMPLEMENTATION
    // =============================================================================
    
    /**
     * Unenroll a user completely.
     * 
     * @param userId User identifier to unenroll
     * @param completion Callback with result
     */
    fun unenroll(userId: String, completion: (result: Boolean?, metadata: Map<String, String>?, error: ZSMError?) -> Unit) {
        val effectiveUserId = transformUserIdentifier(userId)
        if (effectiveUserId.isBlank()) {
            return completion(false, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
        }
        
        // Read before cleanupUserData, because cleanup removes the enrollment record and the value
        // is what unenroll reports back.
        val wasLocallyEnrolled = EnrollmentMapper.getEnrollment(context, effectiveUserId) != null
        
        // Ensure correct consumer ID is used for MPC operations BEFORE unbind
        val correctConsumerId = ensureCorrectConsumerIdForMPC(effectiveUserId)
        // The consumer ID is corrected and the client reconfigured before cleanup and unbind run.
        // This changes the shared config for later calls too.
        if (correctConsumerId != config.consumerId) {
            config.consumerId = correctConsumerId
            configure(config)
        }
        
        ZSMLogger.log("Unenrolling user $effectiveUserId (unconditional cleanup, wasBound=$wasLocallyEnrolled)")

        // Local data and the unenrolled flag are removed before the server unbind starts, so they
        // are gone whatever unbind returns.
        cleanupUserData(effectiveUserId)
        setUnenrolledFlag(effectiveUserId)

        // Proceed with server unbind
        unbind(effectiveUserId) { unbindResult, metadata, err ->
            completion(wasLocallyEnrolled, metadata, err)
        }
    }
    
    // =============================================================================
    // LOCAL DATA CLEANUP METHODS
    // =============================================================================

    /**
     * Set flag marking the user as unenrolled on this device.
     *
     * @param userId User identifier
     */
    private fun setUnenrolledFlag(userId: String) {
        val prefs = context.getSharedPreferences("zsm_unenroll_flags", Context.MODE_PRIVATE)
        // apply() writes asynchronously, so the flag is in memory at once but may not yet be on
        // disk.
        prefs.edit().putBoolean("was_unenrolled_$userId", true).apply()
        ZSMLogger.log("[UMFAClient] Set unenrolled flag for user: $userId", level = LogLevel.TRACE)
    }

    /**
     * Clear unenrolled flag for a user.
     *
     * @param userId User identifier
     */
    private fun clearUnenrolledFlag(userId: String) {
        val prefs = context.getSharedPreferences("zsm_unenroll_flags", Context.MODE_PRIVATE)
        prefs.edit().remove("was_unenrolled_$userId").apply()
        ZSMLogger.log("[UMFAClient] Cleared unenrolled flag for user: $userId", level = LogLevel.TRACE)
    }

    /**
     * Check if a user was previously unenrolled.
     * Device-global flag survives app restarts.
     *
     * @param userId User identifier
     * @return true if user was unenrolled on this device
     */
    private fun wasRecentlyUnenrolled(userId: String): Boolean {
        val prefs = context.getSharedPreferences("zsm_unenroll_flags", Context.MODE_PRIVATE)
        // There is no expiry: the flag stays true until clearUnenrolledFlag removes the same
        // "was_unenrolled_<userId>" key, and it survives restarts.
        return prefs.getBoolean("was_unenrolled_$userId", false)
    }
    
    /**
     * Clean up local data for the user, removing all identity mappings,
     * including storage UUID mappings.
     */
    private fun cleanupUserData(userId: String) {
        // Any exception from here on skips the remaining steps, but it is only logged, so unenroll
        // still goes on to the server unbind.
        try {
            ZSMLogger.log("Starting cleanup for user: $userId")
            val keychainUserId = EnrollmentMapper.getIdentityId(context, userId)
            ZSMLogger.log("Found consumer ID for user $userId: $keychainUserId")
            
            // Track storage UUIDs that need metadata updates
            val storageUuidsToRemove = mutableListOf<String>()
            
            // Find and remove identity mappings involving this user
            val mappingsToRemove = mutableListOf<String>()
            
            // Get SharedPreferences to clean up identity mappings
            val prefs = context.getSharedPreferences("identity_mapper", Context.MODE_PRIVATE)
            
            ZSMLogger.log("Scanning identity mappings for user $userId...")
            
            // Scan all keys in SharedPreferences
            val allEntries = prefs.all
            // prefs.all is read once and keys are only collected here. Removal happens afterwards
            // in a single editor, so a key may be added more than once without harm.
            for ((key, value) in allEntries) {
                ZSMLogger.log("Checking mapping: $key -> $value")
                
                // Example: "identity_id_storage_abc" whose value is userId gives storage UUID
                // "abc". A UUID can be collected again by the lookup below, and a second removal
                // from the list just logs "not found".
                if (key.startsWith("identity_id_storage_") && value == userId) {
                    // This is a storage UUID mapping for our user
                    // Extract the actual storage UUID from the key (remove the "identity_id_storage_" prefix)
                    val storageUuid = key.substring("identity_id_storage_".length)
                    storageUuidsToRemove.add(storageUuid)
                    mappingsToRemove.add(key)
                    ZSMLogger.log("Found storage UUID mapping to remove: $key -> $value (storage UUID: $storageUuid)")
                }
                // Check if the key format is identity_id_{userId} directly, or maps to the consumer ID
                if (key == "identity_id_$userId" || key.startsWith("identity_id_") && value == keychainUserId && keychainUserId != null) {
                    mappingsToRemove.add(key)
                    ZSMLogger.log("Found user identity mapping to remove: $key -> $value")
                }
                // Check other variations where the user might be referenced
                if (value == userId || value == keychainUserId) {
                    if (key.startsWith("identity_id_")) {
                        mappingsToRemove.add(key)
                        ZSMLogger.log("Found reverse mapping to remove: $key -> $value")
                    }
                }
                // Check storage UUID mappings whose value resolves to our user via EnrollmentMapper
                if (key.startsWith("identity_id_storage_") && value is String) {
                    val mappedValue = value
                    // Each storage mapping's value is resolved again through EnrollmentMapper,
                    // which also catches entries that point at the user only indirectly.
                    val ownerId = EnrollmentMapper.getIdentityId(context, mappedValue)
                    if (ownerId == userId || ownerId == keychainUserId) {
                        val storageUuid = key.substring("identity_id_storage_".length)
                        storageUuidsToRemove.add(storageUuid)
                        mappingsToRemove.add(key)
                        ZSMLogger.log("Found storage UUID mapping via user lookup to remove: $key -> $value (storage UUID: $storageUuid)")
                    }
                }
            }
            
            // Remove all identity mappings for this user
            val editor = prefs.edit()
            for (key in mappingsToRemove) {
                editor.remove(key)
                ZSMLogger.log("Marked for removal: $key")
            }
            editor.apply()
            
            ZSMLogger.log("Applied ${mappingsToRemove.size} mapping removals")
            
            // Also try to remove any enrollment data using EnrollmentMapper
            // This ensures any remaining enrollment records are removed
            EnrollmentMapper.removeEnrollment(context, userId)
            ZSMLogger.log("Removed enrollment data for user: $userId")
            
            // Remove credential ID mapping if it exists
            CredentialMapper.removeCredentialId(context, userId)
            ZSMLogger.log("Removed credential mapping for user: $userId")
            
            // Update storage UUID metadata list to reflect removed storage UUIDs
            for (storageUuid in storageUuidsToRemove) {
                updateStorageUuidList(storageUuid, removing = true)
                ZSMLogger.log("Updated metadata list - removed storage UUID: $storageUuid")
            }
            
            // Also remove any storage UUID mappings for the consumer ID
            if (keychainUserId != null && !storageUuidsToRemove.contains(keychainUserId)) {
                IdentityMapper.removeIdentityId(context, "storage_$keychainUserId")
                updateStorageUuidList(keychainUserId, removing = true)
                ZSMLogger.log("Removed additional storage UUID mapping for consumer ID: $keychainUserId")
            }
            
            try {
                val storage = KeystoreSecretStorage(context)
                // The installationID key is not scoped to userId, so unenrolling any one user
                // deletes it for the whole device. This sits in its own try so a keystore failure
                // does not stop cleanup from finishing.
                storage.deleteKey("installationID")
                ZSMLogger.log("Deleted installationID for clean re-enrollment", level = LogLevel.INFO)
            } catch (e: Exception) {
                ZSMLogger.log("Warning: Could not delete installationID: ${e.message}", level = LogLevel.WARN)
            }
            
            ZSMLogger.log("Cleanup completed for user: $userId")
            
        } catch (e: Exception) {
            ZSMLogger.log("Warning: Error cleaning up user data for $userId: ${e.message}", level = LogLevel.WARN)
            e.printStackTrace()
            // Don't throw - this should not block unenrollment
        }
    }
    
    /**
     * Update the storage UUID metadata list
     */
    private fun updateStorageUuidList(storageUuid: String, removing: Boolean = false) {
        try {
            val metadataPrefs = context.getSharedPreferences("umfa_metadata", Context.MODE_PRIVATE)
            // The list is stored as one comma-joined string. Example: "a,b,c" with "b" removed is
            // saved as "a,c". An empty string is handled apart, because "".split(",") would yield
            // [""].
            val existingUuidsString = metadataPrefs.getString("storage_uuid_list", "") ?: ""
            val existingUuids = if (existingUuidsString.isNotEmpty()) {
                existingUuidsString.split(",").toMutableList()
            } else {
                mutableListOf()
            }
            
            if (removing) {
                // Remove the UUID if it exists
                if (existingUuids.remove(storageUuid)) {
                    ZSMLogger.log("Removed $storageUuid from storage UUID list")
                } else {
                    ZSMLogger.log("Storage UUID $storageUuid was not found in the list")
                }
            } else {
                // Add the UUID if it doesn't already exist
                if (!existingUuids.contains(storageUuid)) {
                    existingUuids.add(storageUuid)
                    ZSMLogger.log("Added $storageUuid to storage UUID list")
                }
            }
            
            // Save the updated list
            metadataPrefs.edit()
                .putString("storage_uuid_list", existingUuids.joinToString(","))
                .apply()
            
            ZSMLogger.log("Updated storage UUID list: ${existingUuids.joinToString(",")}")
            
        } catch (e: Exception) {
            ZSMLogger.log("Error updating storage UUID list: ${e.message}")
        }
    }
    
    /**
     * Java-friendly unenroll method
     */
    fun unenroll(userId: String, callback: ZSMBooleanCallback) {
        unenroll(transformUserIdentifier(userId)) { result: Boolean?, metadata, error: ZSMError? ->
            if (result == true) {
                callback.onSuccess(true, metadata)
            } else {
                callback.onFailure(error ?: ZSMError("Unenrollment check failed"))
            }
        }
    }
}
