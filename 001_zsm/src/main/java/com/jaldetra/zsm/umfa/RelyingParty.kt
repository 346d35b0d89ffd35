package com.jaldetra.zsm.umfa

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jaldetra.zsm.core.HttpHeaders
import com.jaldetra.zsm.core.LogLevel
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Represents the Relying Party server with the endpoints needed to register and authenticate users.
 */
class RelyingParty(
    private val host: String,
    private val apiKey: String,
    private val applicationId: String,
    private val applicationEnvironment: String?,
    private val context: Context,
    seededMetadata: JSONObject? = null
) {

    companion object {
        /**
         * Normalize credential ID to base64url format (no padding).
         */
        fun normalizeCredentialId(credentialId: String?): String? {
            // Null and empty input are returned unchanged. Other input is mapped like this:
            // "ab+/cd==" becomes "ab-_cd".
            if (credentialId.isNullOrEmpty()) return credentialId
            
            // Convert base64 to base64url
            val normalized = credentialId
                .replace('+', '-')  // Standard add -> URL-safe
                .replace('/', '_')  // Standard slash -> URL-safe underline
                .trimEnd('=')       // Remove padding
            
            // The log entry is written only when the mapping actually changed something.
            if (normalized != credentialId) {
                ZSMLogger.log("Normalized credential ID: $credentialId -> $normalized", LogLevel.TRACE)
            }
            
            return normalized
        }
    }

    internal var publicKey: JSONObject? = null
    internal var metadata: JSONObject? = seededMetadata  // Optional metadata sent with each request
    private var customerDefinedIdentifier: String? = null
    
    internal var credentialID: String? = null
    
    // Server-generated identity ID for this user
    // This is retrieved from the server during check-identity, authentication/start
    // or create-identity-then-start and stored locally in enrollment records
    internal var identityID: String? = null

    // Additional body properties for the relying party server
    private var addlRelyingPartyBodyProps: JSONObject? = null

    /**
     * With one worker thread, requests run one at a time in the order they were submitted, so a
     * slow call delays every later one.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Every callback from makePostRequest is posted to the main looper, so the field updates in
     * the response handlers below run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getUserIdentifier(): String? = customerDefinedIdentifier

    /**
     * Property form of getUserIdentifier/setUserIdentifier, which the client uses alike.
     */
    internal var userIdentifier: String?
        get() = customerDefinedIdentifier
        set(value) { customerDefinedIdentifier = value }

    fun setUserIdentifier(identifier: String) {
        customerDefinedIdentifier = identifier
    }

    fun getCredentialID(): String? = credentialID

    fun setCredentialID(id: String) {
        // Normalize credential ID when it's set (avoids needing to normalize on every read)
        credentialID = normalizeCredentialId(id)
    }

    fun getIdentityID(): String? = identityID

    fun setIdentityID(id: String) {
        identityID = id
    }

    /**
     * Unbinds the relying party
     */
    fun unbind() {
        // metadata, the extra body properties and pending requests are not touched here.
        customerDefinedIdentifier = null
        credentialID = null
        identityID = null  // Clear identity ID
        publicKey = null
    }

    private fun makePostRequest(endpoint: String, body: JSONObject, traceId: String?, callback: (JSONObject?, ZSMError?) -> Unit) {
        executor.execute {
            // Slashes are trimmed on both sides so the parts join with exactly one, e.g. host "h/"
            // and endpoint "/api/x" give "h/api/x".
            val url: URL
            val connection: HttpURLConnection
            try {
                url = URL("${host.trimEnd('/')}/${endpoint.trimStart('/')}")
                connection = url.openConnection() as HttpURLConnection
            } catch (e: Exception) {
                // A host without a scheme fails here, before any request; the caller still hears.
                mainHandler.post { callback(null, RelyingPartyError(e, traceId)) }
                return@execute
            }

            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                connection.setRequestProperty("Content-Type", "application/json")
                HttpHeaders.addCommonHeaders(connection)
                connection.doOutput = true

                // Add additional properties and application environment if provided
                val jsonBody = JSONObject(body.toString())
                
                // Always add application_id to the request body
                if (!jsonBody.has("application_id")) {
                    jsonBody.put("application_id", applicationId)
                }

                // add additional properties
                addlRelyingPartyBodyProps?.let { addl ->
                    addl.keys().forEach { key ->
                        jsonBody.put(key, addl.get(key))
                    }
                }

                // add application environment
                applicationEnvironment?.let { env ->
                    jsonBody.put("environment", env)
                }
                
                // Add metadata if available
                metadata?.let { meta ->
                    if (meta.length() > 0 && !jsonBody.has("metadata")) {
                        jsonBody.put("metadata", meta)
                    }
                }
                
                // Log the request details before sending
                ZSMLogger.log("====== POST REQUEST ======", LogLevel.TRACE)
                ZSMLogger.log("URL: $url", LogLevel.TRACE)
                ZSMLogger.log("Headers:", LogLevel.TRACE)
                // Only the first 8 characters of the key go to the log.
                ZSMLogger.log("  Authorization: Bearer ${apiKey.take(8)}...", LogLevel.TRACE) // Only show first 8 chars of API key
                ZSMLogger.log("  Content-Type: application/json", LogLevel.TRACE)
                // getRequestProperties() throws IllegalStateException once the connection is
                // connected, so this logging has to stay before the output stream is opened below.
                connection.getRequestProperties().forEach { (key, values) ->
                    if (key != "Authorization") { // Already logged above
                        ZSMLogger.log("  $key: ${values.joinToString(", ")}", LogLevel.TRACE)
                    }
                }
                ZSMLogger.log("Body: $jsonBody", LogLevel.TRACE)
                ZSMLogger.log("==========================", LogLevel.TRACE)
                
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonBody.toString())
                    writer.flush()
                }

                val responseCode = connection.responseCode
                // Only 2xx responses read inputStream; any other code reads errorStream, which is
                // null when the server sent no body. That reads as an empty body, so the status
                // still reaches the caller.
                val inputStream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val response = BufferedReader(InputStreamReader(inputStream ?: "".byteInputStream())).use { reader ->
                    reader.readText()
                }

                if (responseCode in 200..299) {
                    ZSMLogger.log("Request successful ($url) - $response", LogLevel.TRACE)
                    // Parsed here, so a body that is not JSON ends in the catch below and not on
                    // the main thread.
                    val json = JSONObject(response)
                    mainHandler.post {
                        callback(json, null)
                    }
                } else {
                    // Try to parse error message from JSON response
                    val errorMessage = try {
                        val jsonResponse = JSONObject(response)
                        // If the error body is JSON without an "error" field, or is not JSON, the
                        // raw body text becomes the message.
                        jsonResponse.optString("error", response)
                    } catch (e: Exception) {
                        response
                    }
                    
                    ZSMLogger.log("Request failed ($url) - HTTP $responseCode - $errorMessage", LogLevel.ERROR)
                    mainHandler.post {
                        callback(
                            null,
                            RelyingPartyResponseError(responseCode, errorMessage, traceId)
                        )
                    }
                }
            } catch (e: Exception) {
                ZSMLogger.log("Network request failed ($url): ${e.message}", LogLevel.ERROR)
                mainHandler.post {
                    callback(null, RelyingPartyError(e, traceId))
                }
            } finally {
                // Disconnect runs after the body has been fully read, whatever the outcome.
                connection.disconnect()
            }
        }
    }

    /**
     * Makes authentication request to the Relying Party Server using POST method
     * @param userId Identifier of the user
     * @param credentialId Credential ID to authenticate with
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call; receives a RelyingPartyError
     *   if no credential ID is provided or if the server call fails
     */
    fun authenticationStart(
        userId: String,
        credentialId: String?,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        // Only null is rejected here; an empty string is sent to the server as is.
        if (credentialId == null) {
            callback(null, RelyingPartyError("No credential ID provided", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, traceId))
            return
        }

        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            put("credential_id", credentialId)
            identityID?.let { put("identity_id", it) }
        }

        ZSMLogger.log("Authentication request payload: $body", LogLevel.TRACE)

        makePostRequest("api/webauthn/authentication/start", body, traceId) { response, error ->
            // If identity_id is returned from authentication/start, store it for enrollment mapper
            if (response != null) {
                val identityId = response.optString("identity_id", "")
                // Unlike the registration and check-identity paths, this path never overwrites an
                // identity ID that is already known; it only fills an empty one.
                if (!identityId.isNullOrEmpty() && identityID == null) {
                    identityID = identityId
                    ZSMLogger.log("Identity ID retrieved during authentication: $identityId", LogLevel.TRACE)
                    
                    // Store the identity ID mapping in enrollment records
                    EnrollmentMapper.updateEnrollment(context, userId) { enrollment ->
                        enrollment.copy(identityId = identityId)
                    }
                    ZSMLogger.log("Stored identity mapping: $userId -> $identityId", LogLevel.TRACE)
                }
            }
            callback(response, error)
        }
    }

    /**
     * Starts registration process and creates identity on the server using POST method
     * @param userId Identifier of the user
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    internal fun createIdentityThenRegistrationStart(
        userId: String,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
        }

        makePostRequest("api/webauthn/registration/create-identity-then-start", body, traceId) { response, error ->
            if (response != null) {
                // A successful response must contain ccr.publicKey; getJSONObject throws if either
                // level is missing, and that happens before the caller's callback runs.
                publicKey = response.getJSONObject("ccr").getJSONObject("publicKey")
                
                // Retrieve and store identity_id from the response
                val identityId = response.optString("identity_id", "")
                // An identity ID returned here always replaces the stored one and is persisted for
                // this userId.
                if (!identityId.isNullOrEmpty()) {
                    identityID = identityId
                    ZSMLogger.log("Identity ID retrieved: $identityId", LogLevel.TRACE)
                    
                    // Store the identity ID mapping in enrollment records
                    EnrollmentMapper.updateEnrollment(context, userId) { enrollment ->
                        enrollment.copy(identityId = identityId)
                    }
                    ZSMLogger.log("Stored identity mapping: $userId -> $identityId", LogLevel.TRACE)
                }
            }
            callback(response, error)
        }
    }

    /**
     * Starts registration process for an existing identity using POST method
     * This method does NOT create a new identity - it expects an identity to already exist
     * Use this to create multiple credentials for the same identity
     * @param userId Identifier of the user
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    internal fun registrationStart(
        userId: String,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            // Include server-provided identity_id if we have it (from check-identity or previous registration)
            identityID?.let { put("identity_id", it) }
        }

        makePostRequest("api/webauthn/registration/start", body, traceId) { response, error ->
            if (response != null) {
                publicKey = response.getJSONObject("ccr").getJSONObject("publicKey")
                ZSMLogger.log("Registration start (no identity creation) successful for user: $userId", LogLevel.TRACE)
            }
            callback(response, error)
        }
    }

    /**
     * Sends the client credential to server to complete the registration using POST method
     * @param userId Identifier of the user
     * @param credential Credential object containing the attestation response
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    internal fun registrationFinish(
        userId: String,
        credential: JSONObject,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            put("credential", credential)
            // Include identity_id if we have it
            identityID?.let { put("identity_id", it) }
        }

        makePostRequest("api/webauthn/registration/finish", body, traceId) { response, error ->
            if (response != null) {
                // Extract and store the credential ID from the raw credential
                credentialID = if (credential.has("rawId")) {
                    normalizeCredentialId(credential.getString("rawId"))
                } else null
                
                ZSMLogger.log("Registration finish successful for user: $userId, credential: $credentialID", LogLevel.TRACE)
            }
            callback(response, error)
        }
    }

    /**
     * Check if server-side identity exists for the given UserID using POST method
     * @param userId Identifier of the user
     * @param createNewIdentity When true, the server should create a new identity using the UserID
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    fun checkServerSideIdentity(
        userId: String,
        createNewIdentity: Boolean = false,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        // The identifier is stored before the request, so it stays set even if the call fails.
        customerDefinedIdentifier = userId
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)  // Always include application_id
            if (createNewIdentity) {
                // The flag is sent as the string "true", not a JSON boolean, and the key is left
                // out entirely when false.
                put("create_new_identity", "true")
            }
        }

        makePostRequest("api/umfa/check-identity", body, traceId) { response, error ->
            if (response != null) {
                // Retrieve and store identity_id from check-identity response
                val identityId = response.optString("identity_id", "")
                if (!identityId.isNullOrEmpty()) {
                    identityID = identityId
                    ZSMLogger.log("Identity ID retrieved from check-identity: $identityId", LogLevel.TRACE)
                    
                    // Store the identity ID mapping in enrollment records
                    EnrollmentMapper.updateEnrollment(context, userId) { enrollment ->
                        enrollment.copy(identityId = identityId)
                    }
                    ZSMLogger.log("Stored identity mapping: $userId -> $identityId", LogLevel.TRACE)
                }
            }
            callback(response, error)
        }
    }

    // Passkey (Platform Authenticator) Operations

    /**
     * Make passkey registration start request to the Relying Party Server
     * @param userId Identifier of the user
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    fun pkpRegistrationStart(
        userId: String,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        val stack = Throwable().stackTrace
        // Index 0 is this method and index 1 is its direct caller; the result is used only for
        // logging.
        val caller = stack.getOrNull(1)
        val callerLabel = caller?.let { "${it.className.substringAfterLast('.')}.${it.methodName}" } ?: "unknown"
        ZSMLogger.log("[TRACE-PK] >>> pkpRegistrationStart CALLED from: $callerLabel", LogLevel.INFO)
        ZSMLogger.log("[PKP] Starting passkey registration for user: $userId")
        
        // application_id must be in the body (makePostRequest will add it if missing, but we set it explicitly)
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            // Always provide explicit chain_handoff
            put("chain_handoff", "internal")
            // No chain credential
            put("chain_credential_id", JSONObject.NULL)
        }
        
        makePostRequest("api/passkey/registration/create-identity-then-start", body, traceId) { response, error ->
            if (error == null && response != null) {
                try {
                    val ccr = response.optJSONObject("ccr")
                    val publicKey = ccr?.optJSONObject("publicKey")
                    
                    if (publicKey != null) {
                        // Extract authenticatorSelection from the publicKey for debugging
                        val authSelection = publicKey.optJSONObject("authenticatorSelection")
                        if (authSelection != null) {
                            ZSMLogger.log("🔍 authenticatorSelection from server: $authSelection")
                        }
                    }
                    
                    // This flow also requires publicKey.user; the existing-identity variant below
                    // accepts any publicKey.
                    if (publicKey != null) {
                        val user = publicKey.optJSONObject("user")
                        if (user != null) {
                            ZSMLogger.log("[PKP] Passkey registration start successful for user: $userId")
                            callback(response, null)
                        } else {
                            ZSMLogger.log("[PKP] User for the Platform Authority Challenge Public Key's user node was not found!", LogLevel.ERROR)
                            callback(null, ZSMError("User for the Platform Authority Challenge Public Key's user node was not found!"))
                        }
                    } else {
                        ZSMLogger.log("[PKP] Platform Authority Challenge's Public Key was not found!", LogLevel.ERROR)
                        callback(null, ZSMError("Platform Authority Challenge's Public Key was not found!"))
                    }
                } catch (e: Exception) {
                    ZSMLogger.log("[PKP] Error processing passkey registration start: ${e.message}", LogLevel.ERROR)
                    callback(null, ZSMError("Error processing passkey registration start: ${e.message}"))
                }
            } else {
                ZSMLogger.log("[PKP] Unable to retrieve Platform Authority Challenge from Relying Party Server: ${error?.message}", LogLevel.ERROR)
                callback(null, error ?: ZSMError("Platform Authority Challenge not retrieved"))
            }
        }
    }
    
    /**
     * Make passkey registration start request for an EXISTING identity (no new identity created)
     * Use this when adding a passkey credential to an identity that already has MPC credentials
     * @param userId Identifier of the user
     * @param identityId The server-provided identity_id from check-identity or previous registration
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param chainCredentialId Optional existing credential ID to chain from
     * @param callback Callback method to handle the response from method call
     */
    fun pkpRegistrationStartForExistingIdentity(
        userId: String,
        identityId: String,
        traceId: String? = UUID.randomUUID().toString(),
        chainCredentialId: String? = null,
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Starting passkey registration for existing identity: $identityId (chainCredentialId=${chainCredentialId ?: "none"})")
        
        // Use /api/passkey/registration/create-identity-then-start endpoint
        // but this time we're adding a credential to an existing identity, not creating a new one
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("identity_id", identityId)
            put("application_id", applicationId)
            // Provide explicit chain_handoff
            put("chain_handoff", "internal")
            // If we have an existing credential (e.g., MPC), chain from it
            if (chainCredentialId != null) {
                put("chain_credential_id", chainCredentialId)
            } else {
                put("chain_credential_id", JSONObject.NULL)
            }
        }
        
        makePostRequest("api/passkey/registration/create-identity-then-start", body, traceId) { response, error ->
            if (error == null && response != null) {
                try {
                    val ccr = response.optJSONObject("ccr")
                    val publicKey = ccr?.optJSONObject("publicKey")
                    
                    if (publicKey != null) {
                        ZSMLogger.log("[PKP] Registration start successful for existing identity")
                        callback(response, null)
                    } else {
                        ZSMLogger.log("[PKP] Platform Authority Challenge's Public Key was not found!", LogLevel.ERROR)
                        callback(null, ZSMError("Platform Authority Challenge's Public Key was not found!"))
                    }
                } catch (e: Exception) {
                    ZSMLogger.log("[PKP] Error processing passkey registration start for existing identity: ${e.message}", LogLevel.ERROR)
                    callback(null, ZSMError("Error processing passkey registration start: ${e.message}"))
                }
            } else {
                ZSMLogger.log("[PKP] Unable to retrieve Platform Authority Challenge for existing identity: ${error?.message}", LogLevel.ERROR)
                callback(null, error ?: ZSMError("Platform Authority Challenge not retrieved"))
            }
        }
    }
    
    /**
     * Make passkey registration finish request to the Relying Party Server
     * @param userId Identifier of the user
     * @param paCredential Platform Authenticator Credential from registration
     * @param preserveMpcCredential When true, do NOT overwrite the stored [credentialID];
     *   the passkey credential ID is still added to the result as "credentialID".
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    fun pkpRegistrationFinish(
        userId: String,
        paCredential: JSONObject,
        preserveMpcCredential: Boolean = false,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Finishing passkey registration")
        
        // Either id or rawId is enough; only a credential with neither is rejected before any
        // request is made.
        if (!paCredential.has("id") && !paCredential.has("rawId")) {
            ZSMLogger.log("[PKP] No Platform Authenticator Credential provided!", LogLevel.ERROR)
            callback(null, ZSMError("No Platform Authenticator Credential provided!"))
            return
        }
        
        // The raw credential ID is stored only when the server has accepted the registration.
        val paCredentialId = normalizeCredentialId(
            paCredential.optString("rawId", paCredential.optString("id", ""))
        ) ?: ""
        
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("credential", paCredential)
            put("application_id", applicationId)
        }
        
        makePostRequest("api/passkey/registration/finish", body, traceId) { response, error ->
            if (error == null && response != null) {
                try {
                    // Store passkey credential ID only when the caller is not
                    // preserving a previously enrolled MPC credential.
                    if (!preserveMpcCredential) {
                        // With preserveMpcCredential set, the stored ID is left as it was and the
                        // passkey ID appears only in the returned response.
                        credentialID = paCredentialId
                        ZSMLogger.log("[PKP] Passkey credential ID stored: $paCredentialId", LogLevel.TRACE)
                    } else {
                        ZSMLogger.log(
                            "[PKP] Passkey registered, but preserving existing MPC credential ID: ${credentialID}",
                            LogLevel.TRACE
                        )
                    }
                    
                    // Add credential ID to response for bookkeeping
                    val responseWithCredId = JSONObject(response.toString())
                    responseWithCredId.put("credentialID", paCredentialId)
                    
                    ZSMLogger.log("[PKP] Passkey registration finish successful", LogLevel.INFO)
                    callback(responseWithCredId, null)
                } catch (e: Exception) {
                    ZSMLogger.log("[PKP] Error processing passkey registration finish: ${e.message}", LogLevel.ERROR)
                    callback(null, ZSMError("Error processing passkey registration finish: ${e.message}"))
                }
            } else {
                ZSMLogger.log("[PKP] Platform Authenticator response was invalid: ${error?.message}", LogLevel.ERROR)
                callback(null, error ?: ZSMError("Platform Authenticator response was invalid!"))
            }
        }
    }
    
    /**
     * Make passkey authentication start request to the Relying Party Server
     * @param userId Identifier of the user
     * @param credentialId Passkey credential ID
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    fun pkpAuthenticationStart(
        userId: String,
        credentialId: String,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Starting passkey authentication for user: $userId, passkey credential: $credentialId")
        ZSMLogger.log("[PKP] Including identity_id in authentication start: $identityID")
        
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            put("credential_id", credentialId)  // Passkey credential
            
            // Provide explicit chain_handoff
            put("chain_handoff", "internal")
            
            // Include the stored credential ID as chain credential
            put("chain_credential_id", credentialID)
            
            // Include the server-generated identity ID if known
            identityID?.let { put("identity_id", it) }
        }

        makePostRequest("api/passkey/authentication/start", body, traceId) { response, error ->
            if (error == null && response != null) {
                try {
                    val rcr = response.optJSONObject("rcr")
                    val publicKey = rcr?.optJSONObject("publicKey")
                    
                    if (publicKey != null) {
                        // Check if allowCredentials is empty (discovery mode)
                        val allowCredentials = publicKey.optJSONArray("allowCredentials")
                        // A missing allowCredentials array counts as 0, the same as an empty one.
                        val credCount = allowCredentials?.length() ?: 0
                        
                        ZSMLogger.log("[PKP] allowCredentials count: $credCount (empty = discovery mode)", LogLevel.TRACE)
                        if (credCount == 0) {
                            ZSMLogger.log("[PKP] Using discoverable credential flow - platform will discover synced passkeys", LogLevel.TRACE)
                        } else {
                            ZSMLogger.log("[PKP] Using specific credential flow - credential IDs provided", LogLevel.TRACE)
                        }
                        
                        ZSMLogger.log("[PKP] Passkey authentication start successful for user: $userId")
                        callback(response, null)
                    } else {
                        ZSMLogger.log("[PKP] Public key not found in Relying Party Challenge!", LogLevel.ERROR)
                        callback(null, ZSMError("Public key not found in Relying Party Challenge!"))
                    }
                } catch (e: Exception) {
                    ZSMLogger.log("[PKP] Error processing passkey authentication start: ${e.message}", LogLevel.ERROR)
                    callback(null, ZSMError("Error processing passkey authentication start: ${e.message}"))
                }
            } else {
                ZSMLogger.log("[PKP] Unable to retrieve Platform Authority Challenge from Relying Party Server: ${error?.message}", LogLevel.ERROR)
                callback(null, error ?: ZSMError("Platform Authority Challenge not retrieved"))
            }
        }
    }
    
    /**
     * Make passkey authentication finish request to the Relying Party Server
     * @param userId Identifier of the user
     * @param paCredential Platform Authenticator Credential from authentication
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback method to handle the response from method call
     */
    fun pkpAuthenticationFinish(
        userId: String,
        paCredential: JSONObject,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[PKP] Finishing passkey authentication for user: $userId")
        
        if (!paCredential.has("id") && !paCredential.has("rawId")) {
            ZSMLogger.log("[PKP] No Platform Authenticator Credential provided!", LogLevel.ERROR)
            callback(null, ZSMError("No Platform Authenticator Credential provided!"))
            return
        }
        
        val body = JSONObject().apply {
            put("credential", paCredential)
            put("application_id", applicationId)
            put("customer_defined_identifier", userId)
            // Include the server-generated identity ID if known
            identityID?.let { put("identity_id", it) }
        }
        
        makePostRequest("api/passkey/authentication/finish", body, traceId) { response, error ->
            if (error == null && response != null) {
                try {
                    // Check if RCR is present (requires MPC auth)
                    val rcr = response.optJSONObject("rcr")
                    // A missing rcr is still treated as success; the response is passed on
                    // unchanged either way.
                    if (rcr != null) {
                        ZSMLogger.log("[PKP] Passkey authentication finish successful, RCR received for MPC authentication", LogLevel.INFO)
                    } else {
                        ZSMLogger.log("[PKP] Passkey authentication finish successful (no RCR found)", LogLevel.INFO)
                    }
                    
                    callback(response, null)
                } catch (e: Exception) {
                    ZSMLogger.log("[PKP] Error processing passkey authentication finish: ${e.message}", LogLevel.ERROR)
                    callback(null, ZSMError("Error processing passkey authentication finish: ${e.message}"))
                }
            } else {
                ZSMLogger.log("[PKP] Platform Authenticator response was invalid: ${error?.message}", LogLevel.ERROR)
                callback(null, error ?: ZSMError("Platform Authenticator response was invalid!"))
            }
        }
    }
    
    /**
     * State of credentials on the server for a user
     * 
     * @param hasMpcCredential Whether the user has a ZSM/MPC credential registered
     * @param hasPasskeyCredential Whether the user has a Passkey credential registered
     * @param identityId The server-generated identity ID
     * @param bootstrapRcr Optional RCR from bootstrap call, available for immediate authentication
     */
    data class ServerCredentialState(
        val hasMpcCredential: Boolean,
        val hasPasskeyCredential: Boolean,
        val identityId: String?,
        val bootstrapRcr: JSONObject?
    )
    
    /**
     * Check server-side credential state for a user
     * Uses POST /api/passkey/bootstrap/start endpoint
     * 
     * @param userId Identifier of the user
     * @param traceId Optional trace ID used to correlate the request with other steps
     * @param callback Callback with ServerCredentialState containing credential flags, identity ID, and optional RCR
     */
    fun checkServerCredentialState(
        userId: String,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (ServerCredentialState?, ZSMError?) -> Unit
    ) {
        ZSMLogger.log("[RelyingParty] Checking server credential state for user: $userId")
        
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            identityID?.let { put("identity_id", it) }
        }
        
        makePostRequest("api/passkey/bootstrap/start", body, traceId) { response, error ->
            if (error == null && response != null) {
                try {
                    // Check if response contains an error message (user not found or credential issues)
                    val message = response.optString("message", "")
                    // A non-empty message that matches none of these phrases falls through to the
                    // normal field parsing below.
                    if (message.isNotEmpty()) {
                        // Messages are matched by substring, and "not found" takes priority: a
                        // message naming both a missing user and missing passkeys is reported as
                        // no credentials at all.
                        val isUserNotFound = message.contains("User not found") || message.contains("identity not found")
                        val isNoPasskey = message.contains("No Passkey Credentials")
                        val isCredentialNotActive = message.contains("Credential not active") ||
                            message.contains("No active and valid credentials found")
                        
                        // A missing or inactive passkey is taken to mean the user exists with an
                        // MPC credential only; no identity ID is returned in this case.
                        if ((isNoPasskey || isCredentialNotActive) && !isUserNotFound) {
                            // No passkey or no active credentials → user exists but has no passkey
                            ZSMLogger.log("[RelyingParty] Bootstrap: user exists but no active passkey credentials - inferring MPC=true, Passkey=false")
                            val state = ServerCredentialState(
                                hasMpcCredential = true,
                                hasPasskeyCredential = false,
                                identityId = null,
                                bootstrapRcr = null
                            )
                            callback(state, null)
                            return@makePostRequest
                        }
                        
                        if (isUserNotFound) {
                            // User not found on server → no credentials
                            ZSMLogger.log("[RelyingParty] Bootstrap: user not found - MPC=false, Passkey=false")
                            val state = ServerCredentialState(
                                hasMpcCredential = false,
                                hasPasskeyCredential = false,
                                identityId = null,
                                bootstrapRcr = null
                            )
                            callback(state, null)
                            return@makePostRequest
                        }
                    }
                    
                    // Parse bootstrap response to determine credential state
                    // Bootstrap response can have RCR structure or direct fields
                    val rcr = response.optJSONObject("rcr")
                    // The flags are read from rcr when present, otherwise from the top level of
                    // the response.
                    val data = rcr ?: response
                    
                    val hasMpc = data.optBoolean("hasZSMCred", false)
                    var hasPasskey = data.optBoolean("hasPKPCred", false)
                    
                    // If explicit hasPKPCred is missing, infer from allowCredentials in publicKey
                    if (!hasPasskey) {
                        val publicKey = data.optJSONObject("publicKey")
                        val allowCredentials = publicKey?.optJSONArray("allowCredentials")
                        if (allowCredentials != null && allowCredentials.length() > 0) {
                            hasPasskey = true
                            ZSMLogger.log("[RelyingParty] Inferred hasPasskeyCredential=true from allowCredentials", LogLevel.TRACE)
                        }
                    }

                    // Extract identity_id from multiple possible locations
                    // - rcr.identity_id (if under rcr)
                    // - top-level identity_id (if outside rcr)
                    // - publicKey.user.id (server-provided user handle)
                    val identityId = data.optString("identity_id").takeIf { it.isNotEmpty() }
                        ?: response.optString("identity_id").takeIf { it.isNotEmpty() }
                        ?: data.optJSONObject("publicKey")?.optJSONObject("user")?.optString("id")?.takeIf { it.isNotEmpty() }
                    
                    // The response may contain a ready-to-use RCR
                    val bootstrapRcr = response.optJSONObject("rcr")
                    
                    val state = ServerCredentialState(
                        hasMpcCredential = hasMpc,
                        hasPasskeyCredential = hasPasskey,
                        identityId = identityId,
                        bootstrapRcr = bootstrapRcr
                    )
                    
                    ZSMLogger.log("[RelyingParty] Server credential state: MPC=$hasMpc, Passkey=$hasPasskey, IdentityID=${identityId ?: "null"}", LogLevel.TRACE)
                    callback(state, null)
                } catch (e: Exception) {
                    ZSMLogger.log("[RelyingParty] Error parsing bootstrap response: ${e.message}", LogLevel.ERROR)
                    callback(null, ZSMError("Error parsing bootstrap response: ${e.message}"))
                }
            } else {
                ZSMLogger.log("[RelyingParty] Bootstrap check failed: ${error?.message}", LogLevel.ERROR)
                callback(null, error ?: ZSMError("Bootstrap check failed"))
            }
        }
    }

    /**
     * Retrieve remote enrollment state using the /api/v1/enrollment-details endpoint.
     */
    fun getRemoteEnrollmentDetails(
        userId: String,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        // A null traceId is replaced with a fresh UUID here, whereas the other methods pass a null
        // traceId through unchanged.
        val resolvedTraceId = traceId ?: UUID.randomUUID().toString()
        ZSMLogger.log("[RelyingParty] Using POST /api/v1/enrollment-details for remote enrollment check (user=$userId, traceId=$resolvedTraceId)")

        // Only the identifier is set; makePostRequest adds application_id because the body lacks
        // it.
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
        }

        makePostRequest("api/v1/enrollment-details", body, resolvedTraceId) { response, error ->
            if (error != null) {
                ZSMLogger.log("[RelyingParty] POST /api/v1/enrollment-details failed for user=$userId traceId=$resolvedTraceId: ${error.message}", LogLevel.WARN)
            } else {
                ZSMLogger.log("[RelyingParty] POST /api/v1/enrollment-details completed for user=$userId traceId=$resolvedTraceId identity_id=${response?.optString("identity_id", "<null>")}")
            }
            callback(response, error)
        }
    }
}
