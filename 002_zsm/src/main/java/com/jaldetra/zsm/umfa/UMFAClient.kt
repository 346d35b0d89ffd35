/*
 * UMFAClient runs enrollment, authentication and unenrollment for one user identifier by combining
 * a relying-party server client with a FIDO2 client. checkEnrollment asks the FIDO2 client for a
 * stored WebAuthn credential and saves its rawId on the relying party. enroll, unenroll and
 * authenticate each call checkEnrollment first and branch on its result. enroll continues only
 * when no credential exists: identity creation and registration start on the server, a WebAuthn
 * create, registration finish, then a WebAuthn get. authenticate continues only when a credential
 * exists, asking the server for options and running a WebAuthn get. getClient keeps the relying
 * party's user identifier, config.consumerId and the cached FIDO2 client in step, so changing
 * users unbinds and discards the old client.
 */
package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.ZSMBooleanCallback
import com.jaldetra.zsm.core.ZSMClientBase
import com.jaldetra.zsm.core.ZSMConfig
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMJSONCallback
import com.jaldetra.zsm.core.ZSMLogger
import com.jaldetra.zsm.fido2.FIDO2Client
import java.util.UUID
import org.json.JSONObject

class UMFAClient : ZSMClientBase {

    /**
     * Carries per-user state across calls: userIdentifier, the credentialID set by
     * checkEnrollment, and the publicKey read during enrollment.
     */
    internal val relyingParty: RelyingParty
    /**
     * Cached FIDO2 client; getClient sets it to null when the user changes and builds a new one on
     * the next call.
     */
    private var fido2Client: FIDO2Client? = null

    constructor(
        context: Context,
        config: ZSMConfig,
        relyingParty: RelyingParty
    ) : super(context, config) {
        this.relyingParty = relyingParty
        // A client is created at construction, but getClient may replace it before first use.
        this.fido2Client = FIDO2Client(context, config)
    }

    /**
     * Both elvis throws run while the arguments are built, so a config missing authenticationHost
     * or apiKey fails with IllegalStateException before the primary constructor runs.
     */
    constructor(context: Context, config: ZSMConfig) : this(
        context,
        config,
        RelyingParty(
            config.authenticationHost ?: throw IllegalStateException("Missing authenticationHost"),
            config.apiKey ?: throw IllegalStateException("Missing apiKey"),
            config.applicationId,
            context
        )
    )

    private fun getClient(newUserIdentifier: String): FIDO2Client {
        // A reset happens if either copy of the identifier differs. For example, relyingParty "a",
        // consumerId "a", new "b" unbinds and drops the client. If relyingParty is "a" but
        // consumerId is still "b", calling with "a" also resets.
        if (newUserIdentifier != relyingParty.userIdentifier || newUserIdentifier != config.consumerId) {
            relyingParty.unbind()
            fido2Client = null
        }

        // Both values are written here so a later call with the same identifier matches both
        // checks and keeps the cached client.
        relyingParty.userIdentifier = newUserIdentifier
        config.consumerId = newUserIdentifier

        // A new client is built from config, which now carries the new consumerId.
        val client = fido2Client ?: FIDO2Client(context, config)
        fido2Client = client
        return client
    }

    /**
     * There are three outcomes: an error, a credential JSON with empty metadata, or all three
     * values null, meaning not enrolled.
     */
    fun checkEnrollment(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // A random trace ID links the start and end log lines of one call.
        val traceId = UUID.randomUUID().toString()
        ZSMLogger.log("checkEnrollment started TID: $traceId")

        val client = getClient(userId)
        // The client is reconfigured after getClient has updated config.consumerId.
        client.configure(config)

        client.webauthnRetrieveWithTraceId(traceId) { result, metadata, error ->
            when {
                error != null -> {
                    ZSMLogger.log("checkEnrollment failed TID: $traceId - ${error.message}")
                    completion(null, null, error)
                }
                result != null -> {
                    // org.json get throws JSONException if rawId is absent. The stored value is
                    // later passed to authenticationStart by webauthnPartialGet.
                    val credentialID = result.get("rawId").toString()
                    relyingParty.credentialID = credentialID
                    ZSMLogger.log("checkEnrollment completed TID: $traceId - credential found")
                    completion(result, emptyMap(), null)
                }
                else -> {
                    ZSMLogger.log("checkEnrollment completed TID: $traceId - no credential found")
                    // Callers treat this all-null result as "not enrolled", which is distinct from
                    // a failure.
                    completion(null, null, null)
                }
            }
        }
    }

