package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import com.jaldetra.zsm.fido2.MPCNetworkClient
import org.json.JSONObject

@Suppress("UNUSED_PARAMETER")
class UMFAClient : ZSMClientBase {

    constructor(context: Context, config: ZSMConfig) : this(context, config, null)

    private val mpcNetworkClient: MPCNetworkClient
    private val relyingParty: RelyingParty
    private val credentialManager: CredentialManager
    private val mpcService: MpcService

    // MARK: - List Registered Users

    fun listRegisteredUsers(): List<String> {
        ZSMLogger.log(
            "[UMFA] Current config - consumerId: ${config.consumerId}, identityId: ${config.identityId}"
        )
        // A short-lived FIDO2Client is built on every call. The registry receives a lambda that
        // lists consumer ids through this client.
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

        // A blank id gives an error object instead of throwing. The id is checked after
        // transformUserIdentifier, so input that transforms to blank is also rejected.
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
        // A stored NONE state is treated like no state, so the credential manager's view is used
        // instead.
        val localState = enrollment?.state?.takeIf { it != CredentialManager.CredentialState.NONE }
            ?: credentialManager.getCredentialState(transformedUserId)
        // Each field falls back on its own, so a partial stored enrollment is completed from other
        // local stores.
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

        // forceRemoteCheck short-circuits here, so the helper only decides the case where no
        // remote check was forced.
        val shouldCheckServer = forceRemoteCheck || shouldCheckServerForEnrollmentInfo(localInfo, forceRemoteCheck)
        ZSMLogger.log("[UMFA] checkAllEnrollments shouldCheckServer=$shouldCheckServer", level = LogLevel.INFO)
        if (!shouldCheckServer) {
            ZSMLogger.log("[UMFA] checkAllEnrollments returning localInfo=$localInfo", level = LogLevel.INFO)
            completion(localInfo, emptyMap(), null)
            return
        }

        relyingParty.getRemoteEnrollmentDetails(transformedUserId) { response, stateError ->
            ZSMLogger.log("[UMFA] checkAllEnrollments getRemoteEnrollmentDetails returned stateError=${stateError?.message ?: "<nil>"}", level = LogLevel.INFO)
            // With no response the caller still gets the local view, together with whatever error
            // was reported. The result can be non-null even when the error is set.
            if (response == null) {
                completion(localInfo, emptyMap(), stateError)
                return@getRemoteEnrollmentDetails
            }
            ZSMLogger.log("[UMFA] checkAllEnrollments remote response=$response", level = LogLevel.INFO)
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
        // This adapts the lambda form for callers that pass a ZSMJSONCallback.
        checkAllEnrollments(userId, forceRemoteCheck) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    private fun normalizedEnrollmentInfo(enrollment: UserEnrollmentInfo): JSONObject {
        // A null or NONE state yields false for both flags.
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
            // enrollmentActive tracks only MPC, so a passkey-only user still counts as inactive
            // and triggers a server check.
            put("enrollmentActive", hasMpc)
            put("passkeySupported", passkeySupported)
            put("passkeyEligible", passkeySupported && hasPasskey)
            put("hasLocalPasskey", hasPasskey)
            // Before any server call, the remote flag simply mirrors the local state.
            put("hasRemotePasskey", hasPasskey)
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
        val hasRemotePasskey = when {
            // An explicit JSON null counts as "no remote passkey", the same as a missing key.
            enrollmentInfo.isNull("hasRemotePasskey") -> false
            else -> enrollmentInfo.optBoolean("hasRemotePasskey", false)
        }

        // Go to the server when the device supports passkeys but neither side is known to hold
        // one, or when there is no active MPC enrollment. For example, passkeySupported=true, no
        // passkey and MPC active gives true, and MPC_ONLY on a device without passkey support
        // gives false.
        return (passkeySupported && !hasRemotePasskey && !hasLocalPasskey) || !enrollmentActive
    }

    private fun mergeEnrollmentInfo(
        localInfo: JSONObject,
        serverDetails: RelyingParty.ServerCredentialState
    ): JSONObject {
        // The string round trip gives a separate copy, so the puts below never change localInfo.
        // The fallback paths still hand localInfo to callers.
        val mergedInfo = JSONObject(localInfo.toString())

        val localHasMpc = localInfo.optBoolean("hasZSMCred", false)
        val localHasPasskey = localInfo.optBoolean("hasLocalPasskey", false)
        val effectiveMpc = localHasMpc || serverDetails.hasMpcCredential
        val effectivePasskey = localHasPasskey || serverDetails.hasPasskeyCredential

        serverDetails.identityId?.let { identityId ->
            identityId.takeIf { it.isNotEmpty() }?.let { mergedInfo.put("identity_id", it) }
        }

        serverDetails.bootstrapRcr?.let { rcr ->
            mergedInfo.put("pkpCredential", rcr)
            // A passkey credential id known locally always wins. The RCR's id only fills the gap
            // when there was none.
            if (mergedInfo.isNull("pkpCredentialID")) {
                val passkeyCredentialId = extractRemotePasskeyCredentialId(rcr)
                if (passkeyCredentialId != null) {
                    mergedInfo.put("pkpCredentialID", passkeyCredentialId)
                    mergedInfo.put("pkpCredID", passkeyCredentialId)
                }
            }
        }

        // A credential counts if either the device or the server has it. For example, local
        // MPC_ONLY plus a server passkey gives BOTH.
        val mergedState = when {
            effectiveMpc && effectivePasskey -> CredentialManager.CredentialState.BOTH
            effectiveMpc -> CredentialManager.CredentialState.MPC_ONLY
            effectivePasskey -> CredentialManager.CredentialState.PASSKEY_ONLY
            else -> CredentialManager.CredentialState.NONE
        }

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
        // After the merge this always equals effectivePasskey. The server-only flags are in
        // hasMpcRemote and hasPasskeyRemote.
        mergedInfo.put("hasRemotePasskey", localHasPasskey || serverDetails.hasPasskeyCredential)
        mergedInfo.put("hasMpcRemote", serverDetails.hasMpcCredential)
        mergedInfo.put("hasPasskeyRemote", serverDetails.hasPasskeyCredential)
        mergedInfo.put("hasRcr", serverDetails.bootstrapRcr != null)

        return mergedInfo
    }

    private fun extractRemotePasskeyCredentialId(rcr: JSONObject): String? {
        val allowCredentials = rcr.optJSONObject("publicKey")?.optJSONArray("allowCredentials")
            ?: return null
        if (allowCredentials.length() == 0) return null
        // Only the first allowCredentials entry is used. optString gives "" for a missing id, and
        // that becomes null here.
        return allowCredentials.optJSONObject(0)?.optString("id")?.takeIf { it.isNotEmpty() }
    }

    // MARK: - MPC credential

    private fun createZSMCredential(
        userId: String,
        completion: (JSONObject?, Map<String, Any>?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[ZSM Credential] Creating MPC credential via MpcService")
        mpcService.createMpcCredential(userId) { result, error ->
            if (error != null) {
                completion(null, mapOf<String, Any>(), error)
                return@createMpcCredential
            }
            // A null result with a null error reaches the caller as null data and no error, so
            // callers must handle both being absent.
            if (result != null) {
                // The same credential id is published under several key names, in both the JSON
                // data and the metadata map.
                val data = JSONObject().apply {
                    put("credentialId", result.credentialId)
                    put("clientCredentialId", result.credentialId)
                    put("deviceCredentialId", result.credentialId)
                    put("serverCredentialId", result.credentialId)
                    put("clientPublicKey", result.clientPublicKey)
                    put("mpc_credential", result.clientPublicKey)
                    put("keyShareIndex", result.keyShareIndex)
                }
                val metadata = mapOf<String, Any>(
                    "credentialId" to result.credentialId,
                    "clientCredentialId" to result.credentialId,
                    "deviceCredentialId" to result.credentialId,
                    "serverCredentialId" to result.credentialId,
                    "mpc_credential" to result.clientPublicKey,
                    "clientPublicKey" to result.clientPublicKey,
                    "keyShareIndex" to result.keyShareIndex
                )
                completion(data, metadata, null)
            } else {
                completion(null, mapOf<String, Any>(), null)
            }
        }
    }

}
