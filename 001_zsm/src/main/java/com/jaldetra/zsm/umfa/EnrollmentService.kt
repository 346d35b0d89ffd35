package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMLogger
import org.json.JSONObject

/**
 * Enrollment across both factors: reads a user's credential state from the relying party, enrolls
 * a passkey together with an MPC credential ("PasskeysPlus"), and adds the missing factor to a user
 * who has only one.
 *
 * The passkey leg always runs first. The relying party's answer to the passkey registration finish
 * carries what the MPC leg needs, so the MPC credential is tied to the passkey it was enrolled with.
 */
class EnrollmentService(
    private val context: Context,
    private val relyingParty: RelyingParty,
    private val mpcService: MpcService,
    private val passkeyService: PasskeyService?,
    private val credentialManager: CredentialManager,
    config: ZSMConfig
) {

    /**
     * A user's enrollment on the relying party, by the credentials it holds.
     */
    enum class EnrollmentState { NONE, MPC_ONLY, PASSKEY_ONLY, BOTH }

    /**
     * What an enrollment step produced.
     *
     * @property credential The MPC credential: the one created, or, after a passkey was added, the
     *   MPC assertion of the chain round that ties the existing MPC credential to the passkey.
     * @property metadata The MPC step's metadata, with the user's identity_id.
     * @property passkeyCredential The passkey registration response, when a passkey was created.
     * @property identityId The relying party's identity for the user.
     */
    data class EnrollmentResult(
        val credential: JSONObject,
        val metadata: Map<String, Any>?,
        val passkeyCredential: JSONObject?,
        val identityId: String?
    )

    /**
     * Reads the user's enrollment state from the relying party.
     *
     * @param completion Called with the state, or with the error of the lookup.
     */
    fun getServerEnrollmentState(userId: String, completion: (EnrollmentState?, ZSMError?) -> Unit) {
        getServerEnrollmentStateWithDetails(userId) { state, _, error -> completion(state, error) }
    }

    /**
     * Reads the user's enrollment state from the relying party together with what it answered: the
     * identity and, for a user with a passkey, ready authentication options.
     *
     * @param completion Called with the state and the details, or with the error of the lookup.
     */
    fun getServerEnrollmentStateWithDetails(
        userId: String,
        completion: (EnrollmentState?, RelyingParty.ServerCredentialState?, ZSMError?) -> Unit
    ) {
        relyingParty.checkServerCredentialState(userId) { details, error ->
            if (details == null) {
                completion(null, null, error ?: ZSMError("Bootstrap check failed"))
                return@checkServerCredentialState
            }
            val state = when {
                details.hasMpcCredential && details.hasPasskeyCredential -> EnrollmentState.BOTH
                details.hasMpcCredential -> EnrollmentState.MPC_ONLY
                details.hasPasskeyCredential -> EnrollmentState.PASSKEY_ONLY
                else -> EnrollmentState.NONE
            }
            completion(state, details, null)
        }
    }

    /**
     * Enrolls a new user with a passkey and an MPC credential: passkey registration start (which
     * creates the identity), the passkey on this device, registration finish (which answers the
     * MPC creation options as "linked_zsm_public_key" and a pairing "token"), then the MPC
     * credential created with that token. The identity and both credentials are recorded.
     *
     * @param userVerification Requested from the passkey authenticator through the creation
     *   options' authenticatorSelection.
     */
    fun enrollPasskeysPlus(
        userId: String,
        userVerification: String,
        completion: (EnrollmentResult?, ZSMError?) -> Unit
    ) {
        val service = passkeyService ?: return completion(null, passkeyUnavailable())
        relyingParty.pkpRegistrationStart(userId) { start, startError ->
            val options = start?.optJSONObject("ccr")?.optJSONObject("publicKey")
                ?: return@pkpRegistrationStart completion(null, startError ?: ZSMError("Platform Authority Challenge not retrieved"))
            val identityId = start.optString("identity_id")
            if (identityId.isEmpty()) {
                return@pkpRegistrationStart completion(null, ZSMError("Passkey registration start did not return an identity_id"))
            }
            // Recorded now, because the MPC leg resolves the user's identity from the record when
            // it switches the relying party to this user.
            recordIdentity(userId, identityId)
            val selection = options.optJSONObject("authenticatorSelection") ?: JSONObject().also { options.put("authenticatorSelection", it) }
            selection.put("userVerification", userVerification)
            service.createPasskey(userId, options) { passkey, passkeyError ->
                if (passkey == null) {
                    return@createPasskey completion(null, passkeyError ?: ZSMError("Passkey creation returned null"))
                }
                relyingParty.pkpRegistrationFinish(userId, passkey.credential) { finish, finishError ->
                    val mpcOptions = finish?.optJSONObject("linked_zsm_public_key")
                    val pairingToken = finish?.optString("token").orEmpty()
                    if (mpcOptions == null || pairingToken.isEmpty()) {
                        return@pkpRegistrationFinish completion(null, finishError ?: ZSMError("Passkey registration finish returned no MPC creation options and pairing token"))
                    }
                    mpcService.createMpcCredential(userId, pairingToken, mpcOptions) { mpc, mpcError ->
                        if (mpc == null) {
                            return@createMpcCredential completion(null, mpcError ?: ZSMError("MPC credential creation failed"))
                        }
                        EnrollmentMapper.updateEnrollment(context, userId) {
                            it.copy(identityId = identityId, mpcCredentialId = mpc.credentialId, passkeyCredentialId = passkey.credentialId, state = CredentialManager.CredentialState.BOTH)
                        }
                        ZSMLogger.log("[EnrollmentService] ✓ PasskeysPlus enrollment complete for user: $userId", level = LogLevel.INFO)
                        completion(EnrollmentResult(mpc.credential, metadataOf(mpc.metadata, identityId), passkey.credential, identityId), null)
                    }
                }
            }
        }
    }

    /**
     * Adds a passkey to a user enrolled with MPC only: passkey registration start for the user's
     * identity, chained from the MPC credential; the passkey on this device; registration finish,
     * which answers MPC request options ("rcr") and a "token" for the chain round, in which the
     * existing MPC credential signs with that token. The passkey is recorded for the user.
     */
    fun addPasskeyToMpcUser(userId: String, completion: (EnrollmentResult?, ZSMError?) -> Unit) {
        val service = passkeyService ?: return completion(null, passkeyUnavailable())
        withIdentity(userId, completion) { identityId ->
            val mpcCredentialId = credentialManager.getCredential(userId, CredentialManager.CredentialType.MPC)
            relyingParty.pkpRegistrationStartForExistingIdentity(userId, identityId, chainCredentialId = mpcCredentialId) { start, startError ->
                val options = start?.optJSONObject("ccr")?.optJSONObject("publicKey")
                    ?: return@pkpRegistrationStartForExistingIdentity completion(null, startError ?: ZSMError("Platform Authority Challenge not retrieved"))
                service.createPasskey(userId, options) { passkey, passkeyError ->
                    if (passkey == null) {
                        return@createPasskey completion(null, passkeyError ?: ZSMError("Passkey creation returned null"))
                    }
                    // The MPC credential stays the relying party's credential for this user.
                    relyingParty.pkpRegistrationFinish(userId, passkey.credential, preserveMpcCredential = true) { finish, finishError ->
                        val rcrOptions = finish?.optJSONObject("rcr")?.optJSONObject("publicKey")
                        val token = finish?.optString("token").orEmpty()
                        if (rcrOptions == null || token.isEmpty()) {
                            return@pkpRegistrationFinish completion(null, finishError ?: ZSMError("No RCR found for MPC authentication"))
                        }
                        mpcService.getClient(userId).webauthnGet(null, null, rcrOptions, token) { mpcCredential, mpcMetadata, mpcError ->
                            if (mpcCredential == null) {
                                return@webauthnGet completion(null, mpcError ?: ZSMError("MPC authentication failed"))
                            }
                            EnrollmentMapper.updateEnrollment(context, userId) {
                                it.copy(identityId = identityId, passkeyCredentialId = passkey.credentialId, state = credentialManager.getCredentialState(userId))
                            }
                            ZSMLogger.log("[EnrollmentService] ✓ Passkey added to MPC user: $userId", level = LogLevel.INFO)
                            completion(EnrollmentResult(mpcCredential, metadataOf(mpcMetadata, identityId), passkey.credential, identityId), null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds an MPC credential to a user enrolled with a passkey only, under the user's identity
     * (registration start for that identity, the MPC round, registration finish), and records it.
     */
    fun addMpcToPasskeyUser(userId: String, completion: (EnrollmentResult?, ZSMError?) -> Unit) {
        withIdentity(userId, completion) { identityId ->
            // MpcService starts the registration for an existing identity when it finds one for
            // the user, instead of creating a new identity.
            recordIdentity(userId, identityId)
            mpcService.createMpcCredential(userId) { mpc, mpcError ->
                if (mpc == null) {
                    return@createMpcCredential completion(null, mpcError ?: ZSMError("MPC credential creation failed"))
                }
                EnrollmentMapper.updateEnrollment(context, userId) {
                    it.copy(identityId = identityId, mpcCredentialId = mpc.credentialId, state = credentialManager.getCredentialState(userId))
                }
                ZSMLogger.log("[EnrollmentService] ✓ MPC added to passkey user: $userId", level = LogLevel.INFO)
                completion(EnrollmentResult(mpc.credential, metadataOf(mpc.metadata, identityId), null, identityId), null)
            }
        }
    }

    /**
     * Runs [proceed] with the user's identity: the recorded one, else the one the relying party
     * answers for the user. A user the relying party knows no identity for is not enrolled.
     */
    private fun withIdentity(userId: String, completion: (EnrollmentResult?, ZSMError?) -> Unit, proceed: (String) -> Unit) {
        EnrollmentMapper.getIdentityId(context, userId)?.takeIf { it.isNotEmpty() }?.let { return proceed(it) }
        relyingParty.checkServerCredentialState(userId) { details, error ->
            val identityId = details?.identityId
                ?: return@checkServerCredentialState completion(null, error ?: ZSMError("No identity found for user: $userId", ZSMErrorCode.USER_NOT_ENROLLED))
            proceed(identityId)
        }
    }

    private fun recordIdentity(userId: String, identityId: String) {
        relyingParty.setIdentityID(identityId)
        EnrollmentMapper.updateEnrollment(context, userId) { it.copy(identityId = identityId) }
    }

    private fun metadataOf(mpcMetadata: Map<String, Any?>?, identityId: String): Map<String, Any> {
        val metadata = mutableMapOf<String, Any>()
        mpcMetadata?.forEach { (key, value) -> if (value != null) metadata[key] = value }
        metadata["identity_id"] = identityId
        return metadata
    }

    private fun passkeyUnavailable() =
        ZSMError("Passkey support not available. Configure passkeyRpId in ZSMConfig to enable passkeys.")
}
