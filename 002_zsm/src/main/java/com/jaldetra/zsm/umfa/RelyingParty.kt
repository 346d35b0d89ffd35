package com.jaldetra.zsm.umfa

import android.content.Context
import com.jaldetra.zsm.core.ZSMError
import com.jaldetra.zsm.core.ZSMErrorCode
import com.jaldetra.zsm.core.ZSMLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * A class that handles communication with the relying party's backend.
 *
 * @property host The base URL of the relying party's server.
 * @property apiKey The API key used for authentication.
 * @property applicationId The application identifier.
 * @property context The Android context.
 */
class RelyingParty(
    private val host: String,
    private val apiKey: String,
    private val applicationId: String,
    private val context: Context
) {
    /**
     * One worker thread runs every request in the order it was submitted, so calls never overlap.
     * Callbacks, and the field updates made in them, run on this thread rather than on the
     * caller's.
     */
    private val executor = Executors.newSingleThreadExecutor()
    
    internal var publicKey: JSONObject? = null
    
    private var customerDefinedIdentifier: String? = null
    private var credentialID: String? = null
    private var identityID: String? = null

    fun getUserIdentifier(): String? = customerDefinedIdentifier

    fun setUserIdentifier(identifier: String) {
        customerDefinedIdentifier = identifier
    }

    fun getCredentialID(): String? = credentialID

    fun setCredentialID(id: String) {
        credentialID = id
    }

    fun getIdentityID(): String? = identityID

    fun setIdentityID(id: String) {
        identityID = id
    }

    /**
     * Unbinds the relying party from the current user identity.
     *
     * This clears all stored credential and identity data.
     */
    fun unbind() {
        // Clears in-memory state only. No request is sent to the server.
        customerDefinedIdentifier = null
        credentialID = null
        identityID = null
        publicKey = null
    }

    /**
     * Makes an HTTP POST request to the relying party backend.
     *
     * @param endpoint The API endpoint path.
     * @param body The JSON request body.
     * @param traceId Optional trace identifier.
     * @param callback Callback with response JSON and error.
     */
    private fun makePostRequest(
        endpoint: String,
        body: JSONObject,
        traceId: String?,
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        executor.execute {
            val url = URL("${host.trimEnd('/')}/${endpoint.trimStart('/')}")
            val connection = url.openConnection() as HttpURLConnection
            
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                
                ZSMLogger.log("Making request to $url with body: $body")
                
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }
                
                val responseCode = connection.responseCode
                val inputStream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                
                // An error status without a body has no error stream; it reads as an empty body.
                val reader = BufferedReader(InputStreamReader(inputStream ?: "".byteInputStream()))
                val response = reader.use { it.readText() }
                
                if (responseCode in 200..299) {
                    ZSMLogger.log("Request successful ($url) - $response")
                    // A 2xx body that is not a JSON object throws here and reaches the caller as a
                    // RelyingPartyError from the catch below.
                    callback(JSONObject(response), null)
                } else {
                    // Try to parse error message from response
                    val errorMessage = try {
                        val errorJson = JSONObject(response)
                        // Falls back to the raw body when the JSON has no "error" key. The catch
                        // covers error bodies that are not JSON at all.
                        errorJson.optString("error", response)
                    } catch (e: Exception) {
                        response
                    }
                    
                    ZSMLogger.log("Request failed ($url) - HTTP $responseCode - $errorMessage")
                    callback(null, RelyingPartyResponseError(responseCode, errorMessage, traceId))
                }
            } catch (e: Exception) {
                ZSMLogger.log("Network request failed ($url): ${e.message}")
                callback(null, RelyingPartyError(e, traceId))
            } finally {
                // Runs on success, on an HTTP error and on an exception, so the connection is
                // always released.
                connection.disconnect()
            }
        }
    }

    /**
     * Starts the authentication process with the relying party.
     *
     * @param userId The customer-defined identifier.
     * @param credentialId The credential ID to authenticate with.
     * @param traceId Optional trace identifier.
     * @param callback Callback with response JSON and error.
     */
    fun authenticationStart(
        userId: String,
        credentialId: String?,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        // A missing credential fails at once on the caller's thread and sends no request. traceId
        // defaults to a fresh UUID for each call unless one is passed.
        if (credentialId == null) {
            callback(null, RelyingPartyError("No credential ID provided", ZSMErrorCode.WEBAUTHN_NO_CREDENTIALS, traceId))
            return
        }
        
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            put("credential_id", credentialId)
            
            // Include identity_id if we have it
            identityID?.let { put("identity_id", it) }
        }

        // An identity_id from the response is kept only when none is stored yet. An empty or
        // absent value is ignored.
        makePostRequest("api/webauthn/authentication/start", body, traceId) { response, error ->
            // Store identity_id if present in response and not already set
            response?.optString("identity_id", "")?.let { idFromResponse ->
                if (idFromResponse.isNotEmpty() && identityID == null) {
                    identityID = idFromResponse
                    ZSMLogger.log("Identity ID retrieved during authentication: $idFromResponse")
                }
            }
            callback(response, error)
        }
    }

    /**
     * Creates an identity and starts the registration process.
     *
     * @param userId The customer-defined identifier.
     * @param traceId Optional trace identifier.
     * @param callback Callback with response JSON and error.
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
                // A success response must contain "ccr.publicKey", which is kept for later use. A
                // missing key throws.
                val ccr = response.getJSONObject("ccr")
                publicKey = ccr.getJSONObject("publicKey")
                
                response.optString("identity_id", "").let { idFromResponse ->
                    if (idFromResponse.isNotEmpty()) {
                        // Unlike the authentication paths, this overwrites any identity ID already
                        // stored.
                        identityID = idFromResponse
                        ZSMLogger.log("Identity ID retrieved: $idFromResponse")
                    }
                }
            }
            callback(response, error)
        }
    }

    /**
     * Finishes registration and starts authentication.
     *
     * @param userId The customer-defined identifier.
     * @param credential The credential data from registration.
     * @param traceId Optional trace identifier.
     * @param callback Callback with response JSON and error.
     */
    internal fun registrationFinishAuthenticationStart(
        userId: String,
        credential: JSONObject,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            put("credential", credential)
        }

        // On success the credential ID is taken from the credential's "rawId", or cleared when it
        // has none. An existing identity ID is kept.
        makePostRequest("api/webauthn/registration/finish-then-authentication-start", body, traceId) { response, error ->
            if (response != null) {
                // Save the credential ID
                credentialID = if (credential.has("rawId")) credential.getString("rawId") else null
                
                // Extract identity_id from response if present and not already set
                response.optString("identity_id", "").let { idFromResponse ->
                    if (idFromResponse.isNotEmpty() && identityID == null) {
                        identityID = idFromResponse
                        ZSMLogger.log("Identity ID retrieved during registration finish: $idFromResponse")
                    }
                }
            }
            callback(response, error)
        }
    }

    /**
     * Checks if a user identity exists on the server side.
     *
     * @param userId The customer-defined identifier.
     * @param createNewIdentity If true, asks the server to create a new identity.
     * @param traceId Optional trace identifier.
     * @param callback Callback with response JSON and error.
     */
    fun checkServerSideIdentity(
        userId: String,
        createNewIdentity: Boolean = false,
        traceId: String? = UUID.randomUUID().toString(),
        callback: (JSONObject?, ZSMError?) -> Unit
    ) {
        // The identifier is stored before the request is sent, so it stays set even if the request
        // fails.
        customerDefinedIdentifier = userId
        
        val body = JSONObject().apply {
            put("customer_defined_identifier", userId)
            put("application_id", applicationId)
            if (createNewIdentity) {
                // The flag is sent as the string "true", not a JSON boolean, and is left out
                // entirely when false.
                put("create_new_identity", "true")
            }
        }

        makePostRequest("api/umfa/check-identity", body, traceId) { response, error ->
            if (response != null) {
                response.optString("identity_id", "").let { idFromResponse ->
                    if (idFromResponse.isNotEmpty()) {
                        // Any non-empty identity_id here replaces the stored one.
                        identityID = idFromResponse
                        ZSMLogger.log("Identity ID retrieved from check-identity: $idFromResponse")
                    }
                }
            }
            callback(response, error)
        }
    }
}
