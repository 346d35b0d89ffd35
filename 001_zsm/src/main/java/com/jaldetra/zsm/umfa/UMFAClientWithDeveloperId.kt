package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import com.jaldetra.zsm.fido2.MPCNetworkClient
import org.json.JSONObject

/**
 * UMFA Client - Provides methods for passkey enrollment, authentication, and MPC credential management.
 *
 * This client pairs MPC credentials with passkeys for enhanced security.
 */
class UMFAClient(
    context: Context,
    developerId: String,
    config: UMFAConfiguration,
    passkeyProvider: PasskeyProvider?,
    mpcNetworkClient: MPCNetworkClient = DefaultMPCNetworkClient()
) : ZSMClientBase() {

    companion object {
        /**
         * Check if there are any credentials available on this device.
         *
         * @param context Android context
         * @return true if credentials are available, false otherwise
         */
        fun isEnrollmentLikely(context: Context): Boolean {
            // Uses the application context so a short-lived Activity passed in is not held by the
            // manager.
            val manager = CredentialManager(context.applicationContext)
            return manager.checkEnrollment()
        }

    }

    /**
     * Uses the application context so the client does not keep the caller's Activity alive.
     */
    private val credentialManager = CredentialManager(context.applicationContext)
    private val relyingParty: RelyingParty
    private val passkeyProvider: PasskeyProvider?
    private val mpcNetworkClient: MPCNetworkClient

    init {
        this.mpcNetworkClient = mpcNetworkClient
        this.passkeyProvider = passkeyProvider
        this.relyingParty = RelyingParty(developerId, config, context)
    }

    /**
     * Check if a user has any MPC or passkey credentials (iOS-compatible stub).
     * Android doesn't have separate credential metadata, so this returns false.
     * Use checkServerSideEnrollment() for actual enrollment status.
     * 
     * @param completion Callback with result (always false on Android)
     */
    fun checkMPCEnrollment(completion: (Boolean) -> Unit) {
        // Android doesn't track credential metadata the same way iOS does
        // Return false to indicate unable to check locally
        // Customers should use checkServerSideEnrollment() for actual status
        ZSMLogger.log("checkMPCEnrollment called - returning false (Android doesn't track locally)", level = LogLevel.DEBUG)
        // Always false, whatever credentials exist.
        completion(false)
    }
    
    /**
     * Get enrollment state from local storage (mirrors iOS API).
     * Returns a snapshot of cached enrollment state.
     * Limited on Android - use checkServerSideEnrollment() for actual status.
     * 
     * @param userId Optional user ID to check (uses current user if not provided)
     * @return Enrollment state snapshot
     */
    fun getEnrollmentState(userId: String? = null): EnrollmentState {
        // Every path returns an empty list. targetUserId is only used for the log line.
        val targetUserId = userId ?: config.userID ?: return EnrollmentState(emptyList())
        ZSMLogger.log("getEnrollmentState called for user: $targetUserId", level = LogLevel.DEBUG)
        // Android doesn't track this locally - return empty state
        // Customers should use checkServerSideEnrollment() for actual status
        return EnrollmentState(emptyList())
    }
    
    /**
     * Get credentials enrolled locally for the current user.
     * 
     * @return List of enrolled credentials (empty on Android)
     */
    fun getEnrolledCredentials(): List<EnrolledCredential> {
        // Always empty, because getEnrollmentState returns no credentials.
        return getEnrollmentState().enrolledCredentials
    }
    
    /**
     * Clear local enrollment metadata for the current user.
     * Does NOT delete actual credentials - only removes local metadata tracking.
     */
    fun clearEnrollment() {
        // Nothing is removed on either branch; the method only logs.
        val userId = config.userID
        if (userId == null) {
            ZSMLogger.log("clearEnrollment: No user ID to clear", level = LogLevel.WARNING)
            return
        }
        ZSMLogger.log("clearEnrollment: Clearing local enrollment metadata for user: $userId", level = LogLevel.INFO)
        // No-op on Android - customers should delete credentials from their backend
    }
    
    /**
     * Returns the value that onIdentityChecked writes into config, or null before that has
     * happened.
     */
    fun getMPCUserIdentifier(): String? {
        // Return identity_id for MPC operations (must match signing form)
        // The config.identityId should be set during enrollment
        return config.identityId
    }

    fun createPasskeyCredential(randomChallenge: String, nsUsername: String, userId: ByteArray, completion: (PasskeyRegistrationResponse?, ZSMError?) -> Unit) {
        passkeyProvider?.createPasskeyCredential(randomChallenge, nsUsername, userId, completion)
    }

    /**
     * Check if a user identity exists on the server.
     * 
     * @param userId The user identifier to check
     * @param callback Callback with identity check result (contains identityId if exists)
     */
    fun checkServerSideIdentity(userId: String, callback: ZSMJSONCallback) {
        relyingParty.checkServerSideIdentity(userId, callback)
    }

    /**
     * Check if user has enrolled credentials on this device.
     *
     * @return true if enrollment data exists, false otherwise
     */
    fun checkEnrollment(): Boolean {
        return credentialManager.checkEnrollment()
    }

    /**
     * Create passkey with provided RCR.
     * 
     * @param rcr The registration challenge response
     * @param completion Callback with result
     */
    fun createPasskeyWithChallenge(rcr: JSONObject, completion: (JSONObject?, ZSMError?) -> Unit) {
        // When passkeyProvider is null, the elvis reports an error through completion instead of
        // staying silent.
        passkeyProvider?.createPasskeyWithChallenge(rcr, completion)
            ?: completion(null, ZSMError("No passkey provider available"))
    }

    /**
     * Authenticate passkey with provided RCR.
     * 
     * @param rcr The authentication challenge response
     * @param completion Callback with assertion credential
     */
    fun authenticatePasskeyWithChallenge(rcr: JSONObject, completion: (JSONObject?, ZSMError?) -> Unit) {
        // When passkeyProvider is null, the elvis reports an error through completion instead of
        // staying silent.
        passkeyProvider?.authenticatePasskeyWithChallenge(rcr, completion)
            ?: completion(null, ZSMError("No passkey provider available"))
    }

    fun createCredential(userInfo: UserEnrollmentInfo, context: Context, callback: ZSMJSONCallback) {
        mpcService.createCredential(userInfo, context, callback)
    }

    fun getCredential(context: Context, callback: ZSMJSONCallback) {
        mpcService.getCredential(this.getMPCUserIdentifier().toString(), context, callback)
    }

    fun declineCredential(userInfo: UserEnrollmentInfo, context: Context, callback: ZSMJSONCallback) {
        mpcService.declineCredential(userInfo, context, callback, this.getMPCUserIdentifier().toString())
    }

    fun addMpcWithRemotePasskey(userInfo: UserEnrollmentInfo, context: Context, callback: ZSMJSONCallback) {
        mpcService.addMpcWithRemotePasskey(userInfo, context, callback)
    }

    /**
     * Get or create a FIDO2Client instance for the given user.
     * This is used internally by UMFA-specific operations that need direct access to FIDO2Client.
     */
    fun getClient(userId: String): FIDO2Client {
        // The client is cached per userId and rebuilt only when the requested userId differs from
        // the cached one. serverURL!! and passkeyProvider!! throw when either is null.
        if (userId != fidoClient?.userId) {
            fidoClient = FIDO2Client(
                context,
                userId,
                developerId,
                serverURL!!,
                passkeyProvider!!,
                mpcNetworkClient
            )
        }
        
        // Non-null here, because it was either already cached for this userId or just assigned.
        return fidoClient!!
    }

    /**
     * Runs the cross-device enrollment chain: identity lookup result, passkey assertion against
     * the bootstrap RCR, authentication finish, MPC create start, one MPC round, MPC create end,
     * local storage, then either a deferred return or server registration finish. Every failure
     * path calls completion with an error and returns, so later steps never run on partial data.
     */
    private fun onIdentityChecked(
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit,
        umfa: UMFAClient,
        serverDetails: RelyingParty.ServerCredentialState?,
        userId: String,
        identityResponse: JSONObject?,
        identityError: ZSMError?
    ) {
        if (identityError != null || identityResponse == null) {
            ZSMLogger.log("[Enrollment] Failed to fetch identity_id: ${identityError?.message}", level = LogLevel.ERROR)
            completion(null, null, identityError ?: ZSMError("Failed to fetch identity_id"))
            return
        }

        val identityId = identityResponse.optString("identity_id", "")
        // optString falls back to "", so a missing identity_id key and an empty value both end
        // here. Past this check config.identityId is overwritten, and it stays set even if a later
        // step fails, so getMPCUserIdentifier returns it from then on.
        if (identityId.isEmpty()) {
            ZSMLogger.log("[Enrollment] No identity_id returned from checkServerSideIdentity")
            completion(null, null, ZSMError("No identity_id found for user"))
            return
        }

        // Set the identity ID for cross-device migration
        config.identityId = identityId
        ZSMLogger.log("[Enrollment] ✓ Identity ID set for cross-device migration: $identityId", level = LogLevel.INFO)

        // Authenticate with passkey first
        val bootstrapRcr = serverDetails?.bootstrapRcr
        // A null serverDetails is handled the same as a missing bootstrapRcr.
        if (bootstrapRcr == null) {
            completion(null, null, ZSMError("No bootstrap RCR available for passkey authentication"))
            return
        }
        val publicKey = bootstrapRcr.optJSONObject("publicKey")
        if (publicKey != null) {
            val allowCredentials = publicKey.optJSONArray("allowCredentials")
            if (allowCredentials != null && allowCredentials.length() > 0) {
                // Only the first allowCredentials entry is used. Its id becomes the passkey
                // credential ID that is stored and written to enrollment metadata later, and it
                // may be "" if the entry has no id.
                val firstCredential = allowCredentials.getJSONObject(0)
                val credentialId = firstCredential.optString("id", "")
                
                ZSMLogger.log("[Enrollment] Authenticating with passkey credential: $credentialId")

                // The inner publicKey object is passed as the challenge, not the whole bootstrap
                // RCR. When passkeyProvider is null, the trailing elvis reports "Passkey provider
                // not available" instead.
                passkeyProvider?.authenticatePasskeyWithChallenge(publicKey) { assertion, authError ->
                    if (authError != null || assertion == null) {
                        ZSMLogger.log("[Enrollment] Passkey authentication failed: ${authError?.message}", level = LogLevel.ERROR)
                        completion(null, null, ZSMError(authError?.message ?: "Passkey authentication failed"))
                        return@authenticatePasskeyWithChallenge
                    }

                    ZSMLogger.log("[Enrollment] ✓ Passkey authenticated successfully", level = LogLevel.INFO)
                    
                    // Send assertion to authentication finish endpoint
                    relyingParty.pkpAuthenticationFinish(userId, assertion) { finishResponse, finishError ->
                        if (finishError != null || finishResponse == null) {
                            ZSMLogger.log("[Enrollment] Passkey auth finish failed: ${finishError?.message}", level = LogLevel.ERROR)
                            completion(null, null, finishError ?: ZSMError("Passkey auth finish failed"))
                            return@pkpAuthenticationFinish
                        }
                        
                        // Extract publicKey and pairing_token from CCR
                        val ccr = finishResponse.optJSONObject("ccr")
                        val mpcPublicKey = ccr?.optJSONObject("publicKey")
                        // The pairing token comes from the top-level "token" field, while the MPC
                        // public key comes from ccr.publicKey. A missing token reads as "" and is
                        // rejected below.
                        val pairingTokenString = finishResponse.optString("token", "")
                        
                        if (mpcPublicKey == null) {
                            ZSMLogger.log("[Enrollment] No publicKey in auth finish response (ccr.publicKey)")
                            completion(null, null, ZSMError("No publicKey in auth finish response"))
                            return@pkpAuthenticationFinish
                        }
                        
                        if (pairingTokenString.isEmpty()) {
                            ZSMLogger.log("[Enrollment] No pairing token in auth finish response")
                            completion(null, null, ZSMError("No pairing token in auth finish response"))
                            return@pkpAuthenticationFinish
                        }
                        
                        ZSMLogger.log("[Enrollment] Got publicKey and pairing_token from auth finish")
                        ZSMLogger.log("[Enrollment] pairingTokenString length: ${pairingTokenString.length}")
                        
                        // Now call webauthnCreateStart with the public key and pairing token
                        val client = umfa.getClient(userId)
                        // getClient may build a new FIDO2Client here. It throws if serverURL or
                        // passkeyProvider is null.
                        client.webauthnCreateStart(mpcPublicKey, pairingTokenString, null) { createStartResult, createStartError ->
                            if (createStartError != null || createStartResult == null) {
                                completion(null, null, createStartError ?: ZSMError("MPC creation start failed"))
                                return@webauthnCreateStart
                            }

                            // Ensure MPC request bytes contain valid UTF-8 JSON before parsing
                            val mpcRequestJson: JSONObject = try {
                                // A null mpcRequest becomes an empty array. JSONObject("") throws,
                                // so that case is reported as a parse failure rather than passed
                                // on.
                                val mpcRequestBytes = createStartResult.mpcRequest ?: ByteArray(0)
                                JSONObject(String(mpcRequestBytes, Charsets.UTF_8))
                            } catch (e: Exception) {
                                ZSMLogger.log("[Enrollment] Failed to parse MPC request: ${e.message}", level = LogLevel.ERROR)
                                completion(null, null, ZSMError("Failed to parse MPC request"))
                                return@webauthnCreateStart
                            }

                            // Perform MPC round
                            umfa.mpcNetworkClient.performMPCRound(mpcRequestJson) { mpcResponse, mpcError ->
                                if (mpcError != null || mpcResponse == null) {
                                    completion(null, null, mpcError ?: ZSMError("MPC server request failed"))
                                    return@performMPCRound
                                }

                                // Ensure byte-arrays are present for the API call
                                val safeClientState = createStartResult.clientState ?: ByteArray(0)
                                // Null pieces from the start step are sent as empty arrays, so
                                // webauthnCreateEnd always receives non-null bytes.
                                val safeDoubleKey = createStartResult.doubleEncryptionKey ?: ByteArray(0)
                                val safeCreationOptions = createStartResult.creationOptions ?: ByteArray(0)

                                // Call webauthnCreateEnd to get final credential
                                client.webauthnCreateEnd(
                                    safeClientState,
                                    safeDoubleKey,
                                    mpcResponse,
                                    safeCreationOptions
                                ) { finalCredential, metadata, finalError ->
                                    if (finalError != null || finalCredential == null) {
                                        completion(null, null, finalError ?: ZSMError("MPC creation end failed"))
                                        return@webauthnCreateEnd
                                    }

                                    // Extract credential info for registration finish
                                    val newMpcId = finalCredential.optString("rawId", finalCredential.optString("id", ""))
                                    // Prefers rawId over id for the MPC credential. Either ID may
                                    // be empty, and each one is stored below only when it is
                                    // non-empty.
                                    val newPasskeyCredId = credentialId

                                    // Store credentials locally for server-side cross-device migration
                                    if (newMpcId.isNotEmpty()) {
                                        // Local storage happens before the deferred or automatic
                                        // branch. Credentials are therefore recorded even if
                                        // pkpRegistrationFinish fails afterwards.
                                        umfa.credentialManager.storeCredential(
                                            userId = userId,
                                            credentialId = newMpcId,
                                            type = CredentialManager.CredentialType.MPC
                                        )
                                        ZSMLogger.log("[Enrollment] ✓ MPC credential stored: $newMpcId", level = LogLevel.INFO)
                                    }
                                    if (newPasskeyCredId.isNotEmpty()) {
                                        umfa.credentialManager.storeCredential(
                                            userId = userId,
                                            credentialId = newPasskeyCredId,
                                            type = CredentialManager.CredentialType.PASSKEY
                                        )
                                        ZSMLogger.log("[Enrollment] ✓ Passkey credential stored: $newPasskeyCredId", level = LogLevel.INFO)
                                    }

                                    // Check if customer wants to defer finish call to their own server
                                    if (umfa.config.deferRegistrationFinish) {
                                        ZSMLogger.log("[Enrollment] Registration finish deferred to customer's server (deferRegistrationFinish=true)")
                                        
                                        // Update enrollment metadata for customer's server
                                        EnrollmentMapper.updateEnrollment(umfa.context, userId) { enrollment ->
                                            enrollment.copy(
                                                mpcCredentialId = newMpcId.ifEmpty { enrollment.mpcCredentialId },
                                                passkeyCredentialId = newPasskeyCredId.ifEmpty { enrollment.passkeyCredentialId },
                                                credentialState = if (newMpcId.isNotEmpty() && newPasskeyCredId.isNotEmpty()) {
                                                    // BOTH when both IDs are non-empty, MPC_ONLY or
                                                    // PASSKEY_ONLY when only one is, otherwise the
                                                    // previous state is kept. Empty IDs never overwrite
                                                    // stored ones.
                                                    CredentialManager.CredentialState.BOTH
                                                } else if (newMpcId.isNotEmpty()) {
                                                    CredentialManager.CredentialState.MPC_ONLY
                                                } else if (newPasskeyCredId.isNotEmpty()) {
                                                    CredentialManager.CredentialState.PASSKEY_ONLY
                                                } else {
                                                    enrollment.credentialState
                                                }
                                            )
                                        }
                                        
                                        ZSMLogger.log("[Enrollment] ✓ Cross-device migration complete (finish deferred)", level = LogLevel.INFO)
                                        
                                        // Return credential data without calling finish
                                        val convertedMetadata = metadata?.mapValues { it.value.toString() }
                                        // Metadata values are stringified so both success paths
                                        // return the same map shape. A null metadata stays null.
                                        completion(finalCredential, convertedMetadata, null)
                                        return@webauthnCreateEnd
                                    }

                                    // Call registration finish on server
                                    umfa.relyingParty.pkpRegistrationFinish(
                                        userId = userId,
                                        registrationFinishJson = finalCredential,
                                        completion = { finishResponse, registrationError ->
                                            if (registrationError != null) {
                                                // Only registrationError is checked, so a null
                                                // finishResponse without an error still counts as
                                                // success.
                                                ZSMLogger.log("[Enrollment] Registration finish failed: ${registrationError.message}", level = LogLevel.ERROR)
                                                completion(null, null, ZSMError("Failed to complete server-side registration: ${registrationError.message}"))
                                                return@pkpRegistrationFinish
                                            }

                                            ZSMLogger.log("[Enrollment] ✓ Cross-device migration complete (automatic)", level = LogLevel.INFO)
                                            
                                            // Update enrollment metadata for customer's server
                                            EnrollmentMapper.updateEnrollment(umfa.context, userId) { enrollment ->
                                                enrollment.copy(
                                                    mpcCredentialId = newMpcId.ifEmpty { enrollment.mpcCredentialId },
                                                    passkeyCredentialId = newPasskeyCredId.ifEmpty { enrollment.passkeyCredentialId },
                                                    credentialState = CredentialManager.CredentialState.BOTH
                                                )
                                            }
                                            
                                            val convertedMetadata = metadata?.mapValues { it.value.toString() }
                                            completion(finalCredential, convertedMetadata, null)
                                        }
                                    )
                                }
                            }
                        }
                    }
                } ?: completion(null, null, ZSMError("Passkey provider not available"))
            } else {
                // Reached when allowCredentials is absent or empty, since no credential ID is then
                // available to authenticate with.
                completion(null, null, ZSMError("No allowCredentials in bootstrap RCR"))
            }
        } else {
            // Reached when the bootstrap RCR has no publicKey object at all.
            completion(null, null, ZSMError("No publicKey in bootstrap RCR"))
        }
    }

    /**
     * Handles the PasskeysPlus enrollment result: converts the metadata values to strings
     * and adds the identity ID when it is known and not already present.
     */
    private fun onPkpEnrollmentComplete(
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit,
        zsmCredential: JSONObject?,
        zsmMetadata: Map<String, Any>?,
        pkpError: ZSMError?
    ) {
        if (pkpError != null) {
            ZSMLogger.log("[PKP] PasskeysPlus enrollment failed: ${pkpError.message}", level = LogLevel.ERROR)
            completion(null, null, pkpError)
            return
        }

        ZSMLogger.log("[PKP] PasskeysPlus enrollment successful")
        ZSMLogger.log("[PKP] zsmMetadata keys before conversion: ${zsmMetadata?.keys}")

        // Null metadata becomes an empty map, so identity_id can still be added. Every value is
        // converted with toString().
        val stringMetadata = zsmMetadata?.mapValues { it.value.toString() }?.toMutableMap() ?: mutableMapOf()
        ZSMLogger.log("[PKP] stringMetadata keys after conversion: ${stringMetadata.keys}")

        val identityId = relyingParty.identityID
        // An identity_id already present in the metadata wins. relyingParty.identityID is added
        // only when it is non-empty.
        if (!identityId.isNullOrEmpty() && !stringMetadata.containsKey("identity_id")) {
            stringMetadata["identity_id"] = identityId
            ZSMLogger.log("[PKP] Added identity_id to metadata: $identityId")
        }

        if (stringMetadata.containsKey("passkey_credential")) {
            val pkCred = stringMetadata["passkey_credential"]
            // Only the first 100 characters are logged.
            ZSMLogger.log("[PKP] passkey_credential in stringMetadata (first 100 chars): ${pkCred?.take(100)}")
        } else {
            ZSMLogger.log("[PKP] WARNING: passkey_credential NOT in stringMetadata!")
        }

        // zsmCredential is forwarded as received and may be null even though there is no error.
        completion(zsmCredential, stringMetadata, null)
    }

    /**
     * Sign transaction data using MPC credential.
     *
     * @param userId The user identifier
     * @param message The data to sign (ByteArray, NOT hex-encoded string for compatibility)
     * @param callback Callback with {signature: JSONObject, header: JSONObject}
     */
    fun signTransaction(userId: String, message: ByteArray, callback: ZSMJSONCallback) {
        // Reuses the cached client when userId matches the last one; otherwise the cached client
        // is replaced.
        val client = getClient(userId)
        // String(message) decodes with the default charset (UTF-8 on Android) only for this log
        // line. The raw bytes are what get signed.
        ZSMLogger.log("[MPC] Signing message: ${String(message)}", level = LogLevel.INFO)

        client.webauthnSignStart(null, message) { signStartResult, signStartError ->
            if (signStartError != null || signStartResult == null) {
                callback.onComplete(null, null, signStartError ?: ZSMError("Failed to start signing"))
                return@webauthnSignStart
            }

            ZSMLogger.log("[MPC] Got MPC signing request")

            // Parse MPC request
            val mpcRequestJson: JSONObject
            try {
                // A request that is not valid UTF-8 JSON is reported as "Failed to parse MPC
                // request" instead of throwing out of the callback.
                mpcRequestJson = JSONObject(String(signStartResult.mpcRequest, Charsets.UTF_8))
            } catch (e: Exception) {
                callback.onComplete(null, null, ZSMError("Failed to parse MPC request"))
                return@webauthnSignStart
            }

            // Perform MPC round
            mpcNetworkClient.performMPCRound(mpcRequestJson) { mpcResponse, mpcError ->
                if (mpcError != null || mpcResponse == null) {
                    callback.onComplete(null, null, mpcError ?: ZSMError("MPC signing failed"))
                    return@performMPCRound
                }

                // Complete signing with instance method
                completeSignTransaction(
                    userId, signStartResult,
                    mpcResponse,
                    callback
                )
            }
        }
    }

    /**
     * Internal method to complete transaction signing after MPC server round.
     */
    private fun completeSignTransaction(
        userId: String,
        signStartResult: GPCResult,
        mpcResponse: JSONObject,
        callback: ZSMJSONCallback
    ) {
        // Looked up again by userId. It is the same instance as in signTransaction only if no call
        // for another userId replaced the cached client in between.
        val client = getClient(userId)

        // Missing aux data or crypt key are sent as empty arrays.
        val auxBytes: ByteArray = signStartResult.getAuxData() ?: ByteArray(0)
        val cryptKeyBytes: ByteArray = signStartResult.cryptKeyArray ?: ByteArray(0)

        client.webauthnSignEnd(
            signStartResult.clientState,
            cryptKeyBytes,
            mpcResponse,
            auxBytes
        ) { signResult, _, error ->
            if (error != null || signResult == null) {
                callback.onComplete(null, null, error ?: ZSMError("Signing failed"))
                return@webauthnSignEnd
            }

            // UMFA currently returns signature and header
            val result = JSONObject().apply {
                // Missing auth_final or auth_header become empty objects, so the result always
                // contains both keys.
                put("signature", signResult.optJSONObject("auth_final") ?: JSONObject())
                put("header", signResult.optJSONObject("auth_header") ?: JSONObject())
            }

            callback.onComplete(result, null, null)
        }

    }

    // ========================================================================================
    // MARK: - Passkey Migration Methods (iOS Parity - Callback Style)
    // ========================================================================================

    /**
     * Check migration status - analyzes passkey vs MPC credentials for a user.
     * iOS Delegation: UMFAClient.checkMigrationStatus(userId:completion:)
     *
     * Migration Scenarios:
     * 1. No Passkey, No MPC → Generate both (migration needed)
     * 2. No Passkey, Has MPC → Generate passkey only  
     * 3. Has Passkey, No MPC → Generate MPC only
     * 4. Has Passkey, Has MPC → No migration needed
     */
    fun checkMigrationStatus(userId: String, completion: (PasskeyMigrationStatus?, ZSMError?) -> Unit) {
        PasskeyMigrationManager.checkMigrationStatus(context, userId) { status, error ->
            if (error != null || status == null) {
                completion(null, error ?: ZSMError("Migration status check failed"))
                return@checkMigrationStatus
            }
            
            if (status.needsMigration) {
                // Complete current flow by proceeding with migration
                com.jaldetra.zsm.umfa.proceedWithMigration(context, this@UMFAClient, userId, status, completion)
            } else {
                // No migration needed, return status
                completion(status, null)
            }
        }
    }

    /**
     * Migrate passkey to MPC - creates MPC credential using passkey authentication.
     * iOS Delegation: UMFAClient.migratePasskeyToMPC(userId:completion:)
     */
    fun migratePasskeyToMPC(userId: String, completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit) {
        // Any null result is reported as the generic "Migration failed", so no underlying error
        // detail reaches the caller. String metadata values are widened to Any.
        com.jaldetra.zsm.umfa.migratePasskeyToMPC(context, this, userId) { result, metadata ->
            if (result != null) {
                // Convert Map<String, String> to Map<String, Any>
                val convertedMetadata = metadata?.mapValues { it.value as Any }
                completion(result, convertedMetadata, null)
            } else {
                completion(null, null, ZSMError("Migration failed"))
            }
        }
    }

    /**
     * Add passkey to MPC - creates passkey credential using existing MPC credential.
     * iOS Delegation: UMFAClient.addPasskeyToMPC(userId:mpcCredentialId:completion:)
     */
    fun addPasskeyToMPC(userId: String, mpcCredentialId: String, completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit) {
        com.jaldetra.zsm.umfa.addPasskeyToMPC(context, this, userId, mpcCredentialId) { result, metadata ->
            if (result != null) {
                // Convert Map<String, String> to Map<String, Any>
                val convertedMetadata = metadata?.mapValues { it.value as Any }
                completion(result, convertedMetadata, null)
            } else {
                completion(null, null, ZSMError("Add passkey failed"))
            }
        }
    }

    /**
     * Add passkey to MPC with remote passkey - passkey already exists on server, just set up identity linkage.
     * iOS Delegation: UMFAClient.addPasskeyToMPCWithRemotePasskey(userId:mpcCredentialId:completion:)
     */
    fun addPasskeyToMPCWithRemotePasskey(userId: String, mpcCredentialId: String, completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit) {
        // With a non-null result, metadata and error are passed through unchanged. A null result
        // replaces any error with "Remote passkey setup failed".
        com.jaldetra.zsm.umfa.addPasskeyToMPCWithRemotePasskey(context, this, userId, mpcCredentialId) { result, metadata, error ->
            if (result != null) {
                // Return the authenticator data with credential information
                // metadata, error are already in correct format from internal function
                completion(result, metadata, error)
            } else {
                completion(null, null, ZSMError("Remote passkey setup failed"))
            }
        }
    }

    /**
     * Create both passkey and MPC credentials in one flow.
     * iOS Delegation: UMFAClient.createBoth(userId:completion:)
     */
    fun createBoth(userId: String, completion: (JSONObject?, JSONObject?, ZSMError?) -> Unit) {
        // An error takes precedence, and any partial passkey or MPC result is dropped.
        com.jaldetra.zsm.umfa.createBoth(context, this, userId) { passkeyResult, mpcResult, error ->
            if (error != null) {
                completion(null, null, error)
            } else {
                completion(passkeyResult, mpcResult, null)
            }
        }
    }
}
