/*
 * Drives enrollment, authentication and unenrollment of a user who can hold two credentials: an
 * MPC credential, made through MpcService and FIDO2Client, and a passkey, made through
 * PasskeyService and EnrollmentService. The route is chosen from the userVerification string, the
 * device's passkey support, local records in CredentialManager and EnrollmentMapper, and the state
 * the relying party reports. Each public call runs a chain of asynchronous steps, and private
 * companion and member handlers map each step's (result, metadata, error) answer onto the next
 * step or onto the caller's completion. The RelyingParty and the ZSMConfig are shared mutable
 * state: getClient switches both to the current user and rewrites consumerId and identityId. It is
 * called ahead of the FIDO2Client steps here and is handed to MpcService for its own. Local
 * records live in SharedPreferences, so unenroll wipes them and leaves a per-user flag that the
 * next bootstrap reads to ignore stale server state once.
 */
package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.biometric.BiometricManager
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMBooleanCallback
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
import com.jaldetra.zsm.umfa.CredentialManager.CredentialType
import com.jaldetra.zsm.utils.CredentialMapper
import com.jaldetra.zsm.utils.IdentityMapper
import com.jaldetra.zsm.utils.KeystoreSecretStorage
import java.util.UUID
import org.json.JSONObject

/**
 * UMFAClient handles credential enrollment and authentication.
 */
