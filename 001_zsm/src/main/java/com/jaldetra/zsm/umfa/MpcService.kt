package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import org.json.JSONObject

/**
 * Manages MPC credentials.
 * 
 * Features:
 * - MPC credential creation with a 2-step WebAuthn flow (registration start → WebAuthn create → finish)
 * - MPC credential storage and retrieval via [CredentialManager]
 * - MPC authentication via authenticationStart with the stored MPC credential ID
 */
class MpcService(
    private val context: Context,
    private val relyingParty: RelyingParty,
    private val credentialManager: CredentialManager,
    private val config: ZSMConfig,
    private val clientProvider: (String) -> FIDO2Client
) {

    /**
     * credentialId mirrors the credential's "rawId" and may be empty. metadata is passed through
     * unchanged from the WebAuthn create callback.
     */
    data class MpcResult(
        val credential: JSONObject,
        val credentialId: String,
        val metadata: Map<String, Any?>?
    )
    
    /**
     * Creates an MPC credential for the user using the 2-step WebAuthn flow.
     * 
     * If linkedZsmPublicKey is provided, it is used directly instead of calling registrationStart.
     * Otherwise, calls registrationStart to get a fresh challenge and PublicKey.
     * 
     * Flow:
     * 1. If linkedZsmPublicKey provided: Use it directly
     *    Otherwise: Call registrationStart to get challenge and PublicKey
     * 2. Create WebAuthn credential using PublicKey and pairingToken (if provided), and store its ID
     * 3. Call registrationFinish to complete registration, unless deferRegistrationFinish is set
     * 
     * @param userId The user ID to create the credential for.
     * @param pairingToken Optional pairing token passed to the WebAuthn create call.
     * @param linkedZsmPublicKey Optional PublicKey from passkey finish response. If provided, skips registrationStart call.
     * @param completion Completion handler called with MpcResult or error.
     */
    fun createMpcCredential(
        userId: String,
        pairingToken: String? = null,
        linkedZsmPublicKey: JSONObject? = null,
        completion: (MpcResult?, ZSMError?) -> Unit
    ) {
        /**
         * Only an empty userId is rejected here, before any config change or network call; a blank
         * one such as " " passes.
         */
        if (userId.isEmpty()) {
            ZSMLogger.log("[MpcService] ERROR: User ID is missing", level = LogLevel.ERROR)
            completion(null, ZSMError("User ID is missing"))
            return
        }
        
        ZSMLogger.log("[MpcService] Starting MPC credential creation for user: $userId, pairingToken: ${pairingToken?.take(30) ?: "none"}, linkedZsmPublicKey: ${if (linkedZsmPublicKey != null) "present" else "absent"}")
        
        // Always use identity_id (consumer_id) for MPC operations
        val correctConsumerId = ensureCorrectConsumerIdForMPC(userId)
        /**
         * The order is stored enrollment identity_id, then config.identityId, then
         * config.consumerId. consumerId is written only when that choice differs, and the change
         * stays even if a later step fails.
         */
        if (correctConsumerId != config.consumerId) {
            ZSMLogger.log("[MpcService] Setting correct consumer_id before registration: $correctConsumerId")
            config.consumerId = correctConsumerId
        }
        
        val client = clientProvider(userId)
        
        // If we have a linked_zsm_public_key from the passkey finish response,
        // use it directly (skip registrationStart call)
        if (linkedZsmPublicKey != null) {
            ZSMLogger.log("[MpcService] Using linked ZSM publicKey from passkey finish (skipping registrationStart)")
            var identityId = relyingParty.getIdentityID()
            
            // If RelyingParty doesn't have identity ID, try to fetch it from storage
            if (identityId == null) {
                // Storage is read only when RelyingParty returns null. An empty string from
                // RelyingParty skips this lookup, and the check below then leaves consumerId as
                // chosen above.
                identityId = EnrollmentMapper.getIdentityId(context, userId)
            }
            
            // Set consumer_id to identity_id if available
            if (!identityId.isNullOrEmpty()) {
                ZSMLogger.log("[MpcService] Setting consumerId from identity_id: $identityId")
                config.consumerId = identityId
                config.identityId = identityId
            }
            performMpcRound(client, userId, linkedZsmPublicKey, pairingToken, completion)
            return
        }
        
        // No linkedZsmPublicKey, so we MUST call registrationStart to get the PublicKey
        // Check if we have an identity_id in RelyingParty or in storage
        val hasExistingIdentity = !relyingParty.getIdentityID().isNullOrBlank() ||
            !EnrollmentMapper.getIdentityId(context, userId).isNullOrBlank()
        
        /**
         * Both start variants share this handler. It captures client, userId and completion, so
         * each path calls completion exactly once.
         */
        fun handleRegistrationStartResponse(startResponse: JSONObject?, startError: ZSMError?) {
            if (startError != null || startResponse == null) {
                ZSMLogger.log("[MpcService] Registration start failed: ${startError?.message}", level = LogLevel.ERROR)
                completion(null, startError ?: ZSMError("Registration start failed"))
                return
            }
            
            // Extract and set identity_id from registration response
            // identity_id is REQUIRED for MPC to work
            val identityId = relyingParty.getIdentityID()
            // This relies on the start call having put identity_id into RelyingParty. If none is
            // there, the flow stops before any WebAuthn credential is made.
            if (identityId.isNullOrEmpty()) {
                ZSMLogger.log("[MpcService] FATAL: No identity_id returned from registration start - cannot proceed with MPC", level = LogLevel.ERROR)
                completion(null, ZSMError("MPC registration requires identity_id but server did not return one"))
                return
            }
            ZSMLogger.log("[MpcService] Setting consumerId from identity_id: $identityId")
            // Both fields are set before performMpcRound, so the create and finish calls run under
            // the new identity.
            config.consumerId = identityId
            config.identityId = identityId
            
            // Extract PublicKey from the registration start response
            val ccr = startResponse.optJSONObject("ccr")
            // Registration options sit under "ccr". Authentication options sit under "rcr"
            // instead.
            val publicKey = ccr?.optJSONObject("publicKey")
            
            if (publicKey == null) {
                ZSMLogger.log("[MpcService] No publicKey found in registration start response")
                completion(null, ZSMError("Registration start did not return a Public Key"))
                return
            }
            
            // Now use this PublicKey to create the WebAuthn credential
            performMpcRound(client, userId, publicKey, pairingToken, completion)
        }
        
        // Choose the appropriate API based on whether we have an existing identity
        // - First-time enrollment (no identity_id): use createIdentityThenRegistrationStart
        // - Existing identity: use registrationStart directly
        if (hasExistingIdentity) {
            ZSMLogger.log("[MpcService] Using registrationStart (identity exists)")
            // No second argument is passed to registrationStart. The same applies to
            // createIdentityThenRegistrationStart below.
            relyingParty.registrationStart(userId, null) { startResponse, startError ->
                handleRegistrationStartResponse(startResponse, startError)
            }
        } else {
            ZSMLogger.log("[MpcService] Using createIdentityThenRegistrationStart (new user)")
            relyingParty.createIdentityThenRegistrationStart(userId, null) { startResponse, startError ->
                handleRegistrationStartResponse(startResponse, startError)
            }
        }
    }
    
    /**
     * Performs the WebAuthn create round given a PublicKey.
     */
    private fun performMpcRound(
        client: FIDO2Client,
        userId: String,
        publicKey: JSONObject,
        pairingToken: String?,
        completion: (MpcResult?, ZSMError?) -> Unit
    ) {
        // Create the MPC credential with the provided public key and optional pairing token
        client.webauthnCreate(null, null, publicKey, pairingToken) { mpcResult, mpcMetadata, mpcError ->
            if (mpcError != null || mpcResult == null) {
                ZSMLogger.log("[MpcService] MPC credential creation failed: ${mpcError?.message}", level = LogLevel.ERROR)
                completion(null, mpcError ?: ZSMError("MPC credential creation failed"))
                return@webauthnCreate
            }
            
            // The create callback's result is untyped, and only a JSONObject is accepted as the
            // credential.
            if (mpcResult !is JSONObject) {
                ZSMLogger.log("[MpcService] Invalid MPC result type: ${mpcResult.javaClass}")
                completion(null, ZSMError("Invalid MPC credential format"))
                return@webauthnCreate
            }
            
            // optString returns "" when "rawId" is absent, so credentialId can be empty.
            val credentialId = mpcResult.optString("rawId")
            
            // With an empty ID nothing is stored, but the flow still continues and can report
            // success with an empty credentialId. A stored ID is not removed if registrationFinish
            // later fails.
            if (credentialId.isNotEmpty()) {
                relyingParty.setCredentialID(credentialId)
                credentialManager.storeCredential(userId, credentialId, CredentialManager.CredentialType.MPC)
                ZSMLogger.log("[MpcService] ✓ MPC credential created and stored: $credentialId", level = LogLevel.INFO)
            } else {
                ZSMLogger.log("[MpcService] WARNING: No credential ID in MPC result")
            }
            
            // Check if registration finish should be deferred to the customer's server
            // When true: Customer's server handles registrationFinish
            if (config.deferRegistrationFinish) {
                // In this branch config.identityId is not refreshed from RelyingParty after the
                // create. It keeps whatever was set before the round.
                ZSMLogger.log("[MpcService] Registration finish deferred to customer's server (deferRegistrationFinish=true)")
                ZSMLogger.log("[MpcService] ✓ MPC credential creation completed (finish deferred)", level = LogLevel.INFO)
                completion(MpcResult(mpcResult, credentialId, mpcMetadata), null)
                return@webauthnCreate
            }
            
            // When false: SDK calls registrationFinish automatically
            relyingParty.registrationFinish(userId, mpcResult) { finishResult, finishError ->
                if (finishError != null || finishResult == null) {
                    ZSMLogger.log("[MpcService] Registration finish failed: ${finishError?.message}", level = LogLevel.ERROR)
                    completion(null, finishError ?: ZSMError("Failed to complete registration"))
                    return@registrationFinish
                }
                
                // Propagate identity_id from RelyingParty to main ZSMConfig
                val enrollmentIdentityId = relyingParty.getIdentityID()
                // An identity_id is only copied when present, so an empty value never overwrites
                // config.identityId.
                if (!enrollmentIdentityId.isNullOrEmpty()) {
                    config.identityId = enrollmentIdentityId
                    ZSMLogger.log("[MpcService] Identity ID propagated to config: $enrollmentIdentityId")
                }
                
                ZSMLogger.log("[MpcService] ✓ MPC credential creation completed successfully", level = LogLevel.INFO)
                completion(MpcResult(mpcResult, credentialId, mpcMetadata), null)
            }
        }
    }
    
    /**
     * Authenticates with MPC credential.
     * 
     * @param userId The user ID to authenticate.
     * @param requiresBiometrics Whether biometrics are required for this authentication.
     * @param completion Completion handler called with authentication result or error.
     */
    fun authenticateWithMpc(
        userId: String,
        requiresBiometrics: Boolean,
        completion: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[MpcService] Authenticating with MPC for user: $userId")
        
        // Ensure consumer_id matches the one used during MPC creation
        val correctConsumerId = ensureCorrectConsumerIdForMPC(userId)
        if (correctConsumerId != config.consumerId) {
            ZSMLogger.log("[MpcService] Correcting consumer_id before authentication: $correctConsumerId")
            config.consumerId = correctConsumerId
            config.identityId = correctConsumerId
        }
        
        // Check if MPC credential exists
        val hasMpc = credentialManager.hasCredential(userId, CredentialManager.CredentialType.MPC)
        // Presence and value are read separately. hasMpc can be true while the stored ID is blank,
        // which sends the flow to the RelyingParty fallback below.
        val mpcCredentialId = credentialManager.getCredential(userId, CredentialManager.CredentialType.MPC)
        ZSMLogger.log("[MpcService] MPC credential check: hasMpc=$hasMpc, credentialId=$mpcCredentialId")
        
        // The consumerId correction above has already been applied when this check fails.
        if (!hasMpc) {
            ZSMLogger.log("[MpcService] No MPC credential found for user: $userId")
            ZSMLogger.log("[MpcService] This may indicate the app was restarted and credentials need to be re-enrolled")
            completion(null, ZSMError("No MPC credential found for user: $userId"))
            return
        }
        
        val client = clientProvider(userId)
        
        // Use MPC credential ID from storage for authentication
        val credentialId = if (!mpcCredentialId.isNullOrBlank()) {
            // The stored ID is pushed into RelyingParty so that later calls there use the same
            // credential.
            relyingParty.setCredentialID(mpcCredentialId)
            ZSMLogger.log("[MpcService] Using MPC credential ID from storage: $mpcCredentialId")
            mpcCredentialId
        } else {
            // Fallback to RelyingParty's credential ID if storage is empty
            ZSMLogger.log("[MpcService] No MPC credential ID in storage, falling back to RelyingParty")
            // This may be null, in which case authenticationStart receives no credential ID.
            relyingParty.getCredentialID()
        }
        ZSMLogger.log("[MpcService] Using credential ID: ${credentialId ?: "none"}")
        
        // Start authentication flow
        relyingParty.authenticationStart(userId, credentialId = credentialId) { authStart, authStartError ->
            if (authStartError != null || authStart == null) {
                // Only the message is kept. The original error is replaced by a new ZSMError,
                // unlike the creation path, which forwards it.
                val errorMessage = authStartError?.message ?: "Unknown error during authentication start"
                ZSMLogger.log("[MpcService] Authentication start failed: $errorMessage", level = LogLevel.ERROR)
                completion(null, ZSMError(errorMessage))
                return@authenticationStart
            }
            
            ZSMLogger.log("[MpcService] Authentication start response received")
            // Authentication options come in rcr instead of ccr
            val rcr = authStart.optJSONObject("rcr")
            val publicKey = rcr?.optJSONObject("publicKey")
            
            if (publicKey == null) {
                completion(null, ZSMError("Authentication failed: Missing `publicKey` inside `rcr`"))
                return@authenticationStart
            }
            
            // Modify WebAuthn options for biometric enforcement
            val modifiedPublicKey = if (requiresBiometrics) {
                // This is reached only when requiresBiometrics is true, so the helper always takes
                // its copying branch here.
                modifyWebAuthnOptionsForBiometrics(publicKey, requiresBiometrics)
            } else {
                publicKey
            }
            
            ZSMLogger.log("[MpcService] WebAuthn options prepared (biometrics: $requiresBiometrics)")
            
            // Perform WebAuthn authentication
            client.webauthnGet(null, null, modifiedPublicKey, null) { credential, _, authError ->
                if (authError != null || credential == null) {
                    ZSMLogger.log("[MpcService] MPC authentication failed: ${authError?.message}", level = LogLevel.ERROR)
                    // When credential is null with no error, the message reads "Authentication
                    // failed: null".
                    completion(null, ZSMError("Authentication failed: ${authError?.message}"))
                    return@webauthnGet
                }
                
                ZSMLogger.log("[MpcService] ✓ MPC authentication successful", level = LogLevel.INFO)
                completion(credential, null)
            }
        }
    }
    
    /**
     * Gets the MPC credential ID for a user.
     * 
     * @param userId The user identifier.
     * @return The MPC credential ID, or null if not found.
     */
    fun getMpcCredentialId(userId: String): String? {
        return credentialManager.getCredential(userId, CredentialManager.CredentialType.MPC)
    }
    
    /**
     * Checks if the user has an MPC credential.
     * 
     * @param userId The user identifier.
     * @return True if MPC credential exists.
     */
    fun hasMpcCredential(userId: String): Boolean {
        return credentialManager.hasCredential(userId, CredentialManager.CredentialType.MPC)
    }
    
    /**
     * Removes MPC credential for a user.
     * 
     * @param userId The user identifier.
     */
    fun removeMpcCredential(userId: String) {
        credentialManager.removeCredential(userId, CredentialManager.CredentialType.MPC)
        ZSMLogger.log("[MpcService] MPC credential removed for user: $userId")
    }
    
    /**
     * Ensures the correct consumer_id is used for MPC operations.
     * 
     * This method prioritizes the stored identity_id (from successful enrollment) over
     * config.identityId and config.consumerId.
     * 
     * @param userId The user identifier.
     * @return The consumer_id to use for MPC operations.
     */
    private fun ensureCorrectConsumerIdForMPC(userId: String): String {
        // First priority: stored identity_id from enrollment
        val storedIdentityId = EnrollmentMapper.getIdentityId(context, userId)
        if (!storedIdentityId.isNullOrBlank()) {
            ZSMLogger.log("[MpcService] Using stored identity_id as consumer_id: $storedIdentityId")
            return storedIdentityId
        }
        
        // Fallback: config.identityId, then config.consumerId
        val fallbackConsumerId = config.identityId ?: config.consumerId
        ZSMLogger.log("[MpcService] No stored identity, using fallback consumer_id: $fallbackConsumerId")
        return fallbackConsumerId
    }
    
    /**
     * Modifies WebAuthn options for biometric enforcement.
     * 
     * Ensures userVerification is set to "required" when biometrics are needed.
     * 
     * @param options The original WebAuthn options.
     * @param requiresBiometrics Whether biometrics are required.
     * @return Modified WebAuthn options.
     */
    private fun modifyWebAuthnOptionsForBiometrics(
        options: JSONObject,
        requiresBiometrics: Boolean
    ): JSONObject {
        if (requiresBiometrics) {
            // Re-parsing the JSON text gives an independent copy, so the publicKey object from the
            // server response is left unchanged.
            val modifiedOptions = JSONObject(options.toString())
            // put replaces any value the server sent, for example "preferred" becomes "required".
            // It is set at the top level of the request options, where WebAuthn reads
            // userVerification.
            modifiedOptions.put("userVerification", "required")
            ZSMLogger.log("[MpcService] Set userVerification=required for biometric enforcement")
            return modifiedOptions
        }
        return options
    }
    
    /**
     * Gets the FIDO2 client for a user.
     * 
     * @param userId The user identifier.
     * @return The FIDO2Client instance.
     */
    fun getClient(userId: String): FIDO2Client {
        return clientProvider(userId)
    }
}
