package com.jaldetra.zsm.umfa

import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMCredentialStateCallback
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import org.json.JSONObject

class UMFAClient : ZSMClientBase() {
    /**
     * This initializer runs after the ZSMClientBase constructor, so `context` must already be set
     * by the base class when this runs.
     */
    private val relyingParty = RelyingParty.getInstance(context)

    companion object {
        // Maps the server enrollment state onto the local credential enum. A lookup error is
        // passed on with a null state. A null or unrecognized server state becomes NONE.
        private fun handleServerStateLookup(
            completion: (CredentialManager.CredentialState?, ZSMError?) -> Unit,
            serverState: EnrollmentService.EnrollmentState?,
            error: ZSMError?
        ) {
            if (error != null) {
                completion(null, error)
                return
            }
            val mappedState = when (serverState) {
                EnrollmentService.EnrollmentState.NONE ->
                    CredentialManager.CredentialState.NONE
                EnrollmentService.EnrollmentState.MPC_ONLY ->
                    CredentialManager.CredentialState.MPC_ONLY
                EnrollmentService.EnrollmentState.PASSKEY_ONLY ->
                    CredentialManager.CredentialState.PASSKEY_ONLY
                EnrollmentService.EnrollmentState.BOTH ->
                    CredentialManager.CredentialState.BOTH
                else -> CredentialManager.CredentialState.NONE
            }
            completion(mappedState, null)
        }

        private fun notifyCredentialState(
            completion: ZSMCredentialStateCallback,
            state: CredentialManager.CredentialState?,
            error: ZSMError?
        ) {
            // The callback takes an Int ordinal, so a null state is reported as 0, the same value
            // as the first declared constant. Reordering CredentialState changes the numbers
            // callers receive.
            completion.onComplete(state?.ordinal ?: 0, error)
        }

        private fun onEnrollmentCheck(
            completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
            client: UMFAClient,
            userId: String,
            result: JSONObject?,
            metadata: Map<String, String>?,
            error: ZSMError?
        ) {
            // Any non-null result means an enrollment exists, whatever it contains. WebAuthn
            // creation happens only when there is no error and no result. Metadata is not used
            // here.
            if (error != null) {
                completion(null, null, error)
            } else if (result != null) {
                completion(
                    null,
                    null,
                    ZSMError(
                        "User is already enrolled",
                        ZSMErrorCode.USER_ALREADY_ENROLLED
                    )
                )
            } else {
                client.webauthnCreate(userId, completion)
            }
        }

        private fun forwardEnrollResult(
            completion: ZSMJSONCallback,
            result: JSONObject?,
            metadata: Map<String, String>?,
            error: ZSMError?
        ) {
            completion.onComplete(result, metadata, error)
        }

        private fun onBootstrapState(
            client: UMFAClient,
            userId: String,
            usePasskeysPlus: Boolean,
            userVerification: String,
            completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
            serverState: EnrollmentService.EnrollmentState?,
            serverDetails: RelyingParty.ServerCredentialState?,
            stateError: ZSMError?
        ) {
            // If the state lookup fails, the error is logged and not returned. The flow falls back
            // to checkEnrollment, which applies the same already-enrolled rule as
            // onEnrollmentCheck.
            if (stateError != null) {
                val osErr = arrayOf<Any?>("Bootstrap check failed, falling back to checkEnrollment: ${stateError.message}")
                ZSMLogger.log(osErr, LogLevel.ERROR)
                client.checkEnrollment(userId) { result, _, err ->
                    if (err != null) {
                        completion(null, null, err)
                    } else if (result != null) {
                        completion(null, null, ZSMError("User is already enrolled"))
                    } else {
                        client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                    }
                }
                return
            }

            // Pass 1: Identity & Credential Crosschecking
            val identityId: String? = serverDetails?.identityId
            // Either credential flag alone counts as server credentials. A null serverDetails
            // counts as none.
            val hasServerCredentials = serverDetails?.hasMpcCredential == true || serverDetails?.hasPasskeyCredential == true

            // With a known identity, the local record is overwritten with the server's view before
            // Pass 2. Nothing returns here, so Pass 2 still decides the enrollment path.
            if (identityId != null) {
                val osId = arrayOf<Any?>("[Bootstrap] Using existing identity_id: $identityId")
                ZSMLogger.log(osId)
                val hasMpc = serverDetails?.hasMpcCredential == true
                val hasPk = serverDetails?.hasPasskeyCredential == true
                // Neither flag set maps to NONE. Example: hasMpc=true and hasPk=false gives
                // MPC_ONLY.
                val serverMappedState = when {
                    hasMpc && hasPk -> CredentialManager.CredentialState.BOTH
                    hasMpc -> CredentialManager.CredentialState.MPC_ONLY
                    hasPk -> CredentialManager.CredentialState.PASSKEY_ONLY
                    else -> CredentialManager.CredentialState.NONE
                }
                EnrollmentMapper.updateEnrollment(client.context, userId) { info ->
                    info.copy(
                        identityId = identityId,
                        state = serverMappedState
                    )
                }
                client.relyingParty.identityID = identityId
            } else {
                // With no identity but some server credentials, this block is skipped and Pass 2
                // handles the user.
                if (!hasServerCredentials) {
                    val localState = client.getCredentialState(userId)
                    // Migration needs all three: PasskeysPlus requested, local state MPC_ONLY, and
                    // a stored non-empty identity id. Otherwise the code falls through to fresh
                    // enrollment.
                    if (usePasskeysPlus && localState == CredentialManager.CredentialState.MPC_ONLY) {
                        val localIdentityId = EnrollmentMapper.getIdentityId(client.context, userId)
                        if (!localIdentityId.isNullOrEmpty()) {
                            val osPasskeyPlus = arrayOf<Any?>("[Bootstrap] Server=NONE but local=MPC_ONLY with identity=$localIdentityId — routing to migration")
                            ZSMLogger.log(osPasskeyPlus)
                            // The identity is set on relyingParty before adding the passkey, so
                            // that the passkey is attached to this existing identity.
                            client.relyingParty.identityID = localIdentityId
                            client.addPasskeyToExistingIdentity(userId, userVerification) { migResult, migMeta, migErr ->
                                if (migErr != null) {
                                    completion(null, null, migErr)
                                } else {
                                    val osMigration = arrayOf<Any?>("[Enrollment] ✓ Passkey added to MPC user (migration from NONE route)")
                                    ZSMLogger.log(osMigration, LogLevel.INFO)
                                    completion(migResult, migMeta, null)
                                }
                            }
                            // This return stops the fresh-enrollment path below from also calling
                            // completion.
                            return@onBootstrapState
                        } else {
                            val bootstrapLog = arrayOf<Any?>("[Bootstrap] Local MPC exists but no identity_id stored — proceeding with fresh enrollment")
                            ZSMLogger.log(bootstrapLog)
                        }
                    }

                    val skippedLog = arrayOf<Any?>("[TRACE-PK] >>> Bootstrap: NEW USER - skipping pkpRegistrationStart here")
                    ZSMLogger.log(skippedLog, LogLevel.INFO)
                    val newUserLog = arrayOf<Any?>("[Bootstrap] New user - proceeding to enrollment (identity_id will be created by enrollment service)")
                    ZSMLogger.log(newUserLog)
                    client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                    return@onBootstrapState
                }
            }

            // Pass 2: Enrollment determination
            if (serverState != EnrollmentService.EnrollmentState.NONE) {
                val localState = client.getCredentialState(userId)

                // Only local NONE is resolved here. Other local states fall through to the `when`
                // below.
                if (localState == CredentialManager.CredentialState.NONE) {
                    // If an unenrollment just occurred locally, ignore the stale server state
                    if (client.wasRecentlyUnenrolled(userId)) {
                        // The flag is cleared before enrolling, so the stale-state bypass applies
                        // to one attempt only.
                        client.clearUnenrolledFlag(userId)
                        val osBypass = arrayOf<Any?>("[Enrollment] Post-unenroll: bypassing stale server state ($serverState) for fresh enrollment")
                        ZSMLogger.log(osBypass)
                        client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                    } else {
                        // No local credentials, but the server has a passkey.
                        // If the server returned a bootstrap_rcr we can authenticate to the
                        // remote passkey on this device and only register a fresh MPC share.
                        // If no bootstrap_rcr is available, fall back to fresh enrollment.
                        val bootstrapRcr = serverDetails?.bootstrapRcr
                        val hasRemotePasskey = serverState == EnrollmentService.EnrollmentState.PASSKEY_ONLY ||
                                               serverState == EnrollmentService.EnrollmentState.BOTH
                        
                        // Remote-passkey authentication needs both a passkey on the server and a
                        // bootstrapRcr. If that authentication fails, the error is logged and
                        // replaced by fresh enrollment, so the caller never sees it.
                        if (hasRemotePasskey && bootstrapRcr != null) {
                            val osAuth = arrayOf<Any?>("[Enrollment] Local=NONE, server=$serverState — attempting to authenticate with existing passkey before falling back to fresh enrollment")
                            ZSMLogger.log(osAuth)
                            
                            // Authenticate to remote passkey, then add MPC
                            client.addMpcWithRemotePasskeyAuth(userId, serverDetails) { authResult, authMeta, authErr ->
                                if (authErr == null) {
                                    completion(authResult, authMeta, null)
                                } else {
                                    val failLog = arrayOf<Any?>("[Enrollment] Existing-passkey authentication failed (${authErr.message}) - falling back to fresh enrollment")
                                    ZSMLogger.log(failLog)
                                    client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                                }
                            }
                        } else {
                            val osProceed = arrayOf<Any?>("[Enrollment] Local=NONE, server=$serverState — proceeding with fresh enrollment (second device or reinstall)")
                            ZSMLogger.log(osProceed)
                            client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                        }
                    }
                    return@onBootstrapState
                }
            }

            // This is reached when the server state is NONE, or when local credentials already
            // exist. A null serverState lands in the `else` branch.
            when (serverState) {
                EnrollmentService.EnrollmentState.NONE -> {
                    val os1 = arrayOf<Any?>("[Enrollment] No credentials found - proceeding with fresh enrollment")
                    ZSMLogger.log(os1)
                    client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                }
                // Without PasskeysPlus, an MPC-only user gets an error and is not re-enrolled.
                EnrollmentService.EnrollmentState.MPC_ONLY -> {
                    if (usePasskeysPlus) {
                        val os2 = arrayOf<Any?>("[Enrollment] MPC-only detected - adding passkey for PasskeysPlus")
                        ZSMLogger.log(os2)
                        client.addPasskeyToExistingIdentity(userId, userVerification) { addResult, addMeta, error ->
                            if (error != null) {
                                completion(null, null, error)
                            } else {
                                val os3 = arrayOf<Any?>("[Enrollment] ✓ Passkey added to MPC user")
                                ZSMLogger.log(os3, LogLevel.INFO)
                                completion(addResult, addMeta, null)
                            }
                        }
                    } else {
                        completion(null, null, ZSMError("User already enrolled with MPC credential"))
                    }
                }
                // Unlike the local=NONE path, there is no fallback here. An authentication error
                // goes straight to completion.
                EnrollmentService.EnrollmentState.PASSKEY_ONLY -> {
                    // Authenticate with the remote passkey, then add MPC
                    client.addMpcWithRemotePasskeyAuth(userId, serverDetails, completion)
                }
                EnrollmentService.EnrollmentState.BOTH -> {
                    completion(null, null, ZSMError("User already enrolled with both credentials (PasskeysPlus complete)"))
                }
                else -> {
                    completion(null, null, ZSMError("Unknown enrollment state"))
                }
            }
        }

        // An empty id keeps the stored one. The state is always forced to BOTH. Example:
        // mpcCredId="" with passkeyCredId="p1" keeps the old MPC id and stores "p1".
        private fun withCredentialIds(
            mpcCredId: String,
            passkeyCredId: String,
            existing: UserEnrollmentInfo
        ): UserEnrollmentInfo = existing.copy(
            mpcCredentialId = mpcCredId.takeIf { it.isNotEmpty() } ?: existing.mpcCredentialId,
            passkeyCredentialId = passkeyCredId.takeIf { it.isNotEmpty() } ?: existing.passkeyCredentialId,
            state = CredentialManager.CredentialState.BOTH
        )

        // Same rule as withCredentialIds, except that a null or empty identity also keeps the
        // stored identity.
        private fun withIdentityAndCredentialIds(
            newIdentityId: String?,
            mpcCredId: String,
            passkeyCredId: String,
            existing: UserEnrollmentInfo
        ): UserEnrollmentInfo = existing.copy(
            identityId = newIdentityId?.takeIf { it.isNotEmpty() } ?: existing.identityId,
            mpcCredentialId = mpcCredId.takeIf { it.isNotEmpty() } ?: existing.mpcCredentialId,
            passkeyCredentialId = passkeyCredId.takeIf { it.isNotEmpty() } ?: existing.passkeyCredentialId,
            state = CredentialManager.CredentialState.BOTH
        )

        // Stores the merged enrollment info once the MPC registration has finished
        private fun onRegistrationFinished(
            completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
            client: UMFAClient,
            userId: String,
            mputils: Map<String, String>?,
            mpcResult: JSONObject?,
            mpcCredentialId: String,
            credentialId: String,
            finishResult: JSONObject?,
            finishError: ZSMError?
        ) {
            if (finishError != null) {
                completion(null, null, finishError)
            } else {
                // The identity is read from relyingParty only after the registration finishes, so
                // it reflects whatever was set earlier in the flow.
                val newIdentityId = client.relyingParty.identityID
                EnrollmentMapper.updateEnrollment(client.context, userId) { info ->
                    withIdentityAndCredentialIds(newIdentityId, mpcCredentialId, credentialId, info)
                }

                val os = arrayOf<Any?>("[Enrollment] ✓ Complete enrollment info stored in EnrollmentMapper")
                ZSMLogger.log(os, LogLevel.INFO)
                val os1 = arrayOf<Any?>("[Enrollment] ✓ Cross-device migration complete")
                ZSMLogger.log(os1, LogLevel.INFO)

                // A null mputils gives null metadata. Completion receives mpcResult, and
                // finishResult is not passed on.
                val stringMetadata = mputils?.mapValues { it.value.toString() }
                completion(mpcResult, stringMetadata, null)
            }
        }
    }
}