class UMFAClient(
    context: Context,
    config: ZSMConfig,
    internal val relyingParty: RelyingParty,
    mpcNetworkClient: MPCNetworkClient? = null
) : ZSMClientBase(context, config) {
    
    /**
     * The companion's handlers take the client as a parameter instead of capturing it, and receive
     * each asynchronous step's answer as trailing arguments. Each call site in the class body is
     * therefore a short lambda that forwards to one of them.
     */
    companion object {
        @JvmField
        val versionString = "${UMFAClient::class.simpleName} 2.8.5"
        /**
         * Both checkPasskeySupport and getPasskeySupportStatus compare Build.VERSION.SDK_INT with
         * this value. On API 27 the comparison fails, and each passkey path then either errors or
         * falls back to MPC, depending on userVerification.
         */
        private const val MIN_PASSKEY_API_LEVEL = Build.VERSION_CODES.P  // API 28 (Android 9)

        /**
         * Adapts EnrollmentService's answer for getServerCredentialState. An error wins and yields
         * a null state. Otherwise each server state maps to the CredentialManager state of the
         * same name, and a null server state with no error reports NONE rather than null.
         */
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
            // The Java callback takes an Int, so the enum's ordinal is sent. A null state occurs
            // only together with an error here, because handleServerStateLookup always maps a
            // success to a state. It reports 0, which the receiver cannot tell apart from the
            // state declared first, so the error must be checked first.
            completion.onComplete(state?.ordinal ?: 0, error)
        }

        /**
         * Continues the two-argument enroll after checkEnrollment. An error is passed through, and
         * a found credential (non-null result) is refused with USER_ALREADY_ENROLLED. Only a clean
         * miss, with both result and error null, starts webauthnCreate. checkEnrollment reports
         * such a miss without any network call when no credential is cached locally.
         */
        private fun onEnrollmentCheck(
            completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
            client: UMFAClient,
            userId: String,
            result: JSONObject?,
            metadata: Map<String, String>?,
            error: ZSMError?
        ) {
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

        /**
         * Bridges the Kotlin lambda form to the Java ZSMJSONCallback form without change, so the
         * Java overloads of checkEnrollment and enroll report exactly what the lambda versions
         * report.
         */
        private fun forwardEnrollResult(
            completion: ZSMJSONCallback,
            result: JSONObject?,
            metadata: Map<String, String>?,
            error: ZSMError?
        ) {
            completion.onComplete(result, metadata, error)
        }

        /**
         * Chooses the enrollment route for enroll(userId, userVerification, completion) from the
         * relying party's state and details. When that lookup fails it falls back to the
         * local-first checkEnrollment. Otherwise a first pass reconciles the identity: it adopts
         * the server identity_id, routes a local MPC-only user into passkey migration, or treats a
         * user with neither identity nor server credentials as new. A second pass then picks one
         * of four routes: fresh enrollment, passkey addition, MPC addition behind the remote
         * passkey, or an already-enrolled error.
         */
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
            if (stateError != null) {
                ZSMLogger.log("Bootstrap check failed, falling back to checkEnrollment: ${stateError.message}", LogLevel.ERROR)
                // With no server answer the route is decided locally. checkEnrollment only returns
                // a result when this device holds a credential that webauthnRetrieve finds;
                // enrollment is then refused with a plain error that carries no code, unlike
                // onEnrollmentCheck. A miss goes to proceedWithEnrollment with the usePasskeysPlus
                // value already computed by enroll.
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
            // True when the server reports either credential. It matters only when identityId is
            // null. There it separates a brand-new user (false, enrolled fresh right away) from
            // one whose credentials exist without an identity_id in the details (true, which drops
            // through to pass 2).
            val hasServerCredentials = serverDetails?.hasMpcCredential == true || serverDetails?.hasPasskeyCredential == true

            if (identityId != null) {
                ZSMLogger.log("[Bootstrap] Using existing identity_id: $identityId")
                val hasMpc = serverDetails?.hasMpcCredential == true
                val hasPk = serverDetails?.hasPasskeyCredential == true
                // Mirrors the server flags into a local state for the EnrollmentMapper record. For
                // example, hasMpc=true and hasPk=false gives MPC_ONLY, and both false gives NONE.
                // The record and relyingParty.identityID are both set before pass 2 starts any
                // flow.
                val serverMappedState = when {
                    hasMpc && hasPk -> CredentialManager.CredentialState.BOTH
                    hasMpc -> CredentialManager.CredentialState.MPC_ONLY
                    hasPk -> CredentialManager.CredentialState.PASSKEY_ONLY
                    else -> CredentialManager.CredentialState.NONE
                }
                // Only the identity and the state are replaced in the copied record. The stored
                // MPC and passkey credential IDs are kept as they were.
                EnrollmentMapper.updateEnrollment(client.context, userId) { info ->
                    info.copy(
                        identityId = identityId,
                        state = serverMappedState
                    )
                }
                client.relyingParty.identityID = identityId
            } else {
                if (!hasServerCredentials) {
                    val localState = client.getCredentialState(userId)
                    // A local MPC-only state while the server reports neither an identity nor
                    // credentials, with PasskeysPlus requested, takes the migration route. If an
                    // identity_id is stored locally, it is pushed into the relying party and the
                    // passkey is added to that identity instead of a new one being created.
                    // Without a stored identity, fresh enrollment follows.
                    if (usePasskeysPlus && localState == CredentialManager.CredentialState.MPC_ONLY) {
                        val localIdentityId = EnrollmentMapper.getIdentityId(client.context, userId)
                        if (!localIdentityId.isNullOrEmpty()) {
                            ZSMLogger.log("[Bootstrap] Server=NONE but local=MPC_ONLY with identity=$localIdentityId — routing to migration")
                            client.relyingParty.identityID = localIdentityId
                            // A migration error is returned as it is. On success, the passkey
                            // addition's credential and metadata become the enrollment result, so
                            // this route never also runs a fresh MPC enrollment.
                            client.addPasskeyToExistingIdentity(userId, userVerification) { migResult, migMeta, migErr ->
                                if (migErr != null) {
                                    completion(null, null, migErr)
                                } else {
                                    ZSMLogger.log("[Enrollment] ✓ Passkey added to MPC user (migration from NONE route)", LogLevel.INFO)
                                    completion(migResult, migMeta, null)
                                }
                            }
                            return
                        } else {
                            ZSMLogger.log("[Bootstrap] Local MPC exists but no identity_id stored — proceeding with fresh enrollment")
                        }
                    }

                    ZSMLogger.log("[TRACE-PK] >>> Bootstrap: NEW USER - skipping pkpRegistrationStart here", LogLevel.INFO)
                    ZSMLogger.log("[Bootstrap] New user - proceeding to enrollment (identity_id will be created by enrollment service)")
                    // Fresh enrollment for a user the server does not know. The return keeps pass
                    // 2 from also running, so only one flow starts.
                    client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                    return
                }
            }

            // Pass 2: Enrollment determination
            if (serverState != EnrollmentService.EnrollmentState.NONE) {
                // Reached when the server reports any state other than NONE, including null, and
                // identity handling did not already finish. Only a device with no local
                // credentials is handled in this block. Devices with local credentials fall
                // through to the state switch below.
                val localState = client.getCredentialState(userId)

                if (localState == CredentialManager.CredentialState.NONE) {
                    // If an unenrollment just occurred locally, ignore the stale server state
                    if (client.wasRecentlyUnenrolled(userId)) {
                        // The flag is cleared before enrolling, so only the first enrollment after
                        // unenroll bypasses the server state. A later attempt with no local
                        // credentials goes through the remote-passkey check again.
                        client.clearUnenrolledFlag(userId)
                        ZSMLogger.log("[Enrollment] Post-unenroll: bypassing stale server state ($serverState) for fresh enrollment")
                        client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                    } else {
                        // No local credentials, but the server has a passkey.
                        // If the server returned a bootstrap_rcr we can authenticate to the
                        // remote passkey on this device and only register a fresh MPC share.
                        // If no bootstrap_rcr is available, fall back to fresh enrollment.
                        val bootstrapRcr = serverDetails?.bootstrapRcr
                        val hasRemotePasskey = serverState == EnrollmentService.EnrollmentState.PASSKEY_ONLY ||
                                               serverState == EnrollmentService.EnrollmentState.BOTH
                        
                        // Both conditions are needed: the server must report a passkey
                        // (PASSKEY_ONLY or BOTH), and it must have sent the bootstrap_rcr. For
                        // example, server=MPC_ONLY never qualifies and goes straight to fresh
                        // enrollment. If the remote-passkey path fails for any reason, fresh
                        // enrollment is tried, and the caller only sees that second attempt's
                        // outcome.
                        if (hasRemotePasskey && bootstrapRcr != null) {
                            ZSMLogger.log("[Enrollment] Local=NONE, server=$serverState — attempting to authenticate with existing passkey before falling back to fresh enrollment")
                            
                            // Authenticate to remote passkey, then add MPC
                            client.addMpcWithRemotePasskeyAuth(userId, serverDetails) { authResult, authMeta, authErr ->
                                if (authErr == null) {
                                    completion(authResult, authMeta, null)
                                } else {
                                    ZSMLogger.log("[Enrollment] Existing-passkey authentication failed (${authErr.message}) - falling back to fresh enrollment")
                                    client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                                }
                            }
                        } else {
                            ZSMLogger.log("[Enrollment] Local=NONE, server=$serverState — proceeding with fresh enrollment (second device or reinstall)")
                            client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                        }
                    }
                    return
                }
            }

            // Local credentials exist here, or the server said NONE. Examples: server NONE with
            // any local state enrolls fresh. Server MPC_ONLY with usePasskeysPlus false refuses,
            // rather than creating a second MPC credential. Server BOTH always refuses.
            when (serverState) {
                EnrollmentService.EnrollmentState.NONE -> {
                    ZSMLogger.log("[Enrollment] No credentials found - proceeding with fresh enrollment")
                    client.proceedWithEnrollment(userId, userVerification, usePasskeysPlus, completion)
                }
                EnrollmentService.EnrollmentState.MPC_ONLY -> {
                    if (usePasskeysPlus) {
                        ZSMLogger.log("[Enrollment] MPC-only detected - adding passkey for PasskeysPlus")
                        client.addPasskeyToExistingIdentity(userId, userVerification) { addResult, addMeta, error ->
                            if (error != null) {
                                completion(null, null, error)
                            } else {
                                ZSMLogger.log("[Enrollment] ✓ Passkey added to MPC user", LogLevel.INFO)
                                completion(addResult, addMeta, null)
                            }
                        }
                    } else {
                        completion(null, null, ZSMError("User already enrolled with MPC credential"))
                    }
                }
                // The device already has a local credential record here. Unlike pass 2, no
                // fallback to fresh enrollment is made, so any failure of the remote-passkey flow
                // reaches the caller.
                EnrollmentService.EnrollmentState.PASSKEY_ONLY -> {
                    // Authenticate with the remote passkey, then add MPC
                    client.addMpcWithRemotePasskeyAuth(userId, serverDetails, completion)
                }
                EnrollmentService.EnrollmentState.BOTH -> {
                    completion(null, null, ZSMError("User already enrolled with both credentials (PasskeysPlus complete)"))
                }
                else -> {
                    // A null server state, or any state not listed, reaches here only when local
                    // credentials exist. With no local credentials, pass 2 already sent such a
                    // user to fresh enrollment.
                    completion(null, null, ZSMError("Unknown enrollment state"))
                }
            }
        }

        /**
         * An empty ID keeps what is stored, so a caller that learned only one credential can pass
         * "" for the other without erasing it. The state is set to BOTH whichever IDs were given.
         */
        private fun withCredentialIds(
            mpcCredId: String,
            passkeyCredId: String,
            existing: UserEnrollmentInfo
        ): UserEnrollmentInfo = existing.copy(
            mpcCredentialId = mpcCredId.takeIf { it.isNotEmpty() } ?: existing.mpcCredentialId,
            passkeyCredentialId = passkeyCredId.takeIf { it.isNotEmpty() } ?: existing.passkeyCredentialId,
            state = CredentialManager.CredentialState.BOTH
        )

        /**
         * Same merge, plus the identity: a null or empty newIdentityId keeps the stored identity.
         * Example: a record holding identity I0 and passkey p0, merged with ("", "m1", ""), keeps
         * I0, takes MPC ID m1, keeps passkey p0 and becomes BOTH.
         */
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
            mpcMetadata: Map<String, String>?,
            mpcResult: JSONObject?,
            mpcCredentialId: String,
            credentialId: String,
            finishResult: JSONObject?,
            finishError: ZSMError?
        ) {
            if (finishError != null) {
                completion(null, null, finishError)
            } else {
                // The identity is read from the relying party only after registration finished, so
                // whatever identity the registration left there is the one persisted with the
                // credential IDs.
                val newIdentityId = client.relyingParty.identityID
                EnrollmentMapper.updateEnrollment(client.context, userId) { info ->
                    withIdentityAndCredentialIds(newIdentityId, mpcCredentialId, credentialId, info)
                }

                ZSMLogger.log("[Enrollment] ✓ Complete enrollment info stored in EnrollmentMapper", LogLevel.INFO)
                ZSMLogger.log("[Enrollment] ✓ Cross-device migration complete", LogLevel.INFO)

                // A null mpcMetadata gives null metadata. Completion receives mpcResult, and
                // finishResult is not passed on.
                val stringMetadata = mpcMetadata?.mapValues { it.value.toString() }
                completion(mpcResult, stringMetadata, null)
            }
        }

        // The retrieve answer of checkEnrollment: a stored credential means enrolled, and its rawId
        // becomes the relying party's credential ID.
        private fun onCheckEnrollmentRetrieved(
            traceId: String,
            client: UMFAClient,
            userId: String,
            completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
            result: JSONObject?,
            metadata: Map<String, String>?,
            error: ZSMError?
        ) {
            when {
                error != null -> {
                    ZSMLogger.log("checkEnrollment failed TID: $traceId - ${error.message}")
                    completion(null, null, error)
                }
                result != null -> {
                    // Setting relyingParty.credentialID makes the found credential the one that
                    // later relying-party calls use. get throws JSONException when rawId is
                    // absent. A found credential is returned with empty, not null, metadata, while
                    // a miss returns all three values as null.
                    val credentialID = result.get("rawId").toString()
                    client.relyingParty.credentialID = credentialID
                    ZSMLogger.log("checkEnrollment completed TID: $traceId - credential found")
                    completion(result, emptyMap(), null)
                }
                else -> {
                    ZSMLogger.log("checkEnrollment completed TID: $traceId - no credential found")
                    completion(null, null, null)
                }
            }
        }

        // Puts back the biometric requirement that verifyEnrollmentStorageForUser switched off, then
        // reports whether checkEnrollment found a stored credential.
        private fun onStorageVerificationChecked(
            originalBiometricsState: Boolean,
            client: UMFAClient,
            completion: (Boolean, ZSMError?) -> Unit,
            userId: String,
            result: JSONObject?,
            metadata: Map<String, String>?,
            error: ZSMError?
        ) {
            // Restored before completion runs, so the caller's callback already sees the original
            // requiresBiometrics. Success needs no error and a found credential. For example, a
            // user with no cached credential yields (false, null), answered synchronously.
            client.config.requiresBiometrics = originalBiometricsState
            ZSMLogger.log("[Verification] Restored biometrics state: $originalBiometricsState, credential found for $userId: ${result != null}")
            completion(error == null && result != null, error)
        }
    }

    /**
     * Nullable because getClient drops it on a user switch and rebuilds it lazily with the current
     * config. configure and the unbind overloads skip it while it is null.
     */
    private var fido2Client: FIDO2Client?
    private val mpcNetworkClient: MPCNetworkClient
    /**
     * The same instance is handed to PasskeyService, MpcService and EnrollmentService, so the
     * credentials those services store are what the local-state checks in this class read.
     */
    private val credentialManager: CredentialManager
    /**
     * Both passkey fields are null when passkeyRpId is unset or when building them threw.
     * checkPasskeySupport, webauthnLogin, enhancePasskeyError and the pkp helpers all test for
     * that null.
     */
    private val passkeyProvider: PasskeyProvider?
    private val passkeyService: PasskeyService?
    private val mpcService: MpcService
    /**
     * Runs the server-side enrollment flows: state lookup, PasskeysPlus enrollment, and adding a
     * passkey or MPC to an existing identity. It is built last, because it needs mpcService and
     * passkeyService.
     */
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

    /**
     * Order matters: CredentialManager must exist before PasskeyService receives it, and
     * mpcService before EnrollmentService receives it. A supplied MPCNetworkClient is used as is.
     * Otherwise a DefaultMPCNetworkClient is built from hostUrl, apiKey and the request timeout,
     * and shared by every FIDO2Client this class creates.
     */
    init {
        val client = mpcNetworkClient ?: DefaultMPCNetworkClient(
            config.hostUrl,
            config.apiKey,
            config.requestTimeoutMS.toInt()
        )
        this.mpcNetworkClient = client
        // This first FIDO2Client is built before any user is known. getClient replaces it with a
        // new one the first time the requested user differs from relyingParty.userIdentifier.
        this.fido2Client = FIDO2Client(context, config, client)
        this.credentialManager = CredentialManager(context)
        // Initialize passkey components only when passkeyRpId is configured
        val (provider, service) = if (config.passkeyRpId != null) {
            // Any exception from building the provider or the service leaves passkeys off for this
            // client's whole lifetime, instead of failing construction. The same holds when
            // passkeyRpId is missing.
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
     * Reads and writes go straight to the relying party and nothing is cached here, so a value set
     * through RelyingParty elsewhere is visible here too.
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
        return passkeyService != null
    }
    
    /**
     * The base class takes the new config first. The current FIDO2Client, if any, is then
     * reconfigured, and a null one picks the config up when getClient rebuilds it.
     */
    override fun configure(config: ZSMConfig) {
        super.configure(config)
        fido2Client?.configure(config)
    }

    /**
     * Switches the shared RelyingParty and ZSMConfig to userIdentifier and returns the FIDO2Client
     * to use for it. On a change of user, the relying party's cached state is unbound and the old
     * client dropped. consumerId and identityId are then set from ensureCorrectConsumerIdForMPC,
     * and a client is created with that config. Example: switching from user A to user B, who has
     * a stored UUID identity U, sets consumerId=identityId=U and builds a new client; a second
     * call for B reuses it.
     */
    internal fun getClient(userIdentifier: String): FIDO2Client {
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
        // identityId is only rewritten together with consumerId. When
        // ensureCorrectConsumerIdForMPC has already set consumerId to "" for an invalid stored
        // value, the two compare equal and identityId keeps its previous value.
        if (mpcConsumerId != config.consumerId) {
            config.consumerId = mpcConsumerId
            config.identityId = mpcConsumerId
            ZSMLogger.log("Updated consumer_id for MPC: $mpcConsumerId")
        }
        
        // Get or create FIDO2Client
        if (fido2Client == null) {
            // Created after the config update, so a new client starts with this user's consumerId
            // rather than the previous user's.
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
        // The stored mapping wins over the relying party's cached value. A valid stored UUID is
        // copied into the relying party, so both agree after this call.
        if (storedIdentityId != null) {
            ZSMLogger.log("Found stored identity mapping: $userIdentifier -> $storedIdentityId")
            // Validate that it's a proper UUID
            if (isValidUUID(storedIdentityId)) {
                // Sync to RelyingParty
                relyingParty.identityID = storedIdentityId
                return storedIdentityId
            } else {
                // For an invalid stored value, the shared config's consumerId is cleared and the
                // current client reconfigured right here, besides returning "" for the caller.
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
            // Reached only when nothing is stored for the user. The cached value came from the
            // relying party, so nothing is written back; an invalid one clears consumerId just as
            // in the stored branch.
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
        // "" means no identity is known yet. getClient then sets consumerId and identityId to ""
        // if they held anything else.
        return ""
    }
    
    /**
     * Validates that a string is a valid UUID format
     */
    private fun isValidUUID(string: String): Boolean {
        if (string.isEmpty()) {
            return true // Empty is treated as valid
        }
        // UUID.fromString throws IllegalArgumentException on malformed input, and that becomes
        // false. Any other exception type would propagate to the caller.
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
        // The blank check comes before the trace ID is made, so a missing user ID answers with
        // MISSING_REQUIRED_FIELD and logs no trace.
        val transformedUserId = transformUserIdentifier(userId)
        if (transformedUserId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }
        
        val traceId = UUID.randomUUID().toString()
        ZSMLogger.log("checkEnrollment started TID: $traceId")
        
        // Check if user has local credentials cached
        val hasCachedMPC = credentialManager.hasCredential(transformedUserId, CredentialManager.CredentialType.MPC)
        val hasCachedPasskey = credentialManager.hasCredential(transformedUserId, CredentialManager.CredentialType.PASSKEY)
        // Either credential type counts. Only when neither is cached is the answer given
        // synchronously as (null, null, null), without getClient or FIDO2Client being touched.
        val hasLocalCredentials = hasCachedMPC || hasCachedPasskey
        
        if (!hasLocalCredentials) {
            // No local credentials - user is definitely not enrolled
            ZSMLogger.log("checkEnrollment completed TID: $traceId - user has no stored credentials (not enrolled)")
            completion(null, null, null)
            return
        }
        
        // getClient first switches the relying party and the config to this user, so
        // webauthnRetrieve, which takes no user argument, looks up this user's credential.
        val client = getClient(transformedUserId)
        client.webauthnRetrieve { result, metadata, error ->
            onCheckEnrollmentRetrieved(traceId, this, transformedUserId, completion, result, metadata, error)
        }
    }
    
    /**
     * Checks credential storage and calls callback with result via ZSMJSONCallback
     */
    fun checkEnrollment(userId: String, callback: ZSMJSONCallback) {
        val transformedUserId = transformUserIdentifier(userId)
        checkEnrollment(transformedUserId) { result, metadata, error ->
            forwardEnrollResult(callback, result, metadata, error)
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
            onStorageVerificationChecked(originalBiometricsState, this, completion, transformedUserId, result, metadata, error)
        }
    }
    
    /**
     * Simple synchronous check to see if a credential exists in local storage.
     * Does not verify against the server.
     */
    fun isUserEnrolled(userId: String): Boolean {
        val transformedUserId = transformUserIdentifier(userId)
        // Any state other than NONE counts. A passkey-only user is therefore enrolled here, even
        // though MPC-only authentication would fail for lack of an MPC credential.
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
            handleServerStateLookup(completion, serverState, error)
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
        // Java form. See notifyCredentialState for how the state is turned into an Int.
        getServerCredentialState(userId) { state, error ->
            notifyCredentialState(callback, state, error)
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
        // Reasons are chosen most specific first. Examples: API 26 with no passkey service gives
        // the combined message; API 26 with a service gives the API message; API 33 without a
        // service gives the configuration message; API 33 with a service gives supported=true and
        // a null reason.
        val apiLevel = Build.VERSION.SDK_INT
        val isPasskeyServiceAvailable = passkeyService != null
        val meetsApiRequirement = apiLevel >= MIN_PASSKEY_API_LEVEL
        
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
        
        // This overload runs the local checkEnrollment followed by the webauthnCreate registration
        // flow. It does not run the server-state bootstrap used by the userVerification overload,
        // and a call with only userId and a trailing lambda resolves here.
        checkEnrollment(transformedUserId) { result, metadata, error ->
            onEnrollmentCheck(completion, this, transformedUserId, result, metadata, error)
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
            forwardEnrollResult(callback, result, metadata, error)
        }
    }
    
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

        // A blank ID fails with an error that carries no code, unlike the two-argument overload's
        // MISSING_REQUIRED_FIELD.
        if (effectiveUserId.isBlank()) {
            return completion(null, null, ZSMError("User ID is missing"))
        }
        
        // Handle re-enrollment requests
        if (userVerification == "re-enroll" || userVerification == "reenroll") {
            // Both spellings are accepted. Re-enrollment skips every server-state and support
            // check here, and adds a passkey to the existing identity with userVerification
            // "required".
            ZSMLogger.log("[Re-enroll] Re-enrollment requested for user: $effectiveUserId")
            // Map re-enroll to required
            return addPasskeyToExistingIdentity(effectiveUserId, "required", completion)
        }

        // [Compatibility] Check passkey support - early return
        val passkeyPlusSupported = checkPasskeySupport()
        
        // The support result also feeds usePasskeysPlus below. Example: "preferred" on a supported
        // device gives true. "discouraged", "prevented", any unlisted string, or an unsupported
        // device gives false, which leads to MPC-only enrollment in proceedWithEnrollment.
        if (!passkeyPlusSupported) {
            ZSMLogger.log("[Compatibility] Passkeys not supported on this device (Android ${Build.VERSION.SDK_INT}, requires API 28+)")
            // Only "required" is fatal on an unsupported device. Any other value goes on to the
            // server-state lookup with PasskeysPlus off.
            if (userVerification == "required") {
                return completion(null, null, ZSMError("Passkeys not supported on this device. Requires Android 9 (API 28) or higher. Current: Android API ${Build.VERSION.SDK_INT}"))
            }
            // If preferred or discouraged, proceed with MPC-only enrollment
            ZSMLogger.log("[Compatibility] Falling back to MPC-only enrollment (userVerification=$userVerification)")
        }
        
        // Determine if we should use PasskeysPlus based on userVerification setting AND passkey support
        val usePasskeysPlus = listOf("required", "preferred").contains(userVerification) && passkeyPlusSupported
        
        // Check enrollment state and server details
        enrollmentService.getServerEnrollmentStateWithDetails(effectiveUserId) { serverState, serverDetails, stateError ->
            // If userVerification is "preferred", failure to use passkeys (older devices) should be treated as false (MPC only).
            // If "discouraged", treating as false (MPC-only).
            // If "required", we treat as true, but since we checked support early, we won't get here if unsupported.
            onBootstrapState(this, effectiveUserId, usePasskeysPlus, userVerification, completion, serverState, serverDetails, stateError)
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
        serverDetails: RelyingParty.ServerCredentialState?,
        completion: (result: JSONObject?, metadata: Map<String, String>?, error: ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[Enrollment] Passkey-only detected - cross-device migration flow")

        // Fetch server-side identity_id instead of using local UUID
        ZSMLogger.log("[Enrollment] Fetching identity_id for cross-device migration")
        // createNewIdentity is false here, so the flow relies on an identity the server already
        // has. An empty or absent consumerId ends it with an error before any passkey prompt.
        relyingParty.checkServerSideIdentity(userId, createNewIdentity = false) { identityResponse, identityError ->
            if (identityError != null) {
                ZSMLogger.log("[Enrollment] Failed to get server identity_id: ${identityError.message}")
                return@checkServerSideIdentity completion(null, null, identityError)
            }

            // optString yields "" for a missing key, and a null response also becomes "", so both
            // cases hit the same missing-identity error.
            val consumerId = identityResponse?.optString("consumerId") ?: ""
            if (consumerId.isEmpty()) {
                ZSMLogger.log("[Enrollment] Server response missing identity_id")
                return@checkServerSideIdentity completion(null, null, ZSMError("Server response missing identity_id"))
            }

            ZSMLogger.log("[Enrollment] Server identity_id (consumerId): $consumerId")

            // Step 1: Get WebAuthn authorization via remote passkey login
            webauthnLogin(userId) { webauthnResponse, webauthnError ->
                if (webauthnError != null) {
                    ZSMLogger.log("[Enrollment] Remote passkey login failed: ${webauthnError.message}")
                    // Check if it's a credential not recognized error
                    if (ZSMError.isCredentialNotRecognized(webauthnError)) {
                        // A credential that is not recognized gets a re-enroll message but keeps
                        // the original error code, so callers can still branch on the code.
                        return@webauthnLogin completion(null, null, ZSMError(
                            code = webauthnError.code,
                            message = "Passkey was deleted or is no longer valid. Please re-enroll to add a new passkey."
                        ))
                    }
                    return@webauthnLogin completion(null, null, webauthnError)
                }

                // The token from the relying party's finish answer is the authorization MpcService
                // binds the new MPC credential with. Without a token, no MPC creation is
                // attempted.
                val authorization = webauthnResponse?.optString("token") ?: ""
                if (authorization.isEmpty()) {
                    ZSMLogger.log("[Enrollment] No authorization from remote passkey login")
                    return@webauthnLogin completion(null, null, ZSMError("Failed to get passkey authorization"))
                }

                ZSMLogger.log("[Enrollment] Got WebAuthn authorization for cross-device migration")

                // Step 2: Bind MPC with authorization
                ZSMLogger.log("[Enrollment] Binding MPC credential with authorization")
                mpcService.createMpcCredential(userId, authorization) { mpcResult, bindError ->
                    if (mpcResult != null) {
                        // In the record update, "" for the passkey ID keeps the stored one, the
                        // server consumerId becomes the stored identity, and the state is set to
                        // BOTH.
                        ZSMLogger.log("[Enrollment] MPC credential added successfully")

                        // Update EnrollmentMapper with consumerId mapping
                        EnrollmentMapper.updateEnrollment(context, userId) { withIdentityAndCredentialIds(consumerId, mpcResult.credentialId, "", it) }

                        // The result JSON is null on success. Callers such as onBootstrapState
                        // pass this through, so success shows only as a null error plus this
                        // metadata.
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
     * Remote passkey login: a passkey on this device (for example one synced from the device that
     * enrolled) signs the relying party's passkey challenge, and the relying party's finish answer
     * carries the "token" that authorizes binding MPC. The provider is asked directly because a
     * user reaching this has no passkey recorded on this device.
     */
    private fun webauthnLogin(userId: String, completion: (JSONObject?, ZSMError?) -> Unit) {
        // Returns at once with an error when no provider exists, before the relying party is
        // contacted.
        val provider = passkeyProvider
            ?: return completion(null, ZSMError("Passkey support not available. Configure passkeyRpId in ZSMConfig to enable passkeys."))
        // The challenge must contain rcr.publicKey. When it is missing, the start error is
        // reported, or a generic one when start returned neither challenge nor error.
        relyingParty.pkpAuthenticationStart(userId, "") { paChallenge, startError ->
            val publicKey = paChallenge?.optJSONObject("rcr")?.optJSONObject("publicKey")
                ?: return@pkpAuthenticationStart completion(null, startError ?: ZSMError("PKP authentication start failed"))
            provider.authenticatePasskeyWithChallenge(publicKey) { assertion, passkeyError ->
                if (assertion == null) {
                    completion(null, ZSMError(passkeyError?.message ?: "Passkey authentication failed"))
                } else {
                    // The finish call's callback is completion itself, so its JSON, which carries
                    // "token", or its error goes straight back to addMpcWithRemotePasskeyAuth.
                    relyingParty.pkpAuthenticationFinish(userId, assertion, callback = completion)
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
        // Only the string value of the UserVerification constant is passed on, so both forms
        // follow the same rules.
        enroll(transformUserIdentifier(userId), userVerification.value, completion)
    }

    /**
     * Java-friendly enroll with type-safe UserVerification.
     */
    fun enroll(userId: String, userVerification: UserVerification, callback: ZSMJSONCallback) {
        // For Java the answer is narrowed. A null result always reaches the callback with an
        // error, "Enrollment failed" when none was given, and a non-null result always comes with
        // a null error.
        enroll(transformUserIdentifier(userId), userVerification.value) { result: JSONObject?, metadata, error: ZSMError? ->
            if (result != null) callback.onComplete(result, metadata, null) else callback.onComplete(null, metadata, error ?: ZSMError("Enrollment failed"))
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
            // PasskeysPlus success needs both a credential and metadata. Metadata values, which
            // may include the passkey credential as a JSONObject, are turned into strings with
            // toString.
            pkpCreate(userId, userVerification) { zsmCredential, zsmMetadata, pkpError ->
                if (zsmCredential != null && zsmMetadata != null) {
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
                    // MPC creation runs only in the success callback of BiometricAuthHelper, which
                    // is given config.requiresBiometrics. A biometric failure reports its message,
                    // and nothing is created.
                    mpcService.createMpcCredential(userId) { result, error ->
                        proceedWithEnrollmentResult(completion, this, userId, result, error)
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
        
        // A blank ID fails before getClient runs. Otherwise getClient switches the relying party
        // to this user, and the client it returns is carried through webauthnIdentityChecked and
        // webauthnCreationResult, so each MPC step of this enrollment uses the same FIDO2Client.
        if (userId.isBlank()) {
            return completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
        }
        
        // Ensure FIDO2 client is set up
        val fido2Client = getClient(userId)
        
        // 2-step flow: createIdentity then startRegistration
        relyingParty.createIdentityThenRegistrationStart(userId) { registrationOptions, error ->
            webauthnIdentityChecked(completion, userId, this, fido2Client, registrationOptions, error)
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
        
        // Read before cleanupUserData removes the enrollment record. It becomes the Boolean the
        // caller receives.
        val wasLocallyEnrolled = EnrollmentMapper.getEnrollment(context, effectiveUserId) != null
        
        // Ensure correct consumer ID is used for MPC operations BEFORE unbind
        val correctConsumerId = ensureCorrectConsumerIdForMPC(effectiveUserId)
        // Resolved before cleanup, because cleanup deletes the identity mapping this lookup reads.
        // configure then pushes the consumerId into the FIDO2Client that performs the unbind.
        if (correctConsumerId != config.consumerId) {
            config.consumerId = correctConsumerId
            configure(config)
        }
        
        // The caller receives wasLocallyEnrolled rather than an unbind result, along with the
        // unbind's metadata and error. A user never enrolled on this device gets false even when
        // the unbind succeeds.
        ZSMLogger.log("Unenrolling user $effectiveUserId (unconditional cleanup, wasBound=$wasLocallyEnrolled)")

        // Local data is wiped before the server unbind starts, whatever its outcome. The flag then
        // makes the next bootstrap with no local credentials ignore the server state once.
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
        // One key per user in a private SharedPreferences file. apply() updates the in-memory
        // preferences at once and writes to disk asynchronously, so wasRecentlyUnenrolled sees the
        // flag immediately.
        val prefs = context.getSharedPreferences("zsm_unenroll_flags", Context.MODE_PRIVATE)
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
        // Once the key is removed, wasRecentlyUnenrolled returns its default of false again.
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
        // Users never unenrolled on this device read the default false. The flag persists across
        // restarts until clearUnenrolledFlag runs.
        return prefs.getBoolean("was_unenrolled_$userId", false)
    }
    
    /**
     * Clean up local data for the user, removing all identity mappings,
     * including storage UUID mappings.
     */
    private fun cleanupUserData(userId: String) {
        // Everything runs inside one try, so an exception at any step skips the remaining steps
        // but never fails unenroll.
        try {
            ZSMLogger.log("Starting cleanup for user: $userId")
            // Read before anything is removed. The scan below also removes entries whose value
            // equals this consumer ID.
            val consumerId = EnrollmentMapper.getIdentityId(context, userId)
            ZSMLogger.log("Found consumer ID for user $userId: $consumerId")
            
            // Track storage UUIDs that need metadata updates
            val storageUuidsToRemove = mutableListOf<String>()
            
            // Find and remove identity mappings involving this user
            val mappingsToRemove = mutableListOf<String>()
            
            // Get SharedPreferences to clean up identity mappings
            val prefs = context.getSharedPreferences("identity_mapper", Context.MODE_PRIVATE)
            
            ZSMLogger.log("Scanning identity mappings for user $userId...")
            
            // Scan all keys in SharedPreferences
            val allEntries = prefs.all
            // The loop only collects keys; removals go through a separate editor afterwards. A key
            // matched by several rules is listed more than once, which does no harm because remove
            // is idempotent.
            for ((key, value) in allEntries) {
                ZSMLogger.log("Checking mapping: $key -> $value")
                
                // Rule 1 matches a storage key whose value is the user ID. Example:
                // identity_id_storage_U1 -> alice, cleaned for alice, yields storage UUID U1 for
                // the list update below.
                if (key.startsWith("identity_id_storage_") && value == userId) {
                    // This is a storage UUID mapping for our user
                    // Extract the actual storage UUID from the key (remove the "identity_id_storage_" prefix)
                    val storageUuid = key.substring("identity_id_storage_".length)
                    storageUuidsToRemove.add(storageUuid)
                    mappingsToRemove.add(key)
                    ZSMLogger.log("Found storage UUID mapping to remove: $key -> $value (storage UUID: $storageUuid)")
                }
                // Check if the key format is identity_id_{userId} directly, or maps to the consumer ID
                if (key == "identity_id_$userId" || key.startsWith("identity_id_") && value == consumerId && consumerId != null) {
                    mappingsToRemove.add(key)
                    ZSMLogger.log("Found user identity mapping to remove: $key -> $value")
                }
                // Check other variations where the user might be referenced
                if (value == userId || value == consumerId) {
                    // Rule 3 overlaps the earlier ones: it matches any identity_id_ key whose
                    // value is the user or the consumer ID. With a null consumerId, value ==
                    // consumerId matches only entries stored with a null value.
                    if (key.startsWith("identity_id_")) {
                        mappingsToRemove.add(key)
                        ZSMLogger.log("Found reverse mapping to remove: $key -> $value")
                    }
                }
                // Check storage UUID mappings whose value resolves to our user via EnrollmentMapper
                if (key.startsWith("identity_id_storage_") && value is String) {
                    // Rule 4 resolves the stored value through EnrollmentMapper and removes the
                    // storage key when that identity is this user or this consumer ID.
                    val ownerId = EnrollmentMapper.getIdentityId(context, value)
                    if (ownerId == userId || ownerId == consumerId) {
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
            // apply() writes asynchronously, but the in-memory preferences already lack the keys
            // when the following steps run.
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
                // Storage UUIDs found by rules 1 and 4 are also dropped from the comma-separated
                // list in umfa_metadata. A UUID collected twice is removed once, and the second
                // call logs it as not found.
                updateStorageUuidList(storageUuid, removing = true)
                ZSMLogger.log("Updated metadata list - removed storage UUID: $storageUuid")
            }
            
            // Also remove any storage UUID mappings for the consumer ID
            if (consumerId != null && !storageUuidsToRemove.contains(consumerId)) {
                // The consumer ID itself is treated as a storage UUID too: its storage_ mapping is
                // removed and it is dropped from the list, unless the scan already collected it.
                IdentityMapper.removeIdentityId(context, "storage_$consumerId")
                updateStorageUuidList(consumerId, removing = true)
                ZSMLogger.log("Removed additional storage UUID mapping for consumer ID: $consumerId")
            }
            
            try {
                // Deleting installationID from the Keystore-backed storage has its own try, so a
                // failure there only logs a warning, and the rest of cleanup has already run.
                val storage = KeystoreSecretStorage(context)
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
            // The list is one comma-joined string. Example: stored "u1,u2" with u1 removed saves
            // "u2", and adding u3 to that saves "u2,u3". An empty stored string starts from an
            // empty list rather than a list with one empty entry. The list is written back even
            // when nothing changed.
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
        // true only when the user was enrolled locally. Otherwise the callback gets false with the
        // unbind error, or a default error, even when the server unbind succeeded.
        unenroll(transformUserIdentifier(userId)) { result: Boolean?, metadata, error: ZSMError? ->
            if (result == true) {
                callback.onComplete(true, metadata, null)
            } else {
                callback.onComplete(false, metadata, error ?: ZSMError("Unenrollment check failed"))
            }
        }
    }

    /**
     * Authenticates a consumer with their bound credential.
     */
    fun authenticate(
        userId: String,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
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
            forwardAuthenticateResult(callback, result, metadata, error)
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

        if (canonicalUserId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // Check passkey support for all modes
        val passkeysSupported = checkPasskeySupport()
        // Support is checked for every userVerification. On an unsupported device even "prevented"
        // goes through authenticateFallbackResult and gets the passkeyFallback metadata.
        if (!passkeysSupported) {
            ZSMLogger.log("[Compatibility] Passkeys not supported on this device (Android ${Build.VERSION.SDK_INT}, requires API 28+)")
            if (userVerification == "required") {
                completion(null, null, ZSMError("Passkeys not supported on this device. Requires Android 9 (API 28) or higher. Current: Android API ${Build.VERSION.SDK_INT}"))
                return
            }
            val passkeyNotSupportedReason = "Passkeys not supported on this device. Requires Android 9 (API 28) or higher. Current: Android API ${Build.VERSION.SDK_INT}"
            ZSMLogger.log("[Compatibility] Falling back to MPC-only authentication (userVerification=$userVerification)")
            authenticateMpcOnly(canonicalUserId) { result, metadata, error ->
                authenticateFallbackResult(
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
            // Any value other than the two MPC-only ones takes this branch, including unlisted
            // strings. Example: "preferred" with both credentials uses pkpAuthenticate with MPC
            // fallback in authenticatePasskeyResult; "required" with both uses it without that
            // fallback.
            val hasPasskey = credentialManager.hasCredential(canonicalUserId, CredentialType.PASSKEY)
            val hasMpc = credentialManager.hasCredential(canonicalUserId, CredentialType.MPC)
            if (hasPasskey && hasMpc) {
                ZSMLogger.log("[PKP] User has both credentials - using PasskeysPlus authentication (userVerification=$userVerification)")
                if (userVerification == "preferred") {
                    pkpAuthenticate(canonicalUserId, userVerification) { result, metadata, error ->
                        authenticatePasskeyResult(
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
                        authenticateStringMetadataResult(completion, result, metadata, error)
                    }
                }
            } else if (hasMpc && !hasPasskey && config.passkeyRpId != null) {
                // Migration path: MPC → passkeys plus. Try to add passkey, then authenticate.
                ZSMLogger.log("[Migration] MPC → PasskeysPlus during authentication")
                ZSMLogger.log("[Migration] Step 1: Attempting passkey addition")
                // Migration is attempted only while a passkey RP ID is configured. Its outcome
                // goes to authenticateAfterPasskeyAdded, which falls back to MPC-only when the
                // addition fails or returns no credential.
                addPasskeyToExistingIdentity(canonicalUserId, userVerification) { result, metadata, error ->
                    authenticateAfterPasskeyAdded(
                        completion = completion,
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
                // Also reached by a passkey-only user. Without a local MPC credential, none of the
                // paths in this branch can authenticate.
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
            forwardAuthenticateResult(callback, result, metadata, error)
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
        authenticate(canonicalUserId, userVerification.value, completion)
    }

    fun authenticate(
        userId: String,
        userVerification: UserVerification,
        callback: ZSMJSONCallback
    ) {
        val canonicalUserId = transformUserIdentifier(userId)
        authenticate(canonicalUserId, userVerification.value) { result, metadata, error ->
            forwardAuthenticateResult(callback, result, metadata, error)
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
        // The relying party may still hold another credential ID, for example another user's. It
        // is overwritten below with the per-user stored MPC credential.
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
            // Fails before the biometric prompt, so no prompt is shown to a user without an MPC
            // credential.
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
            // Filled from storage only when the relying party has no identity. A missing stored
            // identity is logged, and authentication continues without one.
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
                // The same requiresBiometrics value is passed on, so
                // webauthnPartialGetWithBiometrics checks hardware capability against it and
                // MpcService receives the same requirement.
                webauthnPartialGetWithBiometrics(userId, config.requiresBiometrics, completion)
            },
            { errorMessage ->
                mpcOnlyErrorHandler(completion, errorMessage)
            }
        )
    }

    /**
     * Waits for passkey to be indexed and available.
     */
    private fun waitForPasskeyIndexed(userId: String, retriesLeft: Int = 10, onReady: () -> Unit) {
        // Polls CredentialManager on the main looper every 100 ms. With the default 10 retries
        // there are at most 11 checks, about 1 s, after which onReady runs even without the
        // passkey.
        if (credentialManager.hasCredential(userId, CredentialType.PASSKEY)) {
            ZSMLogger.log("[Migration] Passkey indexed and ready")
            onReady()
        } else if (retriesLeft > 0) {
            ZSMLogger.log("[Migration] Waiting for passkey to be indexed... ($retriesLeft retries left)")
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
        // onReady(true) means a passkey is now present. false means none is present, either
        // because none was wanted or because adding it failed after MPC succeeded. Only an MPC
        // failure reaches onError.
        val hasPasskey = credentialManager.hasCredential(userId, CredentialType.PASSKEY)
        val hasMpc = credentialManager.hasCredential(userId, CredentialType.MPC)

        if (hasPasskey) {
            ZSMLogger.log("[Migration] User already has passkey")
            // Returns before any network call when a passkey is already stored locally.
            onReady(true)
            return
        }

        val passkeysEnabled = config.passkeyRpId != null
        // MPC authentication comes first and proves the user before the passkey is added. Example:
        // MPC stored, "preferred", rpId set: authenticate, then add the passkey. "discouraged" or
        // no rpId: onReady(false) without any call.
        if (hasMpc && userVerification != "discouraged" && passkeysEnabled) {
            ZSMLogger.log("[Migration] User has MPC-only, userVerification=$userVerification - authenticating with MPC first, then adding passkey")
            authenticateMpcOnly(userId) { result, metadata, error ->
                ensurePasskeyAfterMpc(
                    onError = onError,
                    userId = userId,
                    userVerification = userVerification,
                    onReady = onReady,
                    mpcResult = result,
                    mpcMetadata = metadata,
                    mpcError = error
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
        // Same credential and identity resolution as authenticateMpcOnly, but without the
        // biometric step. It ends in webauthnPartialGet, and a missing MPC credential is reported
        // as USER_NOT_ENROLLED.
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }

        // Get per-user MPC credential using userId as source of truth
        val correctCredentialId = credentialManager.getCredential(userId, CredentialType.MPC)
        val currentCredentialId = relyingParty.credentialID

        ZSMLogger.log("Current credential ID in RelyingParty: $currentCredentialId")
        ZSMLogger.log("Stored MPC credential ID for user $userId: $correctCredentialId")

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
        // The relying party's current credential ID, which the caller set from per-user storage,
        // is sent with the start call. webauthnStartResult then hands the returned options to the
        // client from getClient.
        relyingParty.authenticationStart(userId, relyingParty.credentialID) { authStart, authStartErr ->
            webauthnStartResult(completion, localClient, authStart, authStartErr)
        }
    }

    /**
     * Unbinds the client and clears the enrollment mappings of the configured consumer.
     */
    override fun unbind(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        // Mappings are cleared under config.consumerId, which getClient sets to the MPC identity.
        // Clearing is skipped when it is null or blank.
        val userId = config.consumerId
        relyingParty.unbind()
        // Clear enrollment mappings to prevent confusion when server deletes all user data
        if (!userId.isNullOrBlank()) {
            EnrollmentMapper.removeEnrollment(context, userId)
            IdentityMapper.removeIdentityId(context, userId)
            ZSMLogger.log("[UMFAClient] Cleared enrollment mappings for user: $userId")
        }
        // When fido2Client is null the safe call yields null and the elvis hands completion to the
        // base class. Otherwise the FIDO2Client handles completion.
        fido2Client?.unbind(completion) ?: super.unbind(completion)
    }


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
        // Removal happens before the FIDO2 unbind starts and does not depend on its result. Here
        // the key is the caller's user argument, not config.consumerId as in the no-argument form.
        IdentityMapper.removeIdentityId(context, user)
        ZSMLogger.log("[UMFAClient] Cleared enrollment mappings for user: $user")

        // Also unbind from FIDO2 if configured
        fido2Client?.unbind(completion) ?: super.unbind(completion)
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
            // The capability check runs only when biometrics are required. Any status other than
            // BIOMETRIC_SUCCESS fails before MpcService is called. For example,
            // BIOMETRIC_ERROR_NONE_ENROLLED yields "Biometric authentication required but No
            // biometric credentials enrolled".
            val biometricCheck = checkBiometricCapability(context)
            if (biometricCheck != BiometricManager.BIOMETRIC_SUCCESS) {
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
            // This comes after the biometric check, so a blank ID on a device that lacks
            // biometrics reports the biometric error instead.
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // Standard ZSM flow (MPC-only) - delegated to MpcService
        ZSMLogger.log("Standard ZSM-only authentication via MpcService")
        mpcService.authenticateWithMpc(userId, requiresBiometrics) { credential, error ->
            webauthnBiometricsResult(completion, requiresBiometrics, credential, error)
        }
    }

    /**
     * Enhance passkey error messages with developer fingerprint information
     */
    private fun enhancePasskeyError(originalError: ZSMError): ZSMError {
        // Without a provider the error is returned unchanged. Only a RelyingPartyResponseError
        // with HTTP 403 is rewritten, and only when fingerprint text exists: the text is appended
        // to the message, the code becomes PASSKEY_CONFIGURATION_ERROR, and the trace ID is kept.
        val provider = passkeyProvider ?: return originalError

        // Check if error is a RelyingPartyResponseError with 403 status
        if (originalError is RelyingPartyResponseError && originalError.responseCode == 403) {
            val fingerprintInfo = provider.getDeveloperFingerprintInfo()
            if (fingerprintInfo != null) {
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
        // The mask admits weak biometrics or the device credential, so the status reflects either
        // one being usable, not biometrics alone.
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
        // The when above only logs. The raw status is returned so that the caller can map it to
        // its own message.
        return result
    }

    /**
     * Set WebAuthn userVerification requirement
     * @param options Original WebAuthn options
     * @param userVerification "required", "preferred", or "discouraged"
     * @return Modified options with updated userVerification
     */
    private fun setWebAuthnUserVerification(options: JSONObject, userVerification: String): JSONObject {
        // require throws IllegalArgumentException for any other value, including "prevented".
        require(userVerification in listOf("required", "preferred", "discouraged")) {
            "userVerification must be 'required', 'preferred', or 'discouraged', got: $userVerification"
        }

        // Create a copy of the options to avoid modifying the original
        val modifiedOptions = JSONObject(options.toString())

        // Ensure userVerification is at the top level
        modifiedOptions.put("userVerification", userVerification)

        // Also ensure it's in authenticatorSelection if that exists
        if (modifiedOptions.has("authenticatorSelection")) {
            // getJSONObject throws JSONException when authenticatorSelection exists but is not an
            // object. Because the copy was parsed from a string, this nested object belongs to the
            // copy only.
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
        // EnrollmentService runs the dual enrollment. pkpCreateResult adds the passkey credential
        // to the metadata and rewrites 403 errors with the fingerprint hint.
        enrollmentService.enrollPasskeysPlus(userId, userVerification) { result, error ->
            pkpCreateResult(completion, result, error)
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
        // Wraps completion in a ZSMJSONCallback and delegates, so both forms share the skip rules
        // of the callback version.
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

        // A skip returns success with passkeyAdded "false" and MPC-only metadata rather than an
        // error, so callers treat the call as completed.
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
            // An unsupported device also returns success, with the API-level reason in the
            // metadata. Callers such as onBootstrapState and authenticateAfterPasskeyAdded
            // therefore see a non-null credential.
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
        // The service's answer goes through addPasskeyResult, which rewrites 403 errors with
        // enhancePasskeyError and adds the passkey credential and identity to the metadata.
        enrollmentService.addPasskeyToMpcUser(transformedUserId) { result, error ->
            addPasskeyResult(completion, result, error)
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
        // Unlike passkey addition there is no support or userVerification gate, and errors are
        // passed on without enhancement.
        enrollmentService.addMpcToPasskeyUser(transformedUserId) { result, error ->
            addMpcResult(completion, result, error)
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

        // A blank ID is logged and ignored, with no callback and no exception. Only
        // CredentialManager's records are removed; EnrollmentMapper and the identity mappings are
        // not touched, unlike in unenroll.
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
            val response = passkeyResponse?.optJSONObject("response") ?: return false
            val authenticatorDataB64 = response.optString("authenticatorData")

            if (authenticatorDataB64.isBlank()) {
                return false
            }

            // URL_SAFE decoding matches the base64url encoding WebAuthn uses for
            // authenticatorData. Malformed input throws, and the catch reports false.
            val authenticatorData = Base64.decode(authenticatorDataB64, Base64.URL_SAFE or Base64.NO_WRAP)

            // Flags byte is at index 32 (after rpIdHash which is 32 bytes)
            // UV flag is bit 2 (0x04)
            if (authenticatorData.size <= 32) {
                return false
            }

            // At least 33 bytes are needed to read index 32. The mask and 0xFF turns the signed
            // byte into 0..255. Example: flags 0x05 (UP and UV) gives true; 0x01 (UP only) gives
            // false.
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
        // Switch the relying party (identity, credential) to this user before the passkey leg,
        // as getClient does for every MPC step; it may still hold the previous user's identity.
        getClient(userId)

        // Retrieve the passkey credential ID from storage
        val savedPasskeyCredentialId = passkeyService?.getPasskeyCredentialId(userId)
        ZSMLogger.log("[PKP] Passkey credential ID from storage: ${savedPasskeyCredentialId ?: "none"}")

        // Set RelyingParty's credential ID from storage if it has none yet
        val currentZsmCredId = relyingParty.credentialID
        // Filled from the per-user MPC store only when the relying party holds no credential ID.
        // An ID already set is kept.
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

        // The saved passkey credential ID, or "" when none is stored, is sent with the start
        // request. The answer goes to pkpAuthenticateStartHandler.
        relyingParty.pkpAuthenticationStart(
            userId,
            passkeyCredIdForBackend
        ) { paChallenge, pkpStartError ->
            pkpAuthenticateStartHandler(userVerification, userId, completion, paChallenge, pkpStartError)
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
        // Without a passkey service the call fails at once with the configure-passkeyRpId message.
        // Otherwise pkpGetPasskeyResultHandler turns the service's answer into either a credential
        // or an error.
        if (service == null) {
            ZSMLogger.log("[PKP] ERROR: Passkey service not available")
            completion(null, ZSMError("Passkey support not available. Configure passkeyRpId in ZSMConfig to enable passkeys."))
            return
        }

        // Use PasskeyService's authenticateWithPasskey method
        service.authenticateWithPasskey(userId, webAuthnOptions) { result, error ->
            pkpGetPasskeyResultHandler(result, error, completion)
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
        // Same guard as pkpGetPasskeyCredential. The passkey result is reduced to its credential
        // JSON by pkpCreatePasskeyResultHandler.
        if (service == null) {
            ZSMLogger.log("[PKP] ERROR: Passkey service not available")
            completion(null, ZSMError("Passkey support not available. Configure passkeyRpId in ZSMConfig to enable passkeys."))
            return
        }

        // Use PasskeyService's createPasskey method
        service.createPasskey(userId, webAuthnOptions) { result, error ->
            pkpCreatePasskeyResultHandler(result, error, completion)
        }
    }


    // MARK: - List Registered Users

    fun listRegisteredUsers(): List<String> {
        ZSMLogger.log(
            "[UMFA] Current config - consumerId: ${config.consumerId}, identityId: ${config.identityId}"
        )
        // A FIDO2Client is built here from the current config instead of using the fido2Client
        // field, which may be null. UMFAUserRegistry receives a lambda that asks this client for
        // the registered consumer IDs.
        val tempClient = FIDO2Client(context, config, mpcNetworkClient)
        val userRegistry = UMFAUserRegistry(context) {
            tempClient.listRegisteredConsumerIds()
        }
        return userRegistry.listRegisteredUsers()
    }

    // MARK: - Check All Enrollments

    fun checkAllEnrollments(userId: String): JSONObject {
        val transformedUserId = transformUserIdentifier(userId)
        ZSMLogger.log("[UMFA] checkAllEnrollments called for userId: $transformedUserId")

        // Errors are reported inside the JSON under an "error" key rather than thrown. Only
        // EnrollmentMapper is read, with no network and no CredentialManager fallback.
        if (transformedUserId.isBlank()) {
            return JSONObject().apply { put("error", "User ID is required") }
        }

        // Local-only path (no network)
        val enrollment = EnrollmentMapper.getEnrollment(context, transformedUserId)
            ?: return JSONObject().apply {
                put("error", "No enrollment found for user: $transformedUserId")
                put("user_id", transformedUserId)
            }

        return normalizedEnrollmentInfo(enrollment)
    }

    fun checkAllEnrollments(
        userId: String,
        forceRemoteCheck: Boolean = false,
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit
    ) {
        val transformedUserId = transformUserIdentifier(userId)
        ZSMLogger.log("[UMFA] checkAllEnrollments(remote=$forceRemoteCheck) called for userId: $transformedUserId")

        if (transformedUserId.isBlank()) {
            completion(null, null, ZSMError("User ID is required", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }

        val enrollment = EnrollmentMapper.getEnrollment(context, transformedUserId)
        // A missing record or a NONE state falls back to CredentialManager's state, and each ID
        // falls back separately. Example: a record in state NONE without IDs, with a cached MPC
        // credential, gives CredentialManager's state and that MPC credential ID.
        val localState = enrollment?.state?.takeIf { it != CredentialManager.CredentialState.NONE }
            ?: credentialManager.getCredentialState(transformedUserId)
        val localIdentityId = enrollment?.identityId ?: EnrollmentMapper.getIdentityId(context, transformedUserId)
        val localMpcCredentialId = enrollment?.mpcCredentialId
            ?: credentialManager.getCredential(transformedUserId, CredentialManager.CredentialType.MPC)
        val localPasskeyCredentialId = enrollment?.passkeyCredentialId
            ?: credentialManager.getCredential(transformedUserId, CredentialManager.CredentialType.PASSKEY)

        val localInfo = normalizedEnrollmentInfo(
            UserEnrollmentInfo(
                userId = transformedUserId,
                identityId = localIdentityId,
                mpcCredentialId = localMpcCredentialId,
                passkeyCredentialId = localPasskeyCredentialId,
                state = localState
            )
        )
        ZSMLogger.log(
            "[UMFA] checkAllEnrollments localState=$localState identityId=${localIdentityId ?: "<null>"} " +
                "mpcCredentialId=${localMpcCredentialId ?: "<null>"} " +
                "passkeyCredentialId=${localPasskeyCredentialId ?: "<null>"}",
            level = LogLevel.INFO
        )
        ZSMLogger.log("[UMFA] checkAllEnrollments localInfo=$localInfo", level = LogLevel.INFO)

        // Example: local MPC_ONLY on a passkey-capable device knows no passkey, so the server is
        // asked. Local BOTH, or MPC_ONLY on a device without passkey support, answers from local
        // data alone. Local PASSKEY_ONLY is always checked, because enrollmentActive is false.
        val shouldCheckServer = forceRemoteCheck || shouldCheckServerForEnrollmentInfo(localInfo, forceRemoteCheck)
        ZSMLogger.log("[UMFA] checkAllEnrollments shouldCheckServer=$shouldCheckServer", level = LogLevel.INFO)
        if (!shouldCheckServer) {
            ZSMLogger.log("[UMFA] checkAllEnrollments returning localInfo=$localInfo", level = LogLevel.INFO)
            completion(localInfo, emptyMap(), null)
            return
        }

        relyingParty.getRemoteEnrollmentDetails(transformedUserId) { response, stateError ->
            ZSMLogger.log("[UMFA] checkAllEnrollments getRemoteEnrollmentDetails returned stateError=${stateError?.message ?: "<nil>"}", level = LogLevel.INFO)
            // A null response returns the local view together with the server error, so callers
            // get data and an error at once. A non-null response is merged and returned without
            // error, even when stateError is set.
            if (response == null) {
                completion(localInfo, emptyMap(), stateError)
                return@getRemoteEnrollmentDetails
            }
            ZSMLogger.log("[UMFA] checkAllEnrollments remote response=$response", level = LogLevel.INFO)
            // Missing flags read as false and an empty identityId becomes null. A sparse response
            // therefore cannot remove local credentials in mergeEnrollmentInfo; it can only add
            // server ones.
            val serverDetails = RelyingParty.ServerCredentialState(
                hasMpcCredential = response.optBoolean("hasMpcCredential", false),
                hasPasskeyCredential = response.optBoolean("hasPasskeyCredential", false),
                identityId = response.optString("identityId").takeIf { it.isNotEmpty() },
                bootstrapRcr = response.optJSONObject("bootstrapRcr")
            )
            val finalInfo = mergeEnrollmentInfo(localInfo, serverDetails)
            ZSMLogger.log("[UMFA] checkAllEnrollments finalInfo=$finalInfo", level = LogLevel.INFO)
            completion(finalInfo, emptyMap(), null)
        }
    }

    fun checkAllEnrollments(
        userId: String,
        forceRemoteCheck: Boolean,
        callback: ZSMJSONCallback
    ) {
        checkAllEnrollments(userId, forceRemoteCheck) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    private fun normalizedEnrollmentInfo(enrollment: UserEnrollmentInfo): JSONObject {
        // Credential flags come only from the state, not from the stored IDs. Example: state
        // PASSKEY_ONLY with an mpcCredentialId still reports mpcEnrollment=false and
        // enrollmentActive=false. Several keys repeat the same value under other names, and
        // hasRemotePasskey here only copies the local flag until mergeEnrollmentInfo runs.
        val hasMpc = when (enrollment.state) {
            CredentialManager.CredentialState.MPC_ONLY,
            CredentialManager.CredentialState.BOTH -> true
            else -> false
        }
        val hasPasskey = when (enrollment.state) {
            CredentialManager.CredentialState.PASSKEY_ONLY,
            CredentialManager.CredentialState.BOTH -> true
            else -> false
        }
        val passkeySupported = checkPasskeySupport()

        return enrollment.toJSON().apply {
            put("userIdentifier", enrollment.userId)
            put("mpcEnrollment", hasMpc)
            put("zsmEnrollment", hasMpc)
            put("passkeyEnrollment", hasPasskey)
            put("enrollmentActive", hasMpc)
            put("passkeySupported", passkeySupported)
            put("passkeyEligible", passkeySupported && hasPasskey)
            put("hasLocalPasskey", hasPasskey)
            put("hasRemotePasskey", hasPasskey)
            // Missing IDs are written as JSONObject.NULL so that the keys exist.
            // mergeEnrollmentInfo tests pkpCredentialID with isNull before filling it from the
            // RCR.
            put("pkpCredentialID", enrollment.passkeyCredentialId ?: JSONObject.NULL)
            put("pkpCredID", enrollment.passkeyCredentialId ?: JSONObject.NULL)
            put("hasZSMCred", hasMpc)
            put("zsmCredential", JSONObject.NULL)
            put(
                "zsmCredentialID",
                enrollment.mpcCredentialId ?: JSONObject.NULL
            )
            put("zsmCredID", enrollment.mpcCredentialId ?: JSONObject.NULL)
            put("pkpCredential", JSONObject.NULL)
        }
    }

    private fun shouldCheckServerForEnrollmentInfo(
        enrollmentInfo: JSONObject,
        forceRemoteCheck: Boolean
    ): Boolean {
        if (forceRemoteCheck) return true

        val passkeySupported = enrollmentInfo.optBoolean("passkeySupported", false)
        val hasLocalPasskey = enrollmentInfo.optBoolean("hasLocalPasskey", false)
        val enrollmentActive = enrollmentInfo.optBoolean("enrollmentActive", false)
        // isNull is true both for a missing key and for JSONObject.NULL, and both read as having
        // no remote passkey.
        val hasRemotePasskey = when {
            enrollmentInfo.isNull("hasRemotePasskey") -> false
            else -> enrollmentInfo.optBoolean("hasRemotePasskey", false)
        }

        // The server is asked when passkeys could be used but none is known locally or remotely,
        // or when no MPC enrollment is active.
        return (passkeySupported && !hasRemotePasskey && !hasLocalPasskey) || !enrollmentActive
    }

    private fun mergeEnrollmentInfo(
        localInfo: JSONObject,
        serverDetails: RelyingParty.ServerCredentialState
    ): JSONObject {
        // Works on a copy parsed from localInfo's string form, so localInfo is unchanged.
        // Credentials are the union of the local and server flags. Example: local MPC_ONLY plus
        // server hasPasskeyCredential gives state BOTH, has_passkey and hasPasskeyRemote true,
        // while hasMpcRemote reports the server flag alone.
        val mergedInfo = JSONObject(localInfo.toString())

        val localHasMpc = localInfo.optBoolean("hasZSMCred", false)
        val localHasPasskey = localInfo.optBoolean("hasLocalPasskey", false)
        val effectiveMpc = localHasMpc || serverDetails.hasMpcCredential
        val effectivePasskey = localHasPasskey || serverDetails.hasPasskeyCredential

        // An empty server identity never overwrites the identity_id key already in the copy.
        serverDetails.identityId?.let { identityId ->
            identityId.takeIf { it.isNotEmpty() }?.let { mergedInfo.put("identity_id", it) }
        }

        // A bootstrap RCR is exposed as pkpCredential. Its first allowCredentials ID fills
        // pkpCredentialID and pkpCredID only when no local passkey ID was known.
        serverDetails.bootstrapRcr?.let { rcr ->
            mergedInfo.put("pkpCredential", rcr)
            if (mergedInfo.isNull("pkpCredentialID")) {
                val passkeyCredentialId = extractRemotePasskeyCredentialId(rcr)
                if (passkeyCredentialId != null) {
                    mergedInfo.put("pkpCredentialID", passkeyCredentialId)
                    mergedInfo.put("pkpCredID", passkeyCredentialId)
                }
            }
        }

        val mergedState = when {
            effectiveMpc && effectivePasskey -> CredentialManager.CredentialState.BOTH
            effectiveMpc -> CredentialManager.CredentialState.MPC_ONLY
            effectivePasskey -> CredentialManager.CredentialState.PASSKEY_ONLY
            else -> CredentialManager.CredentialState.NONE
        }

        // The state is written as the enum name, for example "BOTH". The flags below derive from
        // the same two effective values, so they always agree with it.
        mergedInfo.put("state", mergedState.name)
        mergedInfo.put("has_mpc", effectiveMpc)
        mergedInfo.put("has_passkey", effectivePasskey)
        mergedInfo.put("mpcEnrollment", effectiveMpc)
        mergedInfo.put("zsmEnrollment", effectiveMpc)
        mergedInfo.put("passkeyEnrollment", effectivePasskey)
        mergedInfo.put("is_enrolled", effectiveMpc || effectivePasskey)
        mergedInfo.put("enrollmentActive", effectiveMpc)
        mergedInfo.put("passkeyEligible", mergedInfo.optBoolean("passkeySupported", false) && effectivePasskey)
        mergedInfo.put("hasZSMCred", effectiveMpc)
        mergedInfo.put("hasLocalPasskey", effectivePasskey)
        mergedInfo.put("hasRemotePasskey", localHasPasskey || serverDetails.hasPasskeyCredential)
        mergedInfo.put("hasMpcRemote", serverDetails.hasMpcCredential)
        mergedInfo.put("hasPasskeyRemote", serverDetails.hasPasskeyCredential)
        mergedInfo.put("hasRcr", serverDetails.bootstrapRcr != null)

        return mergedInfo
    }

    private fun extractRemotePasskeyCredentialId(rcr: JSONObject): String? {
        // Only the first allowed credential is used. A missing list, an empty list, a first entry
        // that is not an object, and an empty id all give null.
        val allowCredentials = rcr.optJSONObject("publicKey")?.optJSONArray("allowCredentials")
            ?: return null
        if (allowCredentials.length() == 0) return null
        return allowCredentials.optJSONObject(0)?.optString("id")?.takeIf { it.isNotEmpty() }
    }

    /**
     * Handle the result of enrollment and update enrollment info
     */
    private fun proceedWithEnrollmentResult(
        completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit,
        client: UMFAClient,
        userId: String,
        result: MpcService.MpcResult?,
        error: ZSMError?
    ) {
        if (error == null && result != null) {
            ZSMLogger.log("[MPC-only] MPC credential creation successful")

            // Update enrollment mapping with identity information
            val identityId = client.relyingParty.getIdentityID() ?: ""
            // The identity is read from the relying party after MPC creation. When it is empty,
            // nothing is stored in EnrollmentMapper and the metadata is an empty map, but the
            // credential is still returned as a success.
            val metadata = if (identityId.isNotEmpty()) {
                mapOf(
                    "identity_id" to identityId
                )
            } else {
                emptyMap()
            }

            // Update enrollment mapping if we have identity_id
            if (identityId.isNotEmpty()) {
                // withMpcResult marks the record MPC_ONLY and sets this identity, keeping the
                // stored MPC ID when the result's is empty.
                EnrollmentMapper.updateEnrollment(client.context, userId) { enrollmentInfo ->
                    withMpcResult(identityId, result, enrollmentInfo)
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
            completion(
                null,
                null,
                error ?: ZSMError("MPC credential creation failed")
            )
        }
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
        // The finish response object is not read. On error the enrollment is not completed, so no
        // credential or identity is stored, and the caller gets an error that names the user.
        if (regFinishError != null) {
            ZSMLogger.log(
                "registrationFinish failed: ${regFinishError.message}",
                level = LogLevel.ERROR
            )
            completion(
                null,
                null,
                ZSMError("Failed to complete registration for user: $userId - ${regFinishError.message}")
            )
            return
        }

        // Runs the closure built in webauthnCreationResult, which stores the credential and
        // identity data and then calls completion.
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
        creationMetadata: Map<String, String>?,
        creationError: ZSMError?
    ) {
        // Success needs no error and a non-null result. The closure below is defined once and run
        // either at once or after the relying party's registration finish, depending on
        // deferRegistrationFinish.
        if (creationError == null && creationResult != null) {
            // Successfully created MPC credential
            val credentialJson = creationResult
            ZSMLogger.log("DEBUG: MPC credential created for userId = $userId")
            ZSMLogger.log("DEBUG: config.consumerId = ${client.config.consumerId}")
            credentialJson.optString("id").let {
                ZSMLogger.log("DEBUG: credential.id: $it", level = LogLevel.DEBUG)
            }
            credentialJson.optString("rawId").let {
                ZSMLogger.log("DEBUG: credential rawId = $it")
            }

            // Extract and store credential ID from the creation result
            val completeEnrollment: () -> Unit = {
                // Extract credential ID from the creation result
                val credentialId = credentialJson.optString("rawId")
                if (credentialId.isNotEmpty()) {
                    // The rawId becomes both the relying party's current credential and the user's
                    // stored MPC credential. An empty rawId stores nothing, but enrollment still
                    // completes as a success.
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
                    // The identity the relying party holds after enrollment goes into
                    // config.identityId and into the FIDO2Client that created the credential.
                    fido2Client.configure(client.config)
                    ZSMLogger.log("Identity ID propagated to config after enrollment: $enrollmentIdentityId")

                    // Get all identity IDs that might have been created
                    val tempClient = FIDO2Client(
                        client.context,
                        client.config,
                        client.mpcNetworkClient
                    )
                    // A fresh FIDO2Client built with the updated config lists the consumer IDs now
                    // registered.
                    val actualIdentityIds = tempClient.listRegisteredConsumerIds()
                    ZSMLogger.log("Found ${actualIdentityIds.size} identity IDs after enrollment: $actualIdentityIds")

                    // Store identity ID mappings for newly discovered identity IDs
                    val prefs = client.context.getSharedPreferences(
                        "umfa_metadata",
                        Context.MODE_PRIVATE
                    )
                    val existingIdsString = prefs.getString("identity_id_list", "") ?: ""
                    val previousIds =
                        if (existingIdsString.isNotEmpty()) existingIdsString.split(",")
                            .toSet() else emptySet()

                    // Example: stored identity_id_list "A", listing [A, B, C], enrollment identity
                    // C. Only B gets a storage_B -> user mapping; C is skipped as the enrollment's
                    // own identity.
                    val newIdentityIds = actualIdentityIds.filter { it.toString() !in previousIds }
                    for (identityIdUuid in newIdentityIds) {
                        val identityIdStr = identityIdUuid.toString()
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
                    // The list is replaced by the current listing rather than appended to, so an
                    // ID no longer listed drops out; the example above ends with "A,B,C".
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
                val token = credentialJson.optString("token")
                Handler(Looper.getMainLooper()).post {
                    // The answer is posted to the main looper, so completion runs on the main
                    // thread. A non-empty token replaces the credential JSON with an object
                    // holding only "token".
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
                // The whole credential JSON is sent to registrationFinish. Only its error decides
                // whether completeEnrollment runs.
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
        // Both a response and no error are needed, and the response's content is not read beyond
        // that. The public key options come from relyingParty.publicKey; a missing one ends with
        // MISSING_REQUIRED_FIELD before any credential is created.
        if (error == null && response != null) {
            // Ensure the correct consumer ID is set before MPC enrollment
            val correctConsumerId = client.ensureCorrectConsumerIdForMPC(userId)
            // Rechecked after the identity step. A different consumerId is written to the config
            // and pushed into the FIDO2Client that creates the credential next.
            if (correctConsumerId != client.config.consumerId) {
                ZSMLogger.log("Reconfiguring FIDO2 client with correct consumer_id: $correctConsumerId")
                client.config.consumerId = correctConsumerId
                fido2Client.configure(client.config)
            }

            // Use the public key from the identity check response
            val publicKey = client.relyingParty.publicKey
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
        // A successful unbind counts as success even when the user was not bound; that case is
        // flagged with already_unbound="true". Any error gives false and null metadata.
        if (error == null) {
            // If user wasn't bound, include a flag in metadata
            val enhancedMetadata = if (!wasBound) {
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
        // Passes the Boolean, the metadata and the error to the Java callback unchanged.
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
            // The fallback keys overwrite same-named keys from the MPC metadata. On error, the
            // result and metadata pass unchanged together with the error.
            val enhancedMetadata = metadata?.toMutableMap() ?: mutableMapOf()
            enhancedMetadata["passkeyUsed"] = "false"
            enhancedMetadata["mpcUsed"] = "true"
            enhancedMetadata["passkeyFallback"] = "true"
            enhancedMetadata["passkeyNotSupportedReason"] = passkeyNotSupportedReason
            enhancedMetadata["authenticationMethod"] = "zsm_only"

            completion(result, enhancedMetadata, null)
        } else {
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
        // Any passkey-side error triggers MPC-only authentication, not only cancellation.
        // authenticate uses this handler only for "preferred", so "required" never reaches this
        // fallback.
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
            // Metadata values such as the Boolean user_verified from pkpDualAuthResult become
            // strings, for example "true".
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
        // Unlike authenticatePasskeyResult there is no fallback. Errors go straight to the caller,
        // with any metadata turned into strings.
        val stringMetadata = metadata?.mapValues { it.value.toString() }
        completion(result, stringMetadata, error)
    }

    /**
     * Marks the enrollment as MPC only, keeping the current MPC credential ID when the result has none.
     */
    private fun withMpcResult(
        identityId: String?,
        result: MpcService.MpcResult,
        current: UserEnrollmentInfo
    ): UserEnrollmentInfo {
        // identityId is written as given, even when null. The caller here only passes a non-empty
        // one.
        val credentialId = result.credentialId
        return current.copy(
            identityId = identityId,
            mpcCredentialId = credentialId.takeIf { it.isNotEmpty() } ?: current.mpcCredentialId,
            state = CredentialManager.CredentialState.MPC_ONLY
        )
    }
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
        // Three outcomes. A credential means success and keeps the addition's metadata. No error
        // but no credential, or an error, both fall back to MPC-only authentication, with
        // passkeyFallback metadata describing why.
        if (passkeyError == null && credential != null) {
            ZSMLogger.log("[Migration] ✓ Passkey added successfully", level = LogLevel.INFO)
            val enrichedMetadata = metadata?.toMutableMap() ?: mutableMapOf()
            // putIfAbsent keeps any passkeyUsed, mpcUsed, authenticationMethod or
            // originalUserVerification already present in the addition's metadata; only missing
            // keys get these defaults.
            enrichedMetadata.putIfAbsent("passkeyUsed", "true")
            enrichedMetadata.putIfAbsent("mpcUsed", "true")
            enrichedMetadata.putIfAbsent("authenticationMethod", "passkeysplus_migration")
            enrichedMetadata.putIfAbsent("originalUserVerification", userVerification)
            ZSMLogger.log("[Migration] ✓ Returning MPC credential from chain round", level = LogLevel.INFO)
            completion(credential, enrichedMetadata, null)
        } else if (passkeyError == null) {
            ZSMLogger.log(
                "[Migration] Passkey addition succeeded but no credential - falling back to MPC-only",
                level = LogLevel.WARN
            )
            authenticateMpcOnly(userId) { mpcResult, mpcMetadata, mpcError ->
                if (mpcError != null) {
                    completion(null, null, mpcError)
                    return@authenticateMpcOnly
                }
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
            // The passkey error's message becomes passkeyFailureReason. If MPC also fails, the
            // caller sees only the MPC error.
            authenticateMpcOnly(userId) { mpcResult, mpcMetadata, mpcError ->
                if (mpcError != null) {
                    ZSMLogger.log("[Migration] MPC authentication failed: ${mpcError.message}", level = LogLevel.ERROR)
                    completion(null, null, mpcError)
                    return@authenticateMpcOnly
                }
                ZSMLogger.log("[Migration] ✓ MPC-only authentication successful (passkey fallback)", level = LogLevel.INFO)
                val fallbackMetadata = (mpcMetadata ?: emptyMap()).toMutableMap()
                fallbackMetadata["passkeyUsed"] = "false"
                fallbackMetadata["mpcUsed"] = "true"
                fallbackMetadata["passkeyFallback"] = "true"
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
    /**
     * The biometric failure message becomes a plain ZSMError without a code.
     */
    private fun mpcOnlyErrorHandler(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, errorMessage: String) {
        completion(null, null, ZSMError(errorMessage))
    }
    private fun addPasskeyResult(completion: ZSMJSONCallback, result: EnrollmentService.EnrollmentResult?, error: ZSMError?) {
        // Errors are rewritten by enhancePasskeyError. On success, the passkey credential and the
        // identity are added to the service metadata, the identity only when absent. Every value
        // is then turned into a string, so passkey_credential arrives as JSON text.
        if (error != null) {
            val enhancedError = enhancePasskeyError(error)
            completion.onComplete(null, null, enhancedError)
        } else if (result != null) {
            val enrichedMetadata = result.metadata?.toMutableMap() ?: mutableMapOf()
            result.passkeyCredential?.let {
                enrichedMetadata["passkey_credential"] = it
                ZSMLogger.log("[PKP] Added passkey_credential to migration metadata")
            }
            val identityId = result.identityId
            if (!identityId.isNullOrEmpty() && !enrichedMetadata.containsKey("identity_id")) {
                enrichedMetadata["identity_id"] = identityId
            }
            completion.onComplete(result.credential, enrichedMetadata.mapValues { it.value.toString() }, null)
        } else {
            completion.onComplete(null, null, ZSMError("Passkey addition returned null"))
        }
    }
    private fun addMpcResult(completion: ZSMJSONCallback, result: EnrollmentService.EnrollmentResult?, error: ZSMError?) {
        // Same shape as addPasskeyResult, without error enhancement or extra keys. Metadata values
        // are turned into strings, and a null result with no error becomes an error.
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
        // The passkey credential stays a JSONObject in the Map<String, Any> here;
        // proceedWithEnrollment turns it into a string later. The "unknown" defaults only affect
        // logging.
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
            completion(result.credential, enrichedMetadata, null)
        } else {
            completion(null, null, ZSMError("Enrollment returned null"))
        }
    }

    private fun pkpDualAuthResult(completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit, passkeyUserVerified: Boolean, mpcCredential: JSONObject?, mpcMetadata: Map<String, String>?, mpcError: ZSMError?) {
        // The passkey leg has already succeeded when this runs, so only the MPC leg is judged
        // here. MPC metadata is copied after the two passkeysplus keys, so a same-named MPC key
        // wins. user_verified is the Boolean UV flag from the passkey assertion.
        if (mpcError != null || mpcCredential == null) {
            ZSMLogger.log("[PKP] MPC authentication failed: ${mpcError?.message}", level = LogLevel.ERROR)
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
            it.forEach { (k, v) ->
                combinedMetadata[k] = v
            }
        }
        ZSMLogger.log("[PKP] Dual credential authentication complete (user_verified=$passkeyUserVerified)")
        completion(mpcCredential, combinedMetadata, null)
    }

    private fun webauthnStartResult(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, client: FIDO2Client, authStart: JSONObject?, authStartError: ZSMError?) {
        // Both a start answer and no error are needed. The rcr.publicKey options then go to
        // webauthnGet on the client from getClient, with no token.
        if (authStartError != null || authStart == null) {
            val errorMsg = authStartError?.message ?: "Unknown error during authentication start"
            ZSMLogger.log("authenticationStart failed: $errorMsg", level = LogLevel.ERROR)
            completion(null, null, ZSMError(errorMsg))
            return
        }
        ZSMLogger.log("Authentication start response: $authStart")
        val rcrObj = authStart.optJSONObject("rcr")
        val publicKey = rcrObj?.optJSONObject("publicKey") ?: run {
            completion(null, null, ZSMError("Authentication failed: Missing `publicKey` inside `rcr`", ZSMErrorCode.MISSING_REQUIRED_FIELD))
            return
        }
        client.webauthnGet(null, null, publicKey, null) { credential, credentialMetadata, error -> webauthnGetResult(completion, credential, credentialMetadata, error) }
    }

    private fun webauthnGetResult(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, credential: JSONObject?, credentialMetadata: Map<String, String>?, authError: ZSMError?) {
        // A missing credential without an error still fails, with "null" in the message.
        // Credential metadata from FIDO2Client is dropped, and success always carries an empty
        // map.
        if (authError != null || credential == null) {
            ZSMLogger.log("webauthnGet failed: ${authError?.message}", level = LogLevel.ERROR)
            completion(null, null, ZSMError("Authentication failed: ${authError?.message}"))
            return
        }
        completion(credential, emptyMap(), null)
    }

    private fun webauthnBiometricsResult(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit, requiresBiometrics: Boolean, credential: JSONObject?, error: ZSMError?) {
        if (error != null) {
            completion(null, null, error)
        } else if (credential != null) {
            // user_verified reflects the requiresBiometrics setting passed in, not an
            // authenticator flag. Example: requiresBiometrics=false gives user_verified "false"
            // even on success.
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
        // The MPC result itself is discarded. An MPC failure goes to onError. A passkey addition
        // failure after MPC success still reports onReady(false), and a success waits for
        // waitForPasskeyIndexed before onReady(true).
        if (mpcError != null) {
            ZSMLogger.log("[Migration] MPC authentication failed: ${mpcError.message}", level = LogLevel.ERROR)
            onError(mpcError)
            return
        }
        
        ZSMLogger.log("[Migration] MPC authentication succeeded - identity verified, now adding passkey")
        
        // MPC authentication succeeded - now add a passkey to the existing identity
        addPasskeyToExistingIdentity(userId, userVerification) { passkeyCred, passkeyMeta, passkeyError ->
            if (passkeyError != null) {
                // Passkey addition failed after successful MPC authentication
                ZSMLogger.log("[Migration] Failed to add passkey: ${passkeyError.message}", level = LogLevel.ERROR)
                ZSMLogger.log("[Migration] Returning MPC auth result since passkey addition failed", level = LogLevel.ERROR)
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


    // MARK: - PKP Handlers (private)

    /**
     * Handles the result of pkpAuthenticationStart: requests the passkey credential for the
     * Platform Authority challenge, or falls back to MPC-only authentication on 401 errors.
     */
    private fun pkpAuthenticateStartHandler(
        userVerification: String?,
        userId: String,
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit,
        paChallenge: JSONObject?,
        pkpStartError: ZSMError?
    ) {
        if (pkpStartError == null && paChallenge != null) {
            // The passkey challenge must carry rcr.publicKey. Without it the flow ends with an
            // error, and no MPC fallback is tried.
            val paChallengePublicKey = paChallenge.optJSONObject("rcr")
                ?.optJSONObject("publicKey")

            if (paChallengePublicKey == null) {
                ZSMLogger.log("[PKP] No publicKey found in Platform Authority Challenge")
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

        // A 401 is recognised by error code or by message text. canFallbackToMpc compares against
        // both the literal and the enum's value. Example: a start error mentioning "401", with
        // "preferred" and a stored MPC credential, authenticates MPC-only. With "required", or
        // without a stored MPC credential, the error is returned after enhancePasskeyError.
        val canFallbackToMpc = userVerification != "required" &&
                userVerification != UserVerification.REQUIRED.value

        if (isUnauthorized && canFallbackToMpc && credentialManager.hasCredential(userId, CredentialManager.CredentialType.MPC)) {
            ZSMLogger.log("[PKP] Passkey authentication failed with 401 - passkey may belong to different app origin", level = LogLevel.WARN)
            ZSMLogger.log("[PKP] Falling back to MPC-only authentication (cross-app scenario, userVerification=$userVerification)")

            authenticateMpcOnly(userId, completion)
            return
        }
        if (isUnauthorized && !canFallbackToMpc) {
            ZSMLogger.log("[PKP] Passkey authentication failed and userVerification=required prevents fallback", level = LogLevel.ERROR)
        }
        val finalError = pkpStartError ?: ZSMError("PKP authentication start failed")
        val enhancedError = enhancePasskeyError(finalError)
        completion(null, null, enhancedError)
    }

    /**
     * Handles the retrieved passkey credential by finishing PKP authentication with the relying party.
     */
    private fun pkpAuthenticateCredentialHandler(
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit,
        userId: String,
        paCredential: JSONObject?,
        pkpCredError: ZSMError?
    ) {
        if (pkpCredError == null && paCredential != null) {
            // The UV flag is taken from this assertion's authenticatorData before the finish call,
            // and is carried into pkpDualAuthResult as user_verified.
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
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit,
        userId: String,
        passkeyUserVerified: Boolean,
        paAuthResult: JSONObject?,
        pkpFinishError: ZSMError?
    ) {
        if (pkpFinishError == null && paAuthResult != null) {
            // Three parts are required in order: rcr, a non-empty token, and rcr.publicKey. The
            // first missing one ends the flow with its own error. optString never returns null, so
            // the null test only adds the empty check.
            val rcr = paAuthResult.optJSONObject("rcr")
            if (rcr == null) {
                ZSMLogger.log("[PKP] No RCR found in passkey authentication finish response")
                completion(null, null, ZSMError("No RCR found for MPC authentication"))
                return
            }
            val tokenString = paAuthResult.optString("token")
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
            // getClient is called again, so the MPC step runs with this user's config. The token
            // from the passkey leg goes to webauthnGet along with the public key options.
            val client = getClient(userId)
            client.webauthnGet(null, null, publicKey, tokenString) { mpcCredential, mpcMetadata, mpcError ->
                pkpDualAuthResult(completion, passkeyUserVerified, mpcCredential, mpcMetadata, mpcError)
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
        // Turns the passkey answer into exactly one of a result or an error. An answer with
        // neither becomes an error.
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
        // Same rule as the retrieval handler, and the PasskeyResult is reduced to its credential
        // JSON.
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
        // Unwraps an MpcResult into its credential JSON and string-valued metadata. An answer with
        // neither result nor error becomes an error.
        if (error != null) {
            completion(null, null, error)
        } else if (result != null) {
            completion(result.credential, result.metadata?.mapValues { it.value.toString() }, null)
        } else {
            completion(null, null, ZSMError("MPC credential creation returned null"))
        }
    }

    // MARK: - Enrollment Details Handlers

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
        // Reads the snake_case response keys (identity_id, zsm_active, passkey_active, rcr),
        // unlike the camelCase keys parsed in checkAllEnrollments. Errors never reach the caller:
        // an error, and a response without an identity, both return the local view.
        if (stateError == null && response != null) {
            ZSMLogger.log("[UMFA] checkAllEnrollments server response=$response", level = LogLevel.INFO)
            val serverIdentityId = response.optString("identity_id").takeIf { it.isNotEmpty() }
            if (serverIdentityId == null) {
                ZSMLogger.log("[UMFA] /api/v1/enrollment-details returned identity_id=null - returning local state")
                ZSMLogger.log("[UMFA] checkAllEnrollments fallback localInfo=$localInfo", level = LogLevel.INFO)
                completion(localInfo, emptyMap(), null)
                return
            }
            // Store the server identity for this user locally and on the relying party
            EnrollmentMapper.updateEnrollment(context, userId) { current: UserEnrollmentInfo ->
                current.copy(identityId = serverIdentityId)
            }
            // The server identity is stored in EnrollmentMapper and set on the relying party
            // before the merge, so it persists beyond the JSON returned.
            relyingParty.setIdentityID(serverIdentityId)

            val remoteRcr = response.optJSONObject("rcr")
            val hasMpcRemote = response.optBoolean("zsm_active", false)
            // An RCR alone counts as a remote passkey. Example: passkey_active false with an rcr
            // present gives hasPasskeyCredential true.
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