    /**
     * Callback overload that forwards the three values unchanged.
     */
    fun checkEnrollment(userId: String, callback: ZSMJSONCallback) {
        checkEnrollment(userId) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    fun enroll(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        // An existing credential becomes an "already enrolled" error. Registration starts only
        // when the lookup returns no result and no error.
        checkEnrollment(userId) { retrieveResult, _, retrieveError ->
            when {
                retrieveError != null -> {
                    completion(null, null, retrieveError)
                }
                retrieveResult != null -> {
                    completion(null, null, ZSMError("User is already enrolled"))
                }
                else -> {
                    webauthnCreateThenPartialGet(userId, completion)
                }
            }
        }
    }

    fun enroll(userId: String, callback: ZSMJSONCallback) {
        enroll(userId) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    /**
     * Four asynchronous steps run in a chain. The first failure reports through completion and
     * stops the rest.
     */
    private fun webauthnCreateThenPartialGet(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        ZSMLogger.log("Calling checkIdentity with userId: $userId and applicationId: ${config.applicationId}")

        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        val client = getClient(userId)

        // The callback's result is only checked for null; the creation options are read afterwards
        // from relyingParty.publicKey.
        relyingParty.createIdentityThenRegistrationStart(userId) { result, error ->
            if (error != null || result == null) {
                ZSMLogger.log("checkIdentity failed: ${error?.message}")
                completion(null, null, ZSMError("Failed to verify identity for user: $userId - ${error?.message}"))
                return@createIdentityThenRegistrationStart
            }

            val publicKey = relyingParty.publicKey
            if (publicKey == null) {
                completion(null, null, ZSMError("Identity check did not return a Public Key"))
                return@createIdentityThenRegistrationStart
            }

            client.webauthnCreate(publicKey) { credential, _, creationError ->
                if (creationError != null || credential == null) {
                    ZSMLogger.log("WebAuthn credential creation failed for user: $userId - ${creationError?.message}")
                    completion(null, null, ZSMError("WebAuthn credential creation failed for user: $userId - ${creationError?.message}"))
                    return@webauthnCreate
                }

                relyingParty.registrationFinishAuthenticationStart(userId, credential) { rcrJSON, error ->
                    if (error != null || rcrJSON == null) {
                        ZSMLogger.log("registrationFinish failed: ${error?.message}")
                        completion(null, null, ZSMError("Failed to complete registration for user: $userId - ${error?.message}"))
                        return@registrationFinishAuthenticationStart
                    }

                    // getJSONObject throws if "rcr" is missing, while a missing "publicKey" inside
                    // it yields null and is reported as an error.
                    val rcrPublicKey = rcrJSON.getJSONObject("rcr").optJSONObject("publicKey")
                    if (rcrPublicKey == null) {
                        completion(null, null, ZSMError("Unable to retrieve public key from Relying Party Server"))
                        return@registrationFinishAuthenticationStart
                    }

                    // Right after creation, a WebAuthn get runs with the server's authentication
                    // options. Its result is what enroll returns.
                    client.webauthnGet(rcrPublicKey) { getResult, _, getError ->
                        if (getError != null || getResult == null) {
                            // When the get returns neither a result nor an error, the error
                            // message reads "Authentication failed".
                            completion(null, null, getError ?: ZSMError(getError?.message ?: "Authentication failed"))
                            return@webauthnGet
                        }
                        completion(getResult, emptyMap(), null)
                    }
                }
            }
        }
    }

    /**
     * Only enrolled users are unbound. The JSON from unbind is discarded and success is reported
     * as true with empty metadata.
     */
    fun unenroll(userId: String, completion: (Boolean, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(false, null, ZSMError("User ID is missing"))
            return
        }

        checkEnrollment(userId) { retrieveResult, _, retrieveError ->
            when {
                retrieveError != null -> {
                    completion(false, null, retrieveError)
                }
                retrieveResult == null -> {
                    completion(false, null, ZSMError("User is not enrolled"))
                }
                else -> {
                    // This calls the user-specific unbind override below, which resets the relying
                    // party before unbinding the FIDO2 client.
                    unbind(userId) { _, _, unbindError ->
                        if (unbindError != null) {
                            completion(false, null, unbindError)
                        } else {
                            completion(true, emptyMap(), null)
                        }
                    }
                }
            }
        }
    }

    fun unenroll(userId: String, callback: ZSMBooleanCallback) {
        unenroll(userId) { success, metadata, error ->
            callback.onComplete(success, metadata, error)
        }
    }

    /**
     * A user without a stored credential gets "User is not enrolled" and never reaches the server.
     */
    fun authenticate(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        checkEnrollment(userId) { retrieveResult, _, retrieveError ->
            when {
                retrieveError != null -> {
                    completion(null, null, retrieveError)
                }
                retrieveResult == null -> {
                    completion(null, null, ZSMError("User is not enrolled"))
                }
                else -> {
                    webauthnPartialGet(userId, completion)
                }
            }
        }
    }

    fun authenticate(userId: String, callback: ZSMJSONCallback) {
        authenticate(userId) { result, metadata, error ->
            callback.onComplete(result, metadata, error)
        }
    }

    /**
     * Relies on relyingParty.credentialID having been set by the checkEnrollment call in
     * authenticate just before.
     */
    private fun webauthnPartialGet(userId: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        if (userId.isBlank()) {
            completion(null, null, ZSMError("User ID is missing"))
            return
        }

        val client = getClient(userId)

        relyingParty.authenticationStart(userId, relyingParty.credentialID) { response, error ->
            if (error != null || response == null) {
                val errorMessage = error?.message ?: "Unknown error during authentication start"
                ZSMLogger.log("authenticationStart failed: $errorMessage")
                completion(null, null, ZSMError(errorMessage))
                return@authenticationStart
            }

            ZSMLogger.log("Authentication start response: $response")

            // Safe extraction of nested JSON object
            val rcr = response.optJSONObject("rcr")
            val publicKey = rcr?.optJSONObject("publicKey")

            if (publicKey == null) {
                completion(null, null, ZSMError("Authentication failed: Missing `publicKey` inside `rcr`"))
                return@authenticationStart
            }

            client.webauthnGet(publicKey) { result, _, webauthnError ->
                if (webauthnError != null || result == null) {
                    ZSMLogger.log("webauthnGet failed: ${webauthnError?.message}")
                    // Both a WebAuthn error and a null result are reported as "Authentication
                    // failed", followed by the error message when there is one.
                    completion(null, null, ZSMError("Authentication failed: ${webauthnError?.message}"))
                    return@webauthnGet
                }

                completion(result, emptyMap(), null)
            }
        }
    }

    /**
     * The relying party is always reset. When no FIDO2 client is cached, completion is not called.
     */
    override fun unbind(completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        relyingParty.unbind()
        fido2Client?.unbind(completion)
    }

    /**
     * Same as above, but the user is passed through to the FIDO2 client's unbind.
     */
    override fun unbind(user: String, completion: (JSONObject?, Map<String, String>?, ZSMError?) -> Unit) {
        relyingParty.unbind()
        fido2Client?.unbind(user, completion)
    }

    companion object {
        /**
         * Evaluates to "UMFAClient 2.4.2", since simpleName gives the bare class name.
         */
        @JvmField val versionString: String = UMFAClient::class.simpleName + " 2.4.2"
    }
}
